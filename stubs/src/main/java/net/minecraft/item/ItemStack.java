// Stand-in for Minecraft 1.7.10: an amount of an item with damage and an optional NBT tag.
package net.minecraft.item;

import java.util.Objects;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;

public final class ItemStack {

    /** stackSize */
    public int field_77994_a;
    private final Item item;
    private int damage;
    private NBTTagCompound tag;

    public ItemStack(Block block) {
        this(block, 1);
    }

    public ItemStack(Block block, int size) {
        this(block, size, 0);
    }

    public ItemStack(Block block, int size, int damage) {
        this(Item.func_150898_a(block), size, damage);
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int size) {
        this(item, size, 0);
    }

    public ItemStack(Item item, int size, int damage) {
        this.item = item;
        this.field_77994_a = size;
        this.damage = damage;
    }

    /** loadItemStackFromNBT: null when the item id is unknown. */
    public static ItemStack func_77949_a(NBTTagCompound nbt) {
        // Expects the string id this stub writes, not Minecraft's numeric one.
        Item item = (Item) Item.field_150901_e.func_82594_a(nbt.func_74779_i("id"));
        if (item == null) return null;
        ItemStack s = new ItemStack(item, nbt.func_74762_e("Count"), nbt.func_74762_e("Damage"));
        if (nbt.func_74764_b("tag")) s.tag = (NBTTagCompound) nbt.func_74775_l("tag").func_74737_b();
        return s;
    }

    /** writeToNBT: id (registry name), Count, Damage and tag. */
    public NBTTagCompound func_77955_b(NBTTagCompound nbt) {
        // Writes the registry name as a string id, and Count and Damage as ints; Minecraft 1.7.10
        // writes a numeric short id, a byte Count and a short Damage.
        String id = Item.field_150901_e.func_148750_c(item);
        if (id != null) nbt.func_74778_a("id", id);
        nbt.func_74768_a("Count", field_77994_a);
        nbt.func_74768_a("Damage", damage);
        if (tag != null) nbt.func_74782_a("tag", tag.func_74737_b());
        return nbt;
    }

    public Item func_77973_b() {
        return item;
    }

    /** getItemDamage */
    public int func_77960_j() {
        return damage;
    }

    /** getMaxStackSize */
    public int func_77976_d() {
        return item.func_77639_j();
    }

    public boolean func_77942_o() {
        return tag != null;
    }

    public NBTTagCompound func_77978_p() {
        return tag;
    }

    public void func_77982_d(NBTTagCompound tag) {
        this.tag = tag;
    }

    /** copy: the tag is copied too. */
    public ItemStack func_77946_l() {
        ItemStack s = new ItemStack(item, field_77994_a, damage);
        if (tag != null) s.tag = (NBTTagCompound) tag.func_74737_b();
        return s;
    }

    /** splitStack: takes up to n off this stack into a new one. */
    public ItemStack func_77979_a(int n) {
        ItemStack s = func_77946_l();
        // Capped at the current size, so this stack never goes negative; Minecraft subtracts n as
        // given.
        s.field_77994_a = Math.min(n, field_77994_a);
        field_77994_a -= s.field_77994_a;
        return s;
    }

    /** getDisplayName */
    public String func_82833_r() {
        return item.func_77653_i(this);
    }

    /** isItemEqual: same item and damage. */
    public boolean func_77969_a(ItemStack o) {
        return o != null && o.item == item && o.damage == damage;
    }

    /** areItemStackTagsEqual */
    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        return Objects.equals(a.tag, b.tag);
    }

    /** areItemStacksEqual: item, size, damage and tag. */
    public static boolean func_77989_b(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        return a.func_77969_a(b) && a.field_77994_a == b.field_77994_a && func_77970_a(a, b);
    }

    @Override
    public String toString() {
        return field_77994_a + "x" + item.func_77667_c(this) + "@" + damage;
    }
}
