// Stand-in for Minecraft 1.7.10: a plain array of slots.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

public class InventoryBasic implements IInventory {

    final ItemStack[] slots;

    public InventoryBasic(String title, boolean customName, int size) {
        // The title and customName are dropped; Minecraft's InventoryBasic keeps them for the
        // inventory name.
        this(new ItemStack[size]);
    }

    /** Over a given array of slots. */
    protected InventoryBasic(ItemStack[] slots) {
        this.slots = slots;
    }

    @Override
    public int func_70302_i_() {
        return slots.length;
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    @Override
    public ItemStack func_70298_a(int slot, int n) {
        ItemStack s = func_70301_a(slot);
        if (s == null) return null;
        if (s.field_77994_a <= n) {
            func_70299_a(slot, null);
            return s;
        }
        ItemStack taken = s.func_77979_a(n);
        func_70296_d();
        return taken;
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        ItemStack s = func_70301_a(slot);
        if (s != null) slots[slot] = null;
        return s;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        slots[slot] = stack;
        if (stack != null && stack.field_77994_a > func_70297_j_()) stack.field_77994_a = func_70297_j_();
        func_70296_d();
    }

    @Override
    public int func_70297_j_() {
        return 64;
    }

    @Override
    public void func_70296_d() {}

    @Override
    public boolean func_94041_b(int slot, ItemStack stack) {
        return true;
    }
}
