// Stand-in for Minecraft 1.7.10: an ordered list of NBT tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NBTTagList extends NBTBase {

    private final List<NBTBase> list = new ArrayList<>();
    byte type;

    @Override
    byte id() {
        return 9;
    }

    @Override
    void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (NBTBase t : list) t.write(out);
    }

    static NBTTagList readBody(DataInput in, NBTSizeTracker size, int depth) throws IOException {
        NBTTagList l = new NBTTagList();
        l.type = in.readByte();
        int n = in.readInt();
        for (int i = 0; i < n; i++) l.list.add(read(l.type, in, size, depth + 1));
        return l;
    }

    /** func_74742_a: appendTag; a tag of another type than the list's is ignored. */
    public void func_74742_a(NBTBase tag) {
        // Here the type is taken again whenever the list is empty, and a mismatched tag is dropped
        // silently. Minecraft 1.7.10 sets the type only while it is still 0, and prints a warning
        // when it drops a tag.
        if (list.isEmpty()) type = tag.id();
        else if (tag.id() != type) return;
        list.add(tag);
    }

    /** func_150305_b: the compound at the index, or a new empty one. */
    public NBTTagCompound func_150305_b(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NBTTagCompound c ? c : new NBTTagCompound();
    }

    /** func_74744_a: removeTag, returns the removed tag. */
    public NBTBase func_74744_a(int i) {
        return list.remove(i);
    }

    /** func_74745_c: tagCount */
    public int func_74745_c() {
        return list.size();
    }

    @Override
    public NBTBase func_74737_b() {
        NBTTagList l = new NBTTagList();
        l.type = type;
        for (NBTBase t : list) l.list.add(t.func_74737_b());
        return l;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagList l && l.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }
}
