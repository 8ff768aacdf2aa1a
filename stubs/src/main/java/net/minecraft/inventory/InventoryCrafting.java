// Stand-in for Minecraft 1.7.10: the width x height grid of a crafting table.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

public class InventoryCrafting extends InventoryBasic {

    public InventoryCrafting(Container container, int width, int height) {
        super("container.crafting", false, width * height);
    }

    /** A crafting grid keeps what it is given, whatever the size. */
    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        slots[slot] = stack;
        // Unlike Minecraft, the container's onCraftMatrixChanged is not called.
        func_70296_d();
    }
}
