/*
 * Holds two static helpers: one strips every MultipliedPattern layer off a crafting pattern by
 * following its base links, and the other averages the integrated or dedicated server's recorded
 * tick durations.
 */
package reobf.proghatches.gt.metatileentity;

import appeng.api.networking.crafting.ICraftingPatternDetails;

import net.minecraft.server.MinecraftServer;

public class RecipeFilterCRIB {

    /** The pattern under any multiplier wrapping. */
    public static ICraftingPatternDetails basePattern(ICraftingPatternDetails d) {
        while (d instanceof PatternDualInputHatch.MultipliedPattern m) d = m.base;
        return d;
    }

    /** The mean time of the server's recent ticks, in seconds; 0 without a server. */
    public static double getWorldTickTimeAll() {
        MinecraftServer s = MinecraftServer.func_71276_C();
        if (s == null) return 0;
        long sum = 0;
        for (long t : s.field_71311_j) sum += t;
        // The 1.0E-9 factor turns the nanosecond sum into seconds before it is divided by the
        // sample count.
        return sum * 1.0E-9 / s.field_71311_j.length;
    }
}
