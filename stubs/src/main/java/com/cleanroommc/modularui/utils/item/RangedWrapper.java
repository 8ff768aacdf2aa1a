// Stand-in for ModularUI 2: a window [min, max) onto another handler's slots.
package com.cleanroommc.modularui.utils.item;

import net.minecraft.item.ItemStack;

public class RangedWrapper implements IItemHandlerModifiable {

    private final IItemHandlerModifiable handler;
    private final int min, max;

    public RangedWrapper(IItemHandlerModifiable handler, int min, int max) {
        this.handler = handler;
        this.min = min;
        this.max = max;
    }

    @Override
    public int getSlots() {
        return max - min;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return handler.getStackInSlot(min + slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        handler.setStackInSlot(min + slot, stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return handler.insertItem(min + slot, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return handler.extractItem(min + slot, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        return handler.getSlotLimit(min + slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return handler.isItemValid(min + slot, stack);
    }
}
