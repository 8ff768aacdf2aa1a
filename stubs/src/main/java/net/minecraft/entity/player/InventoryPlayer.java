// Stand-in for Minecraft 1.7.10: a player's 36 main slots, the selected hotbar slot and the stack on the cursor.
package net.minecraft.entity.player;

import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.ItemStack;

public class InventoryPlayer extends InventoryBasic {

    /** mainInventory: the slots themselves */
    public final ItemStack[] field_70462_a;
    /** currentItem: the selected hotbar slot */
    public int field_70461_c;
    private ItemStack cursor;

    public InventoryPlayer(EntityPlayer player) {
        this(new ItemStack[36]);
    }

    private InventoryPlayer(ItemStack[] main) {
        super(main);
        field_70462_a = main;
    }

    /** getCurrentItem: the stack in the selected hotbar slot. */
    public ItemStack func_70448_g() {
        // Any of the 36 slots is read, and other indexes throw; Minecraft returns null when
        // currentItem is outside hotbar slots 0 to 8.
        return field_70462_a[field_70461_c];
    }

    /** getItemStack: the stack on the cursor. */
    public ItemStack func_70445_o() {
        return cursor;
    }

    /** setItemStack: the stack on the cursor. */
    public void func_70437_b(ItemStack stack) {
        cursor = stack;
    }
}
