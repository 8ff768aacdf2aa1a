package reobf.proghatches.gt.metatileentity.util;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fluids.FluidStack;

import reobf.proghatches.gt.metatileentity.bufferutil.FluidTankG;
import reobf.proghatches.gt.metatileentity.bufferutil.ItemStackG;
import reobf.proghatches.gt.metatileentity.bufferutil.LongWrapper;

/**
 * Helpers converting between AE stacks with long quantities and the long-sized
 * {@link ItemStackG} / {@link FluidTankG} containers.
 */
public final class LongStacks {

    private LongStacks() {}

    /** Null-safe quantity of an AE stack. */
    public static long amount(IAEStack<?> stack) {
        return stack == null ? 0L : stack.getStackSize();
    }

    /** Creates a long-sized item snapshot with count independence from the provided type. */
    public static IAEItemStack item(ItemStack type, long count) {
        if (type == null) return null;
        // Works on a copy so the caller's stack keeps its own count.
        ItemStack copy = type.func_77946_l();
        // Size is forced to 1 so the created stack never depends on the input's count; the real
        // long count is applied by setStackSize.
        copy.field_77994_a = 1;
        return AEItemStack.create(copy).setStackSize(count);
    }

    /** Creates a long-sized fluid snapshot with count independence from the provided type. */
    public static IAEFluidStack fluid(FluidStack type, long count) {
        if (type == null) return null;
        // Works on a copy so the caller's fluid keeps its own amount.
        FluidStack copy = type.copy();
        copy.amount = 1;
        return AEFluidStack.create(copy).setStackSize(count);
    }

    /**
     * Item view with the stack size saturated at {@code Integer.MAX_VALUE}.
     */
    public static ItemStack view(IAEItemStack stack) {
        if (stack == null) return null;
        ItemStack view = stack.getItemStack();
        // Saturates instead of wrapping: 3_000_000_000 becomes 2_147_483_647 rather than a
        // negative int.
        view.field_77994_a = (int) Math.min(Integer.MAX_VALUE, stack.getStackSize());
        return view;
    }

    /**
     * Fluid view with the amount saturated at {@code Integer.MAX_VALUE}.
     */
    public static FluidStack view(IAEFluidStack stack) {
        if (stack == null) return null;
        FluidStack view = stack.getFluidStack();
        view.amount = (int) Math.min(Integer.MAX_VALUE, stack.getStackSize());
        return view;
    }

    /** Type comparison with count ignored. */
    public static boolean sameItem(ItemStack first, ItemStack second) {
        // Both null counts as the same type; exactly one null does not. Stack size never takes
        // part.
        return first == null || second == null ? first == second
            : first.func_77973_b() == second.func_77973_b() && first.func_77960_j() == second.func_77960_j()
                && ItemStack.func_77970_a(first, second);
    }

    /** Type comparison with amount ignored. */
    public static boolean sameFluid(FluidStack first, FluidStack second) {
        return first == null || second == null ? first == second : first.isFluidEqual(second);
    }

    /** Writes a stack through AE's native stack serializer. */
    public static NBTTagCompound write(IAEStack<?> stack) {
        NBTTagCompound tag = new NBTTagCompound();
        // The stack must not be null.
        stack.writeToNBT(tag);
        return tag;
    }

    /** The filled slots of from, each written with its slot number. */
    public static <T> NBTTagList writeSlots(List<T> from, Function<T, NBTTagCompound> write) {
        NBTTagList list = new NBTTagList();
        for (int k = 0; k < from.size(); k++) if (from.get(k) != null) {
            NBTTagCompound entry = write.apply(from.get(k));
            entry.func_74768_a("slot", k);
            list.func_74742_a(entry);
        }
        return list;
    }

    /** Empties to, then reads each entry of what writeSlots wrote into the slot it names, where to has it. */
    public static <T> void readSlots(NBTTagList list, List<T> to, Function<NBTTagCompound, T> read) {
        Collections.fill(to, null);
        for (int k = 0; k < list.func_74745_c(); k++) {
            NBTTagCompound entry = list.func_150305_b(k);
            int slot = entry.func_74762_e("slot");
            if (slot < to.size()) to.set(slot, read.apply(entry));
        }
    }

    /**
     * Converts a long snapshot into an internal long container without storing the provided stack
     * instance.
     */
    public static ItemStackG itemGroup(IAEItemStack stack) {
        if (stack == null) return null;
        ItemStack type = stack.getItemStack();
        // The count starts at zero and the full long is added afterwards, so 5_000_000_000
        // survives without int truncation.
        type.field_77994_a = 0;
        ItemStackG group = ItemStackG.neo(type);
        group.stackSizeInc(new LongWrapper(stack.getStackSize()));
        return group;
    }

    /** Fluid version of {@link #itemGroup(IAEItemStack)}. */
    public static FluidTankG fluidGroup(IAEFluidStack stack) {
        // Unlike itemGroup, a null stack yields an empty tank, never null.
        FluidTankG group = new FluidTankG();
        if (stack != null) {
            FluidStack type = stack.getFluidStack();
            type.amount = 0;
            group.setFluid(type);
            group.amountAcc(stack.getStackSize());
        }
        return group;
    }

    /**
     * Joins an entry into the previous one when the previous entry has reached
     * {@code Integer.MAX_VALUE} and is of the same type, then compacts the arrays and clears the tail.
     */
    public static void joinLegacyItems(IAEItemStack[] recipe, ItemStackG[] stored) {
        int out = 0;
        for (int ix = 0; ix < recipe.length; ix++) {
            IAEItemStack next = recipe[ix];
            // Only entries at or above Integer.MAX_VALUE absorb followers, and they stay above it,
            // so a run such as [MAX A, 10 A, 5 A, B] collapses to [MAX+15 A, B, null, null].
            boolean merge = out > 0 && next != null && recipe[out - 1] != null
                && recipe[out - 1].getStackSize() >= Integer.MAX_VALUE
                && sameItem(recipe[out - 1].getItemStack(), next.getItemStack());
            // Stored contents on either side must be empty or of the same type to merge.
            if (merge && stored != null) {
                ItemStackG previousGroup = stored[out - 1];
                ItemStackG nextGroup = stored[ix];
                merge = (previousGroup == null || previousGroup.stackSize() == 0
                    || sameItem(previousGroup.getStack(), next.getItemStack()))
                    && (nextGroup == null || nextGroup.stackSize() == 0
                        || sameItem(nextGroup.getStack(), next.getItemStack()));
            }
            if (merge) {
                IAEItemStack previous = recipe[out - 1];
                // Throws ArithmeticException on long overflow, and does so after earlier entries
                // have already been rewritten.
                previous.setStackSize(Math.addExact(previous.getStackSize(), next.getStackSize()));
                // A null stored entry for the merged slot leaves the previous stored entry as it
                // is.
                if (stored != null && stored[ix] != null) {
                    long count = stored[ix].stackSize();
                    if (stored[out - 1] != null) count = Math.addExact(count, stored[out - 1].stackSize());
                    // A fresh group built from a copy, so the stored array shares no instance with
                    // recipe.
                    stored[out - 1] = itemGroup(previous.copy().setStackSize(count));
                }
            } else {
                // Null recipe entries are never merged; they keep a slot and are only shifted
                // left.
                recipe[out] = next;
                if (stored != null) stored[out] = stored[ix];
                out++;
            }
        }
        // The tail freed by merges is cleared so no stale entry is left behind.
        for (int ix = out; ix < recipe.length; ix++) {
            recipe[ix] = null;
            if (stored != null) stored[ix] = null;
        }
    }

    /** Fluid version of {@link #joinLegacyItems(IAEItemStack[], ItemStackG[])}. */
    public static void joinLegacyFluids(IAEFluidStack[] recipe, FluidTankG[] stored) {
        int out = 0;
        for (int ix = 0; ix < recipe.length; ix++) {
            IAEFluidStack next = recipe[ix];
            // Fluids match by Fluid identity only; tag data is ignored.
            boolean merge = out > 0 && next != null && recipe[out - 1] != null
                && recipe[out - 1].getStackSize() >= Integer.MAX_VALUE
                && recipe[out - 1].getFluid() == next.getFluid();
            if (merge && stored != null) {
                FluidTankG previousGroup = stored[out - 1];
                FluidTankG nextGroup = stored[ix];
                // Stored tanks at both indices are dereferenced without a null check, so stored
                // must hold no null entries.
                merge = (previousGroup.getFluidAmount() == 0
                    || previousGroup.getFluid().getFluid() == next.getFluid())
                    && (nextGroup.getFluidAmount() == 0 || nextGroup.getFluid().getFluid() == next.getFluid());
            }
            if (merge) {
                IAEFluidStack previous = recipe[out - 1];
                previous.setStackSize(Math.addExact(previous.getStackSize(), next.getStackSize()));
                if (stored != null) {
                    // Throws ArithmeticException on long overflow, and does so after earlier
                    // entries have already been rewritten.
                    long count = Math.addExact(stored[out - 1].getFluidAmount(), stored[ix].getFluidAmount());
                    stored[out - 1] = fluidGroup(previous.copy().setStackSize(count));
                }
            } else {
                recipe[out] = next;
                if (stored != null) stored[out] = stored[ix];
                out++;
            }
        }
        for (int ix = out; ix < recipe.length; ix++) {
            recipe[ix] = null;
            // Empty tanks are written instead of null, which keeps stored free of nulls for later
            // calls.
            if (stored != null) stored[ix] = new FluidTankG();
        }
    }
}
