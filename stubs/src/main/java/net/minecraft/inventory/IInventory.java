// Stand-in for Minecraft 1.7.10: an inventory of numbered slots.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

public interface IInventory {

    /** getSizeInventory */
    int func_70302_i_();

    /** getStackInSlot */
    ItemStack func_70301_a(int slot);

    /** decrStackSize: takes up to n from the slot. */
    ItemStack func_70298_a(int slot, int n);

    /** getStackInSlotOnClosing */
    ItemStack func_70304_b(int slot);

    /** setInventorySlotContents */
    void func_70299_a(int slot, ItemStack stack);

    /** getInventoryStackLimit */
    int func_70297_j_();

    /** markDirty */
    void func_70296_d();

    /** isItemValidForSlot */
    boolean func_94041_b(int slot, ItemStack stack);
}
