// Stand-in for Minecraft 1.7.10: a map of named NBT tags; typed getters give defaults when a key is absent.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NBTTagCompound extends NBTBase {

    /**
     * A LinkedHashMap keeps insertion order, so write and toString give the keys in the order they
     * were first set. Minecraft 1.7.10 keeps the tags in a HashMap, which has no fixed order.
     */
    private final Map<String, NBTBase> map = new LinkedHashMap<>();

    @Override
    byte id() {
        return 10;
    }

    @Override
    void write(DataOutput out) throws IOException {
        for (Map.Entry<String, NBTBase> e : map.entrySet()) {
            out.writeByte(e.getValue().id());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    static NBTTagCompound readBody(DataInput in, NBTSizeTracker size, int depth) throws IOException {
        NBTTagCompound c = new NBTTagCompound();
        byte id;
        while ((id = in.readByte()) != 0) {
            String key = in.readUTF();
            size.add(2L * key.length());
            c.map.put(key, read(id, in, size, depth + 1));
        }
        return c;
    }

    /** func_150296_c: the keys. */
    public Set<String> func_150296_c() {
        return map.keySet();
    }

    /** func_74782_a: setTag */
    public void func_74782_a(String key, NBTBase tag) {
        map.put(key, tag);
    }

    public void func_74757_a(String key, boolean v) {
        map.put(key, new NBTTagByte((byte) (v ? 1 : 0)));
    }

    public void func_74768_a(String key, int v) {
        map.put(key, new NBTTagInt(v));
    }

    public void func_74772_a(String key, long v) {
        map.put(key, new NBTTagLong(v));
    }

    public void func_74780_a(String key, double v) {
        map.put(key, new NBTTagDouble(v));
    }

    public void func_74778_a(String key, String v) {
        map.put(key, new NBTTagString(v));
    }

    public void func_74783_a(String key, int[] v) {
        map.put(key, new NBTTagIntArray(v));
    }

    /** func_74781_a: getTag, null when absent. */
    public NBTBase func_74781_a(String key) {
        return map.get(key);
    }

    /** func_74764_b: hasKey */
    public boolean func_74764_b(String key) {
        return map.containsKey(key);
    }

    /** func_82580_o: removeTag */
    public void func_82580_o(String key) {
        map.remove(key);
    }

    private Number num(String key) {
        return map.get(key) instanceof NBTPrimitive p ? p.value : 0;
    }

    public boolean func_74767_n(String key) {
        return num(key).byteValue() != 0;
    }

    public int func_74762_e(String key) {
        return num(key).intValue();
    }

    public long func_74763_f(String key) {
        return num(key).longValue();
    }

    public double func_74769_h(String key) {
        return num(key).doubleValue();
    }

    public String func_74779_i(String key) {
        return map.get(key) instanceof NBTTagString s ? s.value : "";
    }

    public int[] func_74759_k(String key) {
        return map.get(key) instanceof NBTTagIntArray a ? a.value : new int[0];
    }

    /** func_74775_l: the stored compound, or a new empty one (not stored) when absent. */
    public NBTTagCompound func_74775_l(String key) {
        return map.get(key) instanceof NBTTagCompound c ? c : new NBTTagCompound();
    }

    /** func_150295_c: the stored list if it holds tags of the given type (or is empty), else a new empty list. */
    public NBTTagList func_150295_c(String key, int type) {
        return map.get(key) instanceof NBTTagList l && (l.func_74745_c() == 0 || l.type == type) ? l : new NBTTagList();
    }

    @Override
    public NBTBase func_74737_b() {
        NBTTagCompound c = new NBTTagCompound();
        map.forEach((k, v) -> c.map.put(k, v.func_74737_b()));
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagCompound c && c.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        map.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }
}
