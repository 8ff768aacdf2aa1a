package reobf.proghatches.gt.metatileentity.util;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.util.inv.MEInventoryCrafting;

import com.glodblock.github.common.item.ItemFluidPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * Shared helpers for staging a pattern's inputs into a hatch's input layout.
 *
 * Two staging shapes exist:
 *  - split staging ({@link #split}, {@link #splitParts}), which carves inputs
 *    into concrete stacks capped at the given per-stack limits.
 *  - logical (whole-stack) staging ({@link #logical}, {@link #logicalParts}),
 *    which keeps each input as one long-sized stack.
 */
public final class PushStaging {
    // Split fills all four lists. Logical fills only the long lists, so staging a logical result
    // into slots and tanks writes nothing.
    public final List<ItemStack> items = new ArrayList<>();
    public final List<FluidStack> fluids = new ArrayList<>();
    public final List<IAEItemStack> longItems = new ArrayList<>();
    public final List<IAEFluidStack> longFluids = new ArrayList<>();

    private PushStaging() {
    }

    // Returns the slot's real quantity, or -1 when a packet's total overflows long.
    public static long realSize(InventoryCrafting table, int slot, ItemStack view) {
        // An MEInventoryCrafting also exposes the AE stack of each slot, which carries
        // a long amount; prefer it over the view's int stack size when available.
        IAEStack<?> ae = table instanceof MEInventoryCrafting
                ? ((MEInventoryCrafting) table).getAEStackInSlot(slot)
                : null;
        // Fluid packets: the real measure is the fluid amount.
        if (view.func_77973_b() instanceof ItemFluidPacket) {
            // An AE fluid stack already holds the fluid amount, so no multiplication is needed.
            if (ae instanceof IAEFluidStack) return ((IAEFluidStack) ae).getStackSize();
            long packets = ae instanceof IAEItemStack
                ? ((IAEItemStack) ae).getStackSize()
                : view.field_77994_a;
            try {
                return Math.multiplyExact(
                    ItemFluidPacket.getFluidAmount(view),
                    Math.max(1L, packets));
            } catch (ArithmeticException e) {
                // amount * packets overflows long: signal "too big" instead of throwing.
                return -1L;
            }
        }
        // Real item stack: prefer the AE stack's amount if it is the same type.
        if (ae instanceof IAEItemStack && ((IAEItemStack) ae).isSameType(view)) {
            return ((IAEItemStack) ae).getStackSize();
        }
        return view.field_77994_a;
    }

    /**
     * Split a pattern's inputs into concrete stacks capped at the given limits.
     * Returns {@code null} if unfillable: an amount overflows, a non-splittable
     * input exceeds its limit, or there are more chunks than the hatch slot counts.
     */
    public static PushStaging split(InventoryCrafting table, int itemLimit, boolean splitItems,
            IntPredicate validItemSlot, int fluidLimit, boolean splitFluids, int fluidSlots) {
        PushStaging ret = new PushStaging();
        for (int i = 0; i < table.func_70302_i_(); i++) {
            ItemStack view = table.func_70301_a(i);
            if (view == null) continue;
            long rest = realSize(table, i, view);
            // An amount of zero adds no chunk, because the chunk loops run only while rest is
            // positive.
            if (rest < 0) return null; // unfillable: real amount overflows
            // Fluid packets are staged as their contained fluid.
            if (view.func_77973_b() instanceof ItemFluidPacket) {
                FluidStack type = ItemFluidPacket.getFluidStack(view);
                // A packet without a readable fluid is skipped here, whereas logical rejects it.
                if (type == null) continue;
                if (!ret.addFluidChunks(type, rest, fluidLimit, splitFluids, fluidSlots)) return null;
            } else {
                if (!ret.addItemChunks(view, rest, itemLimit, splitItems, validItemSlot)) return null;
            }
        }
        return ret;
    }

    /**
     * Compact a pattern's inputs into a whole-stack (logical) staging.
     * Everything must come out (non-splittable): returns {@code null} if any
     * stack is empty or oversized, exceeds its per-stack limit, or there are
     * more stacks than the hatch slot counts.
     */
    public static PushStaging logical(InventoryCrafting table, long itemLimit,
            IntPredicate validItemSlot, long fluidLimit, int fluidSlots) {
        List<Part> parts = new ArrayList<>();
        for (int i = 0; i < table.func_70302_i_(); i++) {
            ItemStack view = table.func_70301_a(i);
            if (view == null) continue;
            long amount = realSize(table, i, view);
            if (view.func_77973_b() instanceof ItemFluidPacket) {
                // Compact the packet to its fluid type + amount, like the split path.
                FluidStack fluid = ItemFluidPacket.getFluidStack(view);
                if (fluid == null || amount <= 0) return null;
                parts.add(Part.fluid(fluid, amount));
            } else {
                // This catches both an empty slot and the -1 overflow signal from realSize.
                if (amount <= 0) return null; // empty or overflowed: treat as unfillable
                parts.add(Part.item(view, amount));
            }
        }
        return logicalParts(parts, itemLimit, validItemSlot, fluidLimit, fluidSlots);
    }

    /**
     * Compact arbitrary {@link Part}s into a whole-stack staging (the {@link Part}
     * analogue of {@link #logical}). Everything must come out (non-splittable):
     * returns {@code null} if an amount is not positive, a stack exceeds its
     * per-stack limit, or there are more stacks than the hatch slot counts.
     */
    public static PushStaging logicalParts(List<Part> parts, long itemLimit,
            IntPredicate validItemSlot, long fluidLimit, int fluidSlots) {
        PushStaging result = new PushStaging();
        for (Part p : parts) {
            if (p == null) continue;
            if (p.amount <= 0) return null; // empty or overflowed: treat as unfillable
            if (p.fluid != null) {
                // The size is the index the next tank would take, so it must stay below
                // fluidSlots.
                if (p.amount > fluidLimit || result.longFluids.size() >= fluidSlots) return null;
                result.longFluids.add(LongStacks.fluid(p.fluid, p.amount));
            } else if (p.item != null) {
                // Each accepted item takes the next consecutive slot index, which must pass
                // validItemSlot.
                if (p.amount > itemLimit || !validItemSlot.test(result.longItems.size())) return null;
                result.longItems.add(LongStacks.item(p.item, p.amount));
            } else {
                // A part carrying neither an item nor a fluid makes the whole staging unfillable.
                // splitParts skips such a part instead.
                return null;
            }
        }
        return result;
    }

    /**
     * Stage the long-sized inputs into an input buffer. The buffer must be empty.
     */
    public void stageInto(AEInputBuffer buffer) {
        // Staging only into an empty buffer keeps earlier inputs from being overwritten.
        if (!buffer.isEmpty()) throw new IllegalStateException("Input buffer is occupied");
        buffer.clear();
        // Copies are stored, so the buffer never shares stacks with this staging.
        for (int i = 0; i < longItems.size(); i++) buffer.items[i] = longItems.get(i).copy();
        for (int i = 0; i < longFluids.size(); i++) buffer.fluids[i] = longFluids.get(i).copy();
        buffer.refreshViews();
    }

    /**
     * One recipe ingredient that is either an item stack (with its real quantity)
     * or a fluid (with its real amount).
     */
    public static final class Part {
        public final ItemStack item;
        public final FluidStack fluid;
        public final long amount;

        private Part(ItemStack item, FluidStack fluid, long amount) {
            this.item = item;
            this.fluid = fluid;
            this.amount = amount;
        }

        public static Part item(ItemStack type, long amount) {
            return new Part(type, null, amount);
        }

        public static Part fluid(FluidStack type, long amount) {
            return new Part(null, type, amount);
        }
    }

    /**
     * Split a flat list of recipe {@link Part}s into concrete stacks capped at the
     * given limits. Returns {@code null} if unfillable: a non-positive limit, or
     * more chunks than the hatch slot counts.
     */
    public static PushStaging splitParts(List<Part> parts, int itemLimit,
            IntPredicate validItemSlot, int fluidLimit, int fluidSlots) {
        PushStaging ret = new PushStaging();
        for (Part p : parts) {
            if (p == null) continue;
            if (p.fluid != null) {
                // Parts always split. A non-positive amount adds nothing instead of failing.
                if (!ret.addFluidChunks(p.fluid, p.amount, fluidLimit, true, fluidSlots)) return null;
            } else if (p.item != null) {
                if (!ret.addItemChunks(p.item, p.amount, itemLimit, true, validItemSlot)) return null;
            }
        }
        return ret;
    }

    /**
     * Carve {@code rest} of one item type into chunks of at most {@code itemLimit}.
     * Each chunk's slot is validated before the ItemStack copy. Returns
     * {@code false} when unfillable (non-positive limit, non-splittable amount
     * over the limit, or too many chunks).
     */
    private boolean addItemChunks(ItemStack type, long rest, int itemLimit, boolean split,
            IntPredicate valid) {
        while (rest > 0) {
            // The cast to int is lossless because the minimum never exceeds itemLimit. For
            // example, rest 150 with limit 64 gives chunks 64, 64 and 22. A zero or negative limit
            // yields chunk <= 0, which the next check rejects; otherwise the loop would never end.
            int chunk = (int) Math.min(rest, itemLimit);
            if (chunk <= 0) return false; // non-positive limit
            rest -= chunk;
            // Without splitting, the whole amount must fit in one chunk. So 150 with limit 64
            // fails after the first chunk.
            if (!split && rest > 0) return false; // cannot merge into one stack
            // The argument is the index of the slot this chunk would occupy. Chunks fill slots 0,
            // 1, 2 in order, as stageInto writes them.
            if (!valid.test(items.size())) return false; // more chunks than hatch slots
            ItemStack is = type.func_77946_l();
            is.field_77994_a = chunk;
            items.add(is);
            // longItems stays index-aligned with items, so a split staging can be staged either
            // way.
            longItems.add(LongStacks.item(is, chunk));
        }
        return true;
    }

    private boolean addFluidChunks(FluidStack type, long rest, int fluidLimit, boolean split, int fluidSlots) {
        while (rest > 0) {
            int chunk = (int) Math.min(rest, fluidLimit);
            if (chunk <= 0) return false; // non-positive limit
            rest -= chunk;
            if (!split && rest > 0) return false; // cannot merge into one tank
            // The tank index for this chunk must stay below fluidSlots.
            if (fluids.size() >= fluidSlots) return false; // more chunks than tanks
            FluidStack fs = type.copy();
            fs.amount = chunk;
            fluids.add(fs);
            longFluids.add(LongStacks.fluid(fs, chunk));
        }
        return true;
    }

    public void stageInto(ItemStack[] inventory, ListeningFluidTank[] tanks) {
        // The staged ItemStack instances go into the inventory themselves, not copies.
        for (int i = 0; i < items.size(); i++) inventory[i] = items.get(i);
        for (int i = 0; i < fluids.size(); i++) tanks[i].setFluidDirect(fluids.get(i));
    }

    public void unstageFrom(ItemStack[] inventory, ListeningFluidTank[] tanks) {
        // Clear exactly the slots and tanks written by stageInto.
        for (int i = 0; i < items.size(); i++) inventory[i] = null;
        for (int i = 0; i < fluids.size(); i++) tanks[i].setFluidDirect(null);
    }
}
