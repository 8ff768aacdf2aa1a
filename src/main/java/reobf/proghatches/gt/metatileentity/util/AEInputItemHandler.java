/*
 * Lets ModularUI slots and item automation work on the long item slots of a buffered hatch. Each
 * access first calls syncInputViews so that edits made to the hatch's own slots are folded in,
 * then reads or writes the hatch's items array directly. After a write, changed refreshes the
 * views and marks the hatch dirty. Insert and extract move int amounts, while the stored count
 * stays long and is bounded only by the cap supplier.
 */
package reobf.proghatches.gt.metatileentity.util;

import appeng.api.storage.data.IAEItemStack;

import com.cleanroommc.modularui.utils.item.IItemHandlerModifiable;

import java.util.function.LongSupplier;

import net.minecraft.item.ItemStack;

import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;

/**
 * The item slots of a hatch's long input store as GUI and automation see them. A slot shows its
 * amount saturated at the int limit; inserts fill up to the capacity {@code cap} gives, with long
 * amounts. Every call first takes in what others did to the hatch's slots.
 */
public class AEInputItemHandler implements IItemHandlerModifiable {

    private final BufferedDualInputHatch hatch;
    private final LongSupplier cap;

    public AEInputItemHandler(BufferedDualInputHatch hatch, LongSupplier cap) {
        this.hatch = hatch;
        this.cap = cap;
    }

    /**
     * Returns the buffer's own array, so writes to it change the store directly.
     */
    private IAEItemStack[] items() {
        hatch.syncInputViews();
        return hatch.inputs().items;
    }

    private void changed() {
        // Refreshing makes the hatch's slots show the new amount and resets the recorded sizes, so
        // the next sync sees no change.
        hatch.inputs().refreshViews();
        hatch.func_70296_d();
    }

    /** The slot's full amount. */
    public long amount(int slot) {
        return LongStacks.amount(items()[slot]);
    }

    @Override
    public int getSlots() {
        // Reads the length without syncing; the array is final, so the slot count never changes.
        return hatch.inputs().items.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        // Clamped to int for display, while amount(slot) gives the full count.
        return LongStacks.view(items()[slot]);
    }

    /** A stack of the slot's type changes the amount by its difference to what the slot shows. */
    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        IAEItemStack[] items = items();
        IAEItemStack had = items[slot];
        long n = stack == null ? 0 : stack.field_77994_a;
        // The slot shows min(count, int max), and a same-type stack keeps the part above that.
        // Example: 3,000,000,000 stored shows 2,147,483,647; setting 100 leaves 100 + 852,516,353
        // = 852,516,453.
        if (had != null && LongStacks.sameItem(had.getItemStack(), stack)) {
            n += had.getStackSize() - Math.min(Integer.MAX_VALUE, had.getStackSize());
        }
        // A null stack or a count of 0 empties the slot; a different type replaces the slot with
        // just the stack's count.
        items[slot] = n > 0 ? LongStacks.item(stack, n) : null;
        changed();
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // With nothing to insert, the input comes back unchanged.
        if (stack == null || stack.field_77994_a <= 0) return stack;
        IAEItemStack[] items = items();
        IAEItemStack had = items[slot];
        // A slot that holds another type rejects the whole stack.
        if (had != null && !LongStacks.sameItem(had.getItemStack(), stack)) return stack;
        long have = LongStacks.amount(had);
        // Example: with a cap of 1000 and 990 stored, inserting 64 moves 10 and returns a stack of
        // 54.
        int moved = (int) Math.max(0, Math.min(stack.field_77994_a, cap.getAsLong() - have));
        // Returning the original stack when nothing fits signals that it was refused whole.
        if (moved == 0) return stack;
        if (!simulate) {
            items[slot] = LongStacks.item(stack, have + moved);
            changed();
        }
        // Returns null when everything was moved, meaning nothing is left over.
        if (moved == stack.field_77994_a) return null;
        // The remainder is a copy, so the caller's stack stays unchanged.
        ItemStack rest = stack.func_77946_l();
        rest.field_77994_a -= moved;
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        IAEItemStack[] items = items();
        IAEItemStack had = items[slot];
        if (had == null || amount <= 0) return null;
        // Takes at most the slot's count and never more than the int request.
        int taken = (int) Math.min(amount, had.getStackSize());
        ItemStack out = had.getItemStack();
        out.field_77994_a = taken;
        if (!simulate) {
            long left = had.getStackSize() - taken;
            // Storing null when the slot is emptied keeps empty slots as null.
            items[slot] = left > 0 ? LongStacks.item(out, left) : null;
            changed();
        }
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        // Caps above the int range report Integer.MAX_VALUE, though insertItem can still store
        // more as a long.
        return (int) Math.min(Integer.MAX_VALUE, cap.getAsLong());
    }
}
