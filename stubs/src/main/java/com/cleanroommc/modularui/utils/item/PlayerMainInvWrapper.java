// Stand-in for ModularUI 2: the 36 main slots of a player's inventory as item slots.
package com.cleanroommc.modularui.utils.item;

import java.util.AbstractList;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

/**
 * Unlike the library wrapper, inserting here neither animates the changed slot nor updates the
 * player's open container.
 */
public class PlayerMainInvWrapper extends ItemStackHandler {

    private final InventoryPlayer inventory;

    public PlayerMainInvWrapper(InventoryPlayer inventory) {
        super(new AbstractList<ItemStack>() {

            @Override
            public ItemStack get(int index) {
                return inventory.func_70301_a(index);
            }

            @Override
            public ItemStack set(int index, ItemStack stack) {
                ItemStack old = inventory.func_70301_a(index);
                inventory.func_70299_a(index, stack);
                return old;
            }

            @Override
            public int size() {
                return inventory.field_70462_a.length;
            }
        });
        this.inventory = inventory;
    }

    @Override
    protected void onContentsChanged(int slot) {
        inventory.func_70296_d();
    }
}
