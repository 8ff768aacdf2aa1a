/*
 * Keeps a hatch's inputs as AE stacks with long amounts and mirrors each one into the hatch's own
 * int item slot or fluid tank. refreshViews writes the clamped copies out and records what each
 * view showed. sync compares each view with that record, folds the difference into the long
 * amount, then refreshes. Code that edits the views must therefore call sync before the long
 * amounts are read, and code that edits the long arrays must call refreshViews afterwards. Saving
 * goes through LongStacks slot lists.
 */
package reobf.proghatches.gt.metatileentity.util;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;

import java.util.Arrays;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

/**
 * A hatch's external inputs with long amounts. Each slot is mirrored into the hatch's int-sized
 * slot or tank (the view), saturated at Integer.MAX_VALUE; {@link #sync} carries what others did
 * to the views back into the long amounts.
 */
public class AEInputBuffer {

    /**
     * Slot i of items pairs with itemViews[i] and shownItems[i]; sync stores null rather than a
     * stack of size 0.
     */
    public final IAEItemStack[] items;
    public final IAEFluidStack[] fluids;
    /**
     * The hatch owns these arrays; the buffer writes into them but never replaces them.
     */
    private final ItemStack[] itemViews;
    private final ListeningFluidTank[] fluidViews;
    // What refreshViews last showed, to tell edits of the views apart.
    private final int[] shownItems;
    private final int[] shownFluids;

    /** The views are {@code itemViews[0..itemSlots)} and every tank of {@code fluidViews}. */
    public AEInputBuffer(ItemStack[] itemViews, int itemSlots, ListeningFluidTank[] fluidViews) {
        this.itemViews = itemViews;
        this.fluidViews = fluidViews;
        items = new IAEItemStack[itemSlots];
        fluids = new IAEFluidStack[fluidViews.length];
        // Java zeroes the new arrays, matching views that have shown nothing yet. Nothing is
        // refreshed here, so the views keep their old contents until refreshViews or load runs.
        shownItems = new int[itemSlots];
        shownFluids = new int[fluidViews.length];
    }

    public boolean isEmpty() {
        // Syncs first so that an edit made straight to a view counts before emptiness is judged;
        // this call also rewrites every view.
        sync();
        for (IAEItemStack s : items) if (s != null) return false;
        for (IAEFluidStack s : fluids) if (s != null) return false;
        return true;
    }

    public void clear() {
        Arrays.fill(items, null);
        Arrays.fill(fluids, null);
        // The views are rewritten to show empty too; otherwise the next sync would read their old
        // contents back in as new input.
        refreshViews();
    }

    /** Writes the saturated views of the long amounts. */
    public void refreshViews() {
        for (int i = 0; i < items.length; i++) {
            // A null view is recorded as 0, and the recorded size is what sync later subtracts.
            ItemStack view = LongStacks.view(items[i]);
            itemViews[i] = view;
            shownItems[i] = view == null ? 0 : view.field_77994_a;
        }
        for (int i = 0; i < fluids.length; i++) {
            FluidStack view = LongStacks.view(fluids[i]);
            // setFluidDirect fills the tank without calling its listener, so refreshing does not
            // look like new input.
            fluidViews[i].setFluidDirect(view);
            shownFluids[i] = view == null ? 0 : view.amount;
        }
    }

    /**
     * Applies the change of each view since {@link #refreshViews} to its long amount: a view of
     * the same type (or an emptied view) adds its difference, a view of another type replaces the
     * slot. Then refreshes the views.
     */
    public void sync() {
        for (int i = 0; i < items.length; i++) {
            ItemStack view = itemViews[i];
            IAEItemStack had = items[i];
            // A view of the kept type, or an emptied view, counts as a change in amount. Example:
            // 5,000,000,000 stored shows 2,147,483,647; if a machine takes 7, left = 5,000,000,000
            // + 2,147,483,640 - 2,147,483,647 = 4,999,999,993. An emptied view leaves
            // 5,000,000,000 - 2,147,483,647 = 2,852,516,353.
            if (had != null && (view == null || LongStacks.sameItem(had.getItemStack(), view))) {
                long left = had.getStackSize() + (view == null ? 0 : view.field_77994_a) - shownItems[i];
                // A result of 0 or less empties the slot.
                items[i] = left > 0 ? had.setStackSize(left) : null;
            } else {
                // Otherwise the view is taken whole as the new content, which is the case when a
                // new type was put into the view or anything was put into an empty slot; the
                // slot's earlier entry is replaced.
                items[i] = view == null || view.field_77994_a <= 0 ? null : LongStacks.item(view, view.field_77994_a);
            }
        }
        for (int i = 0; i < fluids.length; i++) {
            // The same rules as for items, applied to each tank by index.
            FluidStack view = fluidViews[i].getFluid();
            IAEFluidStack had = fluids[i];
            if (had != null && (view == null || LongStacks.sameFluid(had.getFluidStack(), view))) {
                long left = had.getStackSize() + (view == null ? 0 : view.amount) - shownFluids[i];
                fluids[i] = left > 0 ? had.setStackSize(left) : null;
            } else {
                fluids[i] = view == null || view.amount <= 0 ? null : LongStacks.fluid(view, view.amount);
            }
        }
        // Refreshing resets the recorded sizes, so the same change is never counted twice.
        refreshViews();
    }

    public NBTTagCompound save() {
        NBTTagCompound tag = new NBTTagCompound();
        // Arrays.asList passes the arrays as fixed-size lists, so slot positions and the empty
        // slots between them are kept.
        tag.func_74782_a("items", LongStacks.writeSlots(Arrays.asList(items), LongStacks::write));
        tag.func_74782_a("fluids", LongStacks.writeSlots(Arrays.asList(fluids), LongStacks::write));
        return tag;
    }

    /** Replaces the contents with what {@link #save} wrote, then refreshes the views. */
    public void load(NBTTagCompound tag) {
        // Arrays.asList writes through to the arrays, so readSlots fills items and fluids in
        // place; 10 is the NBT compound tag type that the lists hold.
        LongStacks.readSlots(tag.func_150295_c("items", 10), Arrays.asList(items), AEItemStack::loadItemStackFromNBT);
        LongStacks.readSlots(tag.func_150295_c("fluids", 10), Arrays.asList(fluids),
            AEFluidStack::loadFluidStackFromNBT);
        // Refreshing makes the views and the recorded sizes match the loaded amounts before the
        // next sync.
        refreshViews();
    }
}
