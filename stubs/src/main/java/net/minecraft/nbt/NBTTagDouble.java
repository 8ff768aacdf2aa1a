// Stand-in for Minecraft 1.7.10: a double NBT tag.
package net.minecraft.nbt;

public class NBTTagDouble extends NBTBase.NBTPrimitive {

    public NBTTagDouble(double value) {
        super((byte) 6, value);
    }

    @Override
    public NBTBase func_74737_b() {
        return new NBTTagDouble(value.doubleValue());
    }
}
