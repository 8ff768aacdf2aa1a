// Stand-in for Minecraft 1.7.10: a int array NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class NBTTagIntArray extends NBTBase {

    final int[] value;

    public NBTTagIntArray(int[] value) {
        this.value = value;
    }

    /** func_150302_c: the array itself. */
    public int[] func_150302_c() {
        return value;
    }

    @Override
    byte id() {
        return 11;
    }

    @Override
    void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) out.writeInt(v);
    }

    @Override
    public NBTBase func_74737_b() {
        return new NBTTagIntArray(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagIntArray a && Arrays.equals(a.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    /**
     * This gives [I;1,2] for {1,2}. Minecraft 1.7.10 writes the numbers in brackets with no I;
     * prefix.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < value.length; i++) sb.append(i == 0 ? "" : ",").append(value[i]);
        return sb.append(']').toString();
    }
}
