// Stand-in for Minecraft 1.7.10: a byte NBT tag.
package net.minecraft.nbt;

public class NBTTagByte extends NBTBase.NBTPrimitive {

    public NBTTagByte(byte value) {
        super((byte) 1, value);
    }

    @Override
    public NBTBase func_74737_b() {
        return new NBTTagByte(value.byteValue());
    }
}
