// Stand-in for Minecraft 1.7.10: counts the bytes read while decoding NBT and fails past the limit.
package net.minecraft.nbt;

public class NBTSizeTracker {

    private final long max;
    private long read;

    public NBTSizeTracker(long max) {
        this.max = max;
    }

    void add(long bytes) {
        read += bytes;
        if (read > max) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + read + " bytes where max allowed: " + max);
    }
}
