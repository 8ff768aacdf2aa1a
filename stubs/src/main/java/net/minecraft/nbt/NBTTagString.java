// Stand-in for Minecraft 1.7.10: a string NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagString extends NBTBase {

    final String value;

    public NBTTagString(String value) {
        this.value = value;
    }

    @Override
    byte id() {
        return 8;
    }

    @Override
    void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public NBTBase func_74737_b() {
        return new NBTTagString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagString s && s.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // Escapes backslashes and quotes, unlike vanilla, which wraps the raw value.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
