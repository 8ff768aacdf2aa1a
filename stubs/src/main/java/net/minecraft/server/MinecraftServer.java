// Stand-in for Minecraft 1.7.10: the running server (settable) and its tick counter.
package net.minecraft.server;

public class MinecraftServer {

    private static MinecraftServer instance;
    private long ticks;
    /** tickTimeArray: how long each of the last 100 ticks took, in nanoseconds. */
    public final long[] field_71311_j = new long[100];

    /** getServer: the current server, null when none runs. */
    public static MinecraftServer func_71276_C() {
        return instance;
    }

    /** Makes a server the current one (null for none). */
    public static void setServer(MinecraftServer server) {
        instance = server;
    }

    /** The number of ticks the server has run. */
    public long func_71259_af() {
        return ticks;
    }

    /** tick: advances the tick counter. */
    public void tick() {
        // Only increments the counter, unlike Minecraft, whose tick also runs the worlds, players
        // and network.
        ticks++;
    }
}
