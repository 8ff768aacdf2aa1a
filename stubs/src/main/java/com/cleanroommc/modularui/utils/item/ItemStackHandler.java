// Stand-in for ModularUI 2: item slots backed by a list (or an array, written through).
package com.cleanroommc.modularui.utils.item;

import java.util.Arrays;
import java.util.List;

import net.minecraft.item.ItemStack;

public class ItemStackHandler implements IItemHandlerModifiable {

    protected final List<ItemStack> stacks;

    public ItemStackHandler(ItemStack[] stacks) {
        this(Arrays.asList(stacks));
    }

    public ItemStackHandler(List<ItemStack> stacks) {
        this.stacks = stacks;
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        onContentsChanged(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack == null || stack.field_77994_a <= 0 || !isItemValid(slot, stack)) return stack;
        ItemStack current = getStackInSlot(slot);
        int room = Math.min(getSlotLimit(slot), stack.func_77976_d());
        if (current != null) {
            if (!current.func_77969_a(stack) || !ItemStack.func_77970_a(current, stack)) return stack;
            room -= current.field_77994_a;
        }
        int moved = Math.min(room, stack.field_77994_a);
        if (moved <= 0) return stack;
        if (!simulate) {
            ItemStack next = stack.func_77946_l();
            next.field_77994_a = moved + (current == null ? 0 : current.field_77994_a);
            setStackInSlot(slot, next);
        }
        if (moved == stack.field_77994_a) return null;
        ItemStack rest = stack.func_77946_l();
        rest.field_77994_a -= moved;
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = getStackInSlot(slot);
        if (current == null || amount <= 0) return null;
        int taken = Math.min(amount, current.field_77994_a);
        ItemStack out = current.func_77946_l();
        out.field_77994_a = taken;
        if (!simulate) {
            ItemStack rest = current.func_77946_l();
            rest.field_77994_a -= taken;
            setStackInSlot(slot, rest.field_77994_a > 0 ? rest : null);
        }
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    protected void onContentsChanged(int slot) {}
}
