// Stand-in for Minecraft 1.7.10: a view of one inventory slot inside a container.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class Slot {

    /** inventory */
    public final IInventory field_75224_c;
    private final int index;

    public Slot(IInventory inventory, int index, int x, int y) {
        this.field_75224_c = inventory;
        // x and y are dropped; Minecraft keeps them as the slot's display position.
        this.index = index;
    }

    /** getStack */
    public ItemStack func_75211_c() {
        return field_75224_c.func_70301_a(index);
    }

    /** putStack */
    public void func_75215_d(ItemStack stack) {
        field_75224_c.func_70299_a(index, stack);
        field_75224_c.func_70296_d();
    }

    /** decrStackSize */
    public ItemStack func_75209_a(int n) {
        return field_75224_c.func_70298_a(index, n);
    }

    /** isItemValid */
    public boolean func_75214_a(ItemStack stack) {
        return true;
    }

    /** canTakeStack */
    public boolean func_82869_a(EntityPlayer player) {
        return true;
    }

    /** getSlotStackLimit */
    public int func_75219_a() {
        return field_75224_c.func_70297_j_();
    }
}
