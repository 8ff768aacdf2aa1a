// Stand-in for Minecraft 1.7.10: a int NBT tag.
package net.minecraft.nbt;

public class NBTTagInt extends NBTBase.NBTPrimitive {

    public NBTTagInt(int value) {
        super((byte) 3, value);
    }

    @Override
    public NBTBase func_74737_b() {
        return new NBTTagInt(value.intValue());
    }
}
