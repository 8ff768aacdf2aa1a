// Stand-in for Minecraft 1.7.10: a chest, a tile entity with 27 slots.
package net.minecraft.tileentity;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.ItemStack;

public class TileEntityChest extends TileEntity implements IInventory {

    /**
     * Contents are never written to or read from NBT here, unlike Minecraft's chest, which saves
     * its Items list.
     */
    private final InventoryBasic slots = new InventoryBasic("container.chest", false, 27);

    @Override
    public int func_70302_i_() {
        return slots.func_70302_i_();
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return slots.func_70301_a(slot);
    }

    @Override
    public ItemStack func_70298_a(int slot, int n) {
        return slots.func_70298_a(slot, n);
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        return slots.func_70304_b(slot);
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        slots.func_70299_a(slot, stack);
    }

    @Override
    public int func_70297_j_() {
        return 64;
    }

    @Override
    public boolean func_94041_b(int slot, ItemStack stack) {
        return true;
    }
}
