// Stand-in for Minecraft 1.7.10: a long NBT tag.
package net.minecraft.nbt;

public class NBTTagLong extends NBTBase.NBTPrimitive {

    public NBTTagLong(long value) {
        super((byte) 4, value);
    }

    @Override
    public NBTBase func_74737_b() {
        return new NBTTagLong(value.longValue());
    }
}
