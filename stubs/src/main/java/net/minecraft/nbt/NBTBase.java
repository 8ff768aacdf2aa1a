// Stand-in for Minecraft 1.7.10: the base of all NBT tags (value, deep copy, equality, binary form).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public abstract class NBTBase {

    /** Type id of the tag: 1 byte, 3 int, 4 long, 6 double, 8 string, 9 list, 10 compound, 11 int array. */
    abstract byte id();

    abstract void write(DataOutput out) throws IOException;

    /** copy: a deep copy. */
    public abstract NBTBase func_74737_b();

    static NBTBase read(byte id, DataInput in, NBTSizeTracker size, int depth) throws IOException {
        if (depth > 512) throw new RuntimeException("NBT nested too deeply");
        size.add(8);
        switch (id) {
            case 1: return new NBTTagByte(in.readByte());
            case 3: return new NBTTagInt(in.readInt());
            case 4: return new NBTTagLong(in.readLong());
            case 6: return new NBTTagDouble(in.readDouble());
            case 8: {
                String s = in.readUTF();
                size.add(2L * s.length());
                return new NBTTagString(s);
            }
            case 9: return NBTTagList.readBody(in, size, depth);
            case 10: return NBTTagCompound.readBody(in, size, depth);
            case 11: {
                int[] a = new int[in.readInt()];
                size.add(4L * a.length);
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new NBTTagIntArray(a);
            }
            // Types 2, 5 and 7 (short, float and byte array) end here with an IOException, though
            // Minecraft 1.7.10 reads them.
            default: throw new IOException("Unknown NBT tag type " + id);
        }
    }

    /** A numeric tag; the value is read back in any numeric type. */
    public abstract static class NBTPrimitive extends NBTBase {

        final Number value;
        private final byte id;

        NBTPrimitive(byte id, Number value) {
            this.id = id;
            this.value = value;
        }

        @Override
        byte id() {
            return id;
        }

        /** func_150287_d: the value as an int. */
        public int func_150287_d() {
            return value.intValue();
        }

        @Override
        void write(DataOutput out) throws IOException {
            switch (id) {
                case 1 -> out.writeByte(value.byteValue());
                case 3 -> out.writeInt(value.intValue());
                case 4 -> out.writeLong(value.longValue());
                default -> out.writeDouble(value.doubleValue());
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NBTPrimitive p && p.id == id && p.value.equals(value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, value);
        }

        @Override
        public String toString() {
            return value + switch (id) {
                case 1 -> "b";
                case 4 -> "L";
                case 6 -> "d";
                default -> "";
            };
        }
    }
}
