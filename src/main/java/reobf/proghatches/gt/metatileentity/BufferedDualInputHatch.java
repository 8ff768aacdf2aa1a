/*
 * Takes inputs in two ways: whole pattern runs pushed from ME through takeRuns and pushPatternCM,
 * and free input held in the AEInputBuffer behind the slots and tanks, which tickInputs files as
 * one run through classifyForce. Each DualInvBuffer records one run per slot and counts stored
 * amounts as longs, and Slots does the fit and fill arithmetic. Machines read non-empty buffers
 * through inventories() and get int-sized stack views; sync books what they consumed, so every
 * read of a buffer's amounts syncs first. Marked patterns carry a ChanceData ledger, which recipe
 * processing snapshots before a recipe and settles after it.
 */
package reobf.proghatches.gt.metatileentity;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.utils.item.IItemHandlerModifiable;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widgets.layout.Column;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.common.tileentities.machines.IDualInputInventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.ToLongFunction;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

import reobf.proghatches.ae.TileChanceController;
import reobf.proghatches.gt.metatileentity.bufferutil.FluidTankG;
import reobf.proghatches.gt.metatileentity.bufferutil.ItemStackG;
import reobf.proghatches.gt.metatileentity.bufferutil.LongWrapper;
import reobf.proghatches.gt.metatileentity.chance.ChanceData;
import reobf.proghatches.gt.metatileentity.chance.ChanceMark;
import reobf.proghatches.gt.metatileentity.chance.ChanceTracker;
import reobf.proghatches.gt.metatileentity.util.AEInputBuffer;
import reobf.proghatches.gt.metatileentity.util.AEInputItemHandler;
import reobf.proghatches.gt.metatileentity.util.IInputStateProvider;
import reobf.proghatches.gt.metatileentity.util.LongStacks;
import reobf.proghatches.gt.metatileentity.util.PushStaging;
import reobf.proghatches.item.ItemProgrammingCircuit;

/**
 * A dual input hatch whose inputs are filed into buffers, one recipe per buffer. A buffer records
 * the amounts of one run per slot and stores whole runs with long amounts; recipes draw from the
 * buffers. The external inputs are kept with long amounts too; the slots and tanks show them.
 */
public class BufferedDualInputHatch extends DualInputHatch implements IInputStateProvider {

    /**
     * Sized once by init to bufferNum. Its order is the save order, since loadNBTData matches
     * saved buffers by position.
     */
    public final List<DualInvBuffer> buffers = new ArrayList<>();
    public int bufferNum;
    /** An input slot holds what a buffer slot holds. */
    boolean sf;
    /**
     * Built in init over the slots before the circuit slot and over the fluid tanks. The hatch
     * reads input amounts from it, not from the slots.
     */
    private AEInputBuffer inputs;

    public BufferedDualInputHatch(int id, String name, String nameRegional, int tier, int slots, boolean mMultiFluid,
        int bufferNum, boolean sf, String[] desc) {
        super(id, name, nameRegional, tier, slots, mMultiFluid, desc);
        this.sf = sf;
        init(bufferNum);
    }

    public BufferedDualInputHatch(String name, byte tier, int slots, String[] desc, ITexture[][][] tex,
        boolean mMultiFluid, int bufferNum) {
        super(name, tier, slots, desc, tex, mMultiFluid);
        init(bufferNum);
    }

    /**
     * Both constructors end here, but only the first sets sf; the second leaves it false until
     * newMetaEntity copies it in.
     */
    private void init(int bufferNum) {
        this.bufferNum = bufferNum;
        for (int k = 0; k < bufferNum; k++) buffers.add(new DualInvBuffer());
        inputs = new AEInputBuffer(mInventory, getCircuitSlot(), mStoredFluid);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        BufferedDualInputHatch m = new BufferedDualInputHatch(mName, mTier, mInventory.length, mDescriptionArray,
            mTextures, mMultiFluid, bufferNum);
        // The constructor used here takes neither sf nor program, so both are carried over by
        // hand. Without this, a new superfluid hatch would get half-size input slots.
        m.sf = sf;
        m.program = program;
        return m;
    }

    /** Capacity of one buffer item slot. */
    public long itemLimit() {
        // Doubles per tier: tier 0 gives 16 and tier 3 gives 128. fluidLimit scales the same way
        // from 16000, so tier 3 gives 128000.
        return 16L << mTier;
    }

    /** Capacity of one buffer tank. */
    public long fluidLimit() {
        return 16000L << mTier;
    }

    /** Input slots hold half a buffer slot, or a whole one in the superfluid hatch. */
    @Override
    public int func_70297_j_() {
        // At tier 3 this gives 64, or 128 with sf. The clamp matters with sf from tier 27, where
        // 16L << 27 = 2147483648 exceeds Integer.MAX_VALUE, and without sf from tier 28.
        return (int) Math.min(Integer.MAX_VALUE, sf ? itemLimit() : itemLimit() / 2);
    }

    /** The external inputs, with long amounts. */
    public AEInputBuffer inputs() {
        return inputs;
    }

    /** The input slots as GUI and automation see them, each holding up to an input slot's limit. */
    @Override
    public IItemHandlerModifiable getInventoryHandler() {
        // Builds a new handler on each call. The handler reads the limit through the supplier, so
        // it follows sf and tier as they are when it is used.
        return new AEInputItemHandler(this, () -> func_70297_j_());
    }

    /** Carries edits of the input slots and tanks into the long amounts. */
    public void syncInputViews() {
        inputs.sync();
    }

    /**
     * Drops every long input amount outright; nothing is refunded or dropped as items.
     */
    public void clearInputBuffer() {
        inputs.clear();
        func_70296_d();
    }

    @Override
    public boolean isInputEmpty() {
        // Judged from the long amounts alone, so slot or tank edits count only after a sync;
        // func_70299_a, onFill and updateSlots run one.
        return inputs.isEmpty();
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        super.func_70299_a(slot, stack);
        // The circuit slot and later slots are not inputs and need no sync.
        if (slot < getCircuitSlot()) inputs.sync();
    }

    @Override
    public void onFill() {
        // Tank edits are carried into the long amounts before the parent's onFill runs.
        inputs.sync();
        super.onFill();
    }

    @Override
    public void updateSlots() {
        // The inputs are synced before the buffers, and shared.clean runs last.
        inputs.sync();
        for (DualInvBuffer b : buffers) b.updateSlots();
        shared.clean();
    }

    /** Files the inputs into a buffer, refills chance buffers that wait for it. */
    @Override
    void tickInputs() {
        // The result is ignored. If no buffer takes the whole input, it stays in the slots and is
        // tried again on the next tick.
        if (!isInputEmpty()) classifyForce();
        for (DualInvBuffer b : buffers) {
            // updateSlots runs first for every buffer, so a buffer that emptied can forget its
            // recipe before the pending check.
            b.updateSlots();
            if (b.chance == null || !b.chance.pending) continue;
            // Only chance buffers waiting for a refill look for a controller; when none is found
            // they stay pending.
            TileChanceController t = ChanceTracker.findController(this);
            if (t != null) t.tryRefill(this, b);
        }
    }

    @Override
    public Iterator<DualInvBuffer> inventories() {
        // Each isEmpty call syncs its buffer, so amounts consumed through earlier views are booked
        // before the filter.
        return buffers.stream().filter(b -> !b.isEmpty()).iterator();
    }

    // ─── staging ───────────────────────────────────────────────────

    /** A run as a buffer records it: the staged stacks, and the stack a programming circuit in it wraps. */
    static final class Plan {

        /**
         * The staging after plan has stripped it of programming circuits.
         */
        final PushStaging st;
        final ItemStack virtual;

        Plan(PushStaging st, ItemStack virtual) {
            this.st = st;
            this.virtual = virtual;
        }
    }

    /** Takes programming circuits out of a staging; the stack the last one wraps comes with it. */
    Plan plan(PushStaging st) {
        // A null staging passes through as null, which take turns into -1.
        if (st == null) return null;
        ItemStack virtual = null;
        // Walking from the end keeps the indexes still to visit valid after each removal, and
        // makes virtual the stack of the last circuit. For longItems [A, C1, B, C2] with program
        // on, C2 is met first, both circuits are removed, and longItems becomes [A, B]. With
        // program off, nothing is unwrapped or removed.
        for (int k = st.longItems.size() - 1; k >= 0; k--) {
            ItemStack w = program ? ItemProgrammingCircuit.unwrap(st.longItems.get(k).getItemStack()) : null;
            if (w == null) continue;
            if (virtual == null) virtual = w;
            st.longItems.remove(k);
            // items is shortened at the same index only where it reaches that far, which keeps the
            // two lists aligned.
            if (k < st.items.size()) st.items.remove(k);
        }
        return new Plan(st, virtual);
    }

    /** Cuts parts at the input slot and tank limits; null when they do not fit the slots. */
    PushStaging stage(List<PushStaging.Part> parts) {
        return PushStaging.splitParts(parts, func_70297_j_(), k -> k < getCircuitSlot(), fluidCapacity(),
            mStoredFluid.length);
    }

    /** The staging of one run, or null when the run cannot be staged. */
    public PushStaging stageParts(List<PushStaging.Part> parts) {
        Plan p = plan(stage(parts));
        // Returns the staging with its circuits taken out and drops the wrapped stack.
        return p == null ? null : p.st;
    }

    long takeRuns(List<PushStaging.Part> parts, long want) {
        // A null details means an unmarked push that carries no ledger.
        return takeRuns(parts, want, null);
    }

    /** Buffers up to want runs of parts; returns the runs taken, or -1 when the run cannot be staged. */
    long takeRuns(List<PushStaging.Part> parts, long want, ICraftingPatternDetails details) {
        return take(plan(stage(parts)), want, details);
    }

    long take(Plan p, long want, ICraftingPatternDetails details) {
        if (p == null) return -1;
        // Only a pattern that ChanceMark flags gets a ledger; any other push goes to a plain
        // buffer.
        ChanceData c = details != null && ChanceMark.isMarked(details) ? ChanceData.of(details) : null;
        DualInvBuffer b = target(p, c);
        // Gives 0 runs when no buffer is offered or the chosen one has no room; -1 is kept for an
        // unstageable run.
        long r = b == null ? 0 : b.put(p, want);
        // A marked pattern owes its outputs from the moment its copies are buffered.
        if (r > 0 && c != null) {
            // The first marked push adopts c. Later pushes into the same buffer keep its existing
            // ledger, which target picks only when the outputs agree, and add r to it.
            if (b.chance == null) b.chance = c;
            b.chance.onPush(r);
        }
        return r;
    }

    /** The buffer recording this run under the same ledger (none, or one promising the same outputs), else the first free one. */
    DualInvBuffer target(Plan p, ChanceData c) {
        for (DualInvBuffer b : buffers) {
            // A locked buffer must hold the same run, slot by slot, and a plain buffer takes only
            // plain pushes. A matching buffer is returned even when full; put then yields 0 and no
            // free buffer is tried.
            if (b.recipeLocked && b.matches(p) && (b.chance == null ? c == null : b.chance.sameOutputs(c))) return b;
        }
        // Otherwise the first unlocked buffer in list order is used; the result is null when every
        // buffer holds a recipe.
        for (DualInvBuffer b : buffers) if (!b.recipeLocked) return b;
        return null;
    }

    /** A crafting machine push: the table's inputs, cut at the slot limits, as one run. */
    public boolean pushPatternCM(ICraftingPatternDetails details, InventoryCrafting table, ForgeDirection from) {
        PushStaging st = PushStaging.split(table, func_70297_j_(), true, k -> k < getCircuitSlot(), fluidCapacity(),
            true, mStoredFluid.length);
        // The push counts only when exactly one run went in, so an unstageable run (-1) and a full
        // buffer (0) both return false.
        return take(plan(st), 1, details) == 1;
    }

    /** Files the whole input as one run into a buffer; returns it, or null when none takes it. */
    public DualInvBuffer classifyForce() {
        if (isInputEmpty()) return null;
        List<PushStaging.Part> parts = new ArrayList<>();
        // Parts come from the long input amounts, not the int slot views, so amounts past a slot's
        // limit stay whole.
        for (IAEItemStack s : inputs.items) if (s != null) parts.add(PushStaging.Part.item(s.getItemStack(), s.getStackSize()));
        for (IAEFluidStack s : inputs.fluids) if (s != null) parts.add(PushStaging.Part.fluid(s.getFluidStack(), s.getStackSize()));
        // Long.MAX_VALUE for both limits lays out the input without cutting it at slot size, so
        // the whole input becomes one run.
        Plan p = plan(PushStaging.logicalParts(parts, Long.MAX_VALUE, k -> k < getCircuitSlot(), Long.MAX_VALUE,
            mStoredFluid.length));
        // No ledger is passed, so free input joins only plain buffers.
        DualInvBuffer b = p == null ? null : target(p, null);
        // The inputs are cleared only after one whole run was stored; on failure they stay
        // untouched.
        if (b == null || b.put(p, 1) < 1) return null;
        inputs.clear();
        return b;
    }

    /** Stored amount over recorded run amount; num -1 when the types disagree. */
    public Copies getPossibleCopies(DualInvBuffer b) {
        return b.copies();
    }

    public static final class Copies {

        /**
         * Reduced by their gcd: 6 stored over a run of 4 gives num 3 and den 2, that is, one and a
         * half runs.
         */
        public final long num, den;

        Copies(long num, long den) {
            this.num = num;
            this.den = den;
        }
    }

    // ─── recipes ───────────────────────────────────────────────────

    @Override
    public void startRecipeProcessing() {
        super.startRecipeProcessing();
        // ChanceTracker.before reads each buffer's contents here, and endRecipeProcessing compares
        // against them.
        for (DualInvBuffer b : buffers) b.snapshot = ChanceTracker.before(b);
    }

    /** Takes off what the recipe used; a chance buffer it used settles its ledger. */
    @Override
    public CheckRecipeResult endRecipeProcessing(MTEMultiBlockBase controller) {
        for (DualInvBuffer b : buffers) {
            Object snap = b.snapshot;
            b.snapshot = null;
            // The snapshot is cleared first so it is used only once. usedSince syncs the buffer,
            // booking what the recipe took from its views, and only a buffer that lost something
            // settles. All of this runs before the parent's endRecipeProcessing.
            if (snap != null && b.usedSince(snap)) ChanceTracker.settle(controller, ChanceTracker.after(b, snap, 1));
        }
        return super.endRecipeProcessing(controller);
    }

    // ─── screen ────────────────────────────────────────────────────

    /** Adds a button per buffer ("open_buffer_<k>") that opens its window as the popup "buffer_panel_sync_<k>". */
    @Override
    protected ModularPanel mainPanel(String name, PanelSyncManager sm) {
        ModularPanel panel = super.mainPanel(name, sm);
        for (int k = 0; k < buffers.size(); k++) {
            DualInvBuffer b = buffers.get(k);
            String window = "buffer_window_" + k;
            // Eight buttons per row, 18 pixels apart: k = 8 sits at x 7, y 47 and is labelled 9.
            panel.child(popupButton(sm, "open_buffer_" + k, "buffer_panel_sync_" + k, (s, h) -> b.createWindow(window))
                .overlay(IKey.str(String.valueOf(k + 1))).pos(7 + k % 8 * 18, 29 + k / 8 * 18).size(18, 18));
        }
        return panel;
    }

    // ─── refund, drops, NBT ────────────────────────────────────────

    /** Offers every amount, the inputs first, to accept, which returns how much it took; that much is removed. */
    void refund(ToLongFunction<IAEStack<?>> accept) {
        // Syncing first brings slot and tank edits into the long amounts before they are offered.
        inputs.sync();
        for (int k = 0; k < inputs.items.length; k++) inputs.items[k] = left(inputs.items[k], accept);
        for (int k = 0; k < inputs.fluids.length; k++) inputs.fluids[k] = left(inputs.fluids[k], accept);
        // The slots and tanks are redrawn from what accept left; the buffers are offered after the
        // inputs.
        inputs.refreshViews();
        for (DualInvBuffer b : buffers) b.refund(accept);
        func_70296_d();
    }

    private static <T extends IAEStack<T>> T left(T s, ToLongFunction<IAEStack<?>> accept) {
        if (s == null) return null;
        // accept gets a copy, and what it returns is taken off. Offering 100 with 40 taken leaves
        // 60; taking all of it or more leaves null.
        long n = s.getStackSize() - accept.applyAsLong(s.copy());
        return n > 0 ? s.setStackSize(n) : null;
    }

    /** Drops every item, in stacks of at most Integer.MAX_VALUE. */
    @Override
    public void onBlockDestroyed() {
        IGregTechTileEntity te = getBaseMetaTileEntity();
        World w = te == null ? null : te.getWorld();
        // Without a world nothing is offered. Fluids are accepted as 0, so only items leave and
        // fluids stay in the amounts.
        if (w != null) refund(s -> s.isItem() ? drop(w, te, (IAEItemStack) s) : 0);
        super.onBlockDestroyed();
    }

    private static long drop(World w, IGregTechTileEntity te, IAEItemStack s) {
        // Splits the amount into int-sized entities: 5000000000 becomes 2147483647, 2147483647 and
        // 705032706. The whole size is reported as taken.
        for (long n = s.getStackSize(); n > 0;) {
            ItemStack c = s.getItemStack();
            c.field_77994_a = (int) Math.min(Integer.MAX_VALUE, n);
            n -= c.field_77994_a;
            w.func_72838_d(new EntityItem(w, te.getXCoord() + 0.5, te.getYCoord() + 0.5, te.getZCoord() + 0.5, c));
        }
        return s.getStackSize();
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        // Synced before writing, so the saved amounts include slot and tank edits.
        inputs.sync();
        tag.func_74782_a("aeInputBuffer", inputs.save());
        NBTTagList l = new NBTTagList();
        // Written in list order, which loadNBTData reads back by index.
        for (DualInvBuffer b : buffers) l.func_74742_a(b.toTag());
        tag.func_74782_a("buffers", l);
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        // A tag without aeInputBuffer is read in the slot and tank layout that loadLegacyInputs
        // handles.
        if (tag.func_74764_b("aeInputBuffer")) inputs.load(tag.func_74775_l("aeInputBuffer"));
        else loadLegacyInputs(tag);
        NBTTagList l = tag.func_150295_c("buffers", 10);
        // Saved buffers beyond bufferNum are ignored, and buffers without a saved entry keep their
        // state.
        for (int k = 0; k < Math.min(l.func_74745_c(), buffers.size()); k++) buffers.get(k).fromTag(l.func_150305_b(k));
    }

    /** Old saves kept the inputs in int slots ("Inventory" with int counts) and tanks ("mFluid<n>"), big amounts cut into chunks. */
    private void loadLegacyInputs(NBTTagCompound tag) {
        IAEItemStack[] items = inputs.items;
        IAEFluidStack[] fluids = inputs.fluids;
        // Items are reset first. Fluids need no reset, because every tank index is overwritten
        // below.
        Arrays.fill(items, null);
        NBTTagList inv = tag.func_150295_c("Inventory", 10);
        for (int k = 0; k < inv.func_74745_c(); k++) {
            NBTTagCompound e = inv.func_150305_b(k);
            int slot = e.func_74762_e("IntSlot");
            ItemStack s = ItemStack.func_77949_a(e);
            // Entries whose slot lies outside the input array, or whose stack does not read, are
            // skipped.
            if (slot < items.length && s != null) items[slot] = LongStacks.item(s, e.func_74762_e("Count"));
        }
        for (int k = 0; k < fluids.length; k++) {
            FluidStack fs = tag.func_74764_b("mFluid" + k)
                ? FluidStack.loadFluidStackFromNBT(tag.func_74775_l("mFluid" + k)) : null;
            // A missing, unreadable or non-positive tank becomes null.
            fluids[k] = fs == null || fs.amount <= 0 ? null : LongStacks.fluid(fs, fs.amount);
        }
        LongStacks.joinLegacyItems(items, null);
        LongStacks.joinLegacyFluids(fluids, null);
        // The slots and tanks are redrawn from the loaded amounts.
        inputs.refreshViews();
    }

    // ─── one slot kind of a buffer as numbers ──────────────────────

    /**
     * Per slot: the amount of one run (0 where nothing is recorded), the stored amount, and the first
     * slot of the same type (-1 where nothing is recorded). Slots of one type share their room.
     */
    private static final class Slots {

        final long[] run, have;
        final int[] type;
        final long cap;

        Slots(List<? extends IAEStack<?>> runs, long[] have, long cap) {
            // have is the caller's array, not a copy: fill and add change it, and store reads it
            // back.
            this.have = have;
            this.cap = cap;
            run = new long[have.length];
            type = new int[have.length];
            for (int k = 0; k < have.length; k++) {
                IAEStack<?> r = k < runs.size() ? runs.get(k) : null;
                type[k] = r == null ? -1 : k;
                if (r == null) continue;
                run[k] = r.getStackSize();
                // A slot takes the type of the first earlier slot that heads a type and holds the
                // same stack by ChanceData.same. Runs [A 4, B 2, A 6] give type [0, 1, 0], so A's
                // two slots pool their room.
                for (int j = 0; j < k; j++) if (type[j] == j && ChanceData.same(runs.get(j), r)) {
                    type[k] = j;
                    break;
                }
            }
        }

        long room(int t) {
            long free = 0;
            // Sums the free room over every slot of type t, added with ChanceData.sat. Starting at
            // t is enough because a type's head is its lowest slot.
            for (int j = t; j < have.length; j++) if (type[j] == t) free = ChanceData.sat(free, Math.max(0, cap - have[j]));
            return free;
        }

        long need(int t) {
            long n = 0;
            // Sums type t's run amounts over its slots: for [A 4, B 2, A 6], need(0) is 10.
            for (int j = t; j < have.length; j++) if (type[j] == t) n = ChanceData.sat(n, run[j]);
            return n;
        }

        /** Whole runs that still fit. */
        long fits() {
            long r = Long.MAX_VALUE;
            // With cap 64 and A's slots holding 10 and 30, room(0) is 54 + 34 = 88 and need(0) is
            // 10, giving 8 runs. With no recorded slot the result stays Long.MAX_VALUE, so that
            // kind sets no limit.
            for (int t = 0; t < have.length; t++) if (type[t] == t) r = Math.min(r, room(t) / need(t));
            return r;
        }

        /** Puts n into the slots of type t, in order. */
        void fill(int t, long n) {
            // Slots are filled in order up to cap. What no slot can hold is not placed, so callers
            // check room first.
            for (int j = t; j < have.length && n > 0; j++) if (type[j] == t) {
                long put = Math.min(n, cap - have[j]);
                have[j] += put;
                n -= put;
            }
        }

        /** Adds runs at the recorded shares; what a full slot cannot take goes to the other slots of its type. */
        void add(long runs) {
            for (int t = 0; t < have.length; t++) if (type[t] == t) {
                long rest = 0;
                for (int j = t; j < have.length; j++) if (type[j] == t) {
                    // With cap 64, empty slots and runs of 40 and 10 of one type, adding 2 runs
                    // gives the first slot 64 of its 80 and the second 20. The leftover 16 goes to
                    // the second slot through fill, ending at 64 and 36, a total of 100.
                    long want = ChanceData.satMul(run[j], runs), put = Math.min(want, cap - have[j]);
                    have[j] += put;
                    rest += want - put;
                }
                fill(t, rest);
            }
        }

        /** {num, den} of stored over run, equal for every type; {-1, 1} when not, null when nothing is recorded. */
        long[] ratio() {
            long[] r = null;
            for (int t = 0; t < have.length; t++) if (type[t] == t) {
                long h = 0;
                for (int j = t; j < have.length; j++) if (type[j] == t) h += have[j];
                // Each type reduces its stored total over its run need by the gcd: 12 stored over
                // need 8 gives {3, 2}, and an empty type gives {0, 1}.
                long n = need(t), g = gcd(h, n);
                long[] q = { h / g, n / g };
                // Any two types whose ratios differ make the whole kind {-1, 1}.
                if (r != null && !Arrays.equals(r, q)) return new long[] { -1, 1 };
                r = q;
            }
            return r;
        }

        private static long gcd(long a, long b) {
            return b == 0 ? a : gcd(b, a % b);
        }
    }

    /** One recipe's buffer: per slot the amount of one run and what is stored. Index itemSlots of the items holds the programmed stack. */
    public class DualInvBuffer implements IDualInputInventory {

        /**
         * itemSlots is the hatch's circuit slot index. The item arrays hold one extra entry, at
         * index itemSlots, for the programmed stack.
         */
        public final int itemSlots = getCircuitSlot(), fluidSlots = mStoredFluid.length;
        /** Keeps the recorded recipe when the buffer runs empty. */
        public boolean lock;
        /**
         * Set by record and fromTag, and cleared by updateSlots. While it is true, put adds to the
         * recorded run instead of recording a new one.
         */
        public boolean recipeLocked;
        /**
         * Null for a buffer filled by unmarked pushes or free input; take sets it on the first
         * marked push.
         */
        public ChanceData chance;
        /**
         * The Single arrays hold one run's amount per slot, and the plain arrays hold what is
         * stored. An item slot is null when empty, while a tank is always present.
         */
        IAEItemStack[] mStoredItemInternalSingle = new IAEItemStack[itemSlots + 1];
        ItemStackG[] mStoredItemInternal = new ItemStackG[itemSlots + 1];
        IAEFluidStack[] mStoredFluidInternalSingle = new IAEFluidStack[fluidSlots];
        FluidTankG[] mStoredFluidInternal = new FluidTankG[fluidSlots];
        /** The contents before a recipe check, for the chance ledger. */
        Object snapshot;
        /** Stacks handed to a recipe, per slot its amount in int-sized pieces, and the amounts they showed. */
        private ItemStack[][] itemViews;
        private FluidStack[][] fluidViews;
        /**
         * Holds the total handed out per slot when the views were built; sync compares it with
         * what is left in them.
         */
        private final long[] itemShown = new long[itemSlots], fluidShown = new long[fluidSlots];

        DualInvBuffer() {
            for (int k = 0; k < fluidSlots; k++) mStoredFluidInternal[k] = new FluidTankG();
        }

        public BufferedDualInputHatch hatch() {
            return BufferedDualInputHatch.this;
        }

        long amount(int k) {
            // An empty item slot counts as 0.
            return mStoredItemInternal[k] == null ? 0 : mStoredItemInternal[k].stackSize();
        }

        /**
         * Builds the arithmetic from the current stored amounts against the given runs. In put
         * these are the plan's runs, which target made equal to the record or which become the
         * record.
         */
        private Slots items(List<IAEItemStack> runs) {
            long[] have = new long[itemSlots];
            for (int k = 0; k < itemSlots; k++) have[k] = amount(k);
            return new Slots(runs, have, itemLimit());
        }

        private Slots fluids(List<IAEFluidStack> runs) {
            long[] have = new long[fluidSlots];
            for (int k = 0; k < fluidSlots; k++) have[k] = mStoredFluidInternal[k].getFluidAmount();
            return new Slots(runs, have, fluidLimit());
        }

        private Slots items() {
            return items(Arrays.asList(mStoredItemInternalSingle));
        }

        private Slots fluids() {
            return fluids(Arrays.asList(mStoredFluidInternalSingle));
        }

        /** Writes the numbers back, typing new slots after the recorded run. */
        private void store(Slots items, Slots fluids) {
            // Only slots whose number changed are touched. An empty slot is first given its
            // recorded run's stack at size 0; that run exists because Slots fills only recorded
            // slots.
            for (int k = 0; k < itemSlots; k++) if (items.have[k] != amount(k)) {
                if (mStoredItemInternal[k] == null) {
                    ItemStack t = mStoredItemInternalSingle[k].getItemStack();
                    t.field_77994_a = 0;
                    mStoredItemInternal[k] = ItemStackG.neo(t);
                }
                mStoredItemInternal[k].stackSizeInc(new LongWrapper(items.have[k] - amount(k)));
            }
            for (int k = 0; k < fluidSlots; k++) {
                FluidTankG t = mStoredFluidInternal[k];
                if (fluids.have[k] == t.getFluidAmount()) continue;
                if (t.getFluid() == null) {
                    FluidStack type = mStoredFluidInternalSingle[k].getFluidStack();
                    type.amount = 0;
                    t.setFluid(type);
                }
                t.amountAcc(fluids.have[k] - t.getFluidAmount());
            }
            func_70296_d();
        }

        boolean matches(Plan p) {
            // Every slot must hold the same stack with the same run amount, so a recorded A×4 does
            // not match a plan of A×8. Slots past the plan's lists must be unrecorded.
            for (int k = 0; k < itemSlots; k++) if (!same(mStoredItemInternalSingle[k], at(p.st.longItems, k))) return false;
            for (int k = 0; k < fluidSlots; k++) if (!same(mStoredFluidInternalSingle[k], at(p.st.longFluids, k))) return false;
            // A plan without a programmed stack matches whatever this buffer holds there; a plan
            // with one needs the same item.
            return p.virtual == null
                || mStoredItemInternal[itemSlots] != null && LongStacks.sameItem(mStoredItemInternal[itemSlots].getStack(), p.virtual);
        }

        private IAEStack<?> at(List<? extends IAEStack<?>> l, int k) {
            return k < l.size() ? l.get(k) : null;
        }

        private boolean same(IAEStack<?> a, IAEStack<?> b) {
            // Null matches only null.
            return a == null ? b == null : ChanceData.same(a, b) && a.getStackSize() == b.getStackSize();
        }

        private void record(Plan p) {
            // The old record is cleared first, so no slot from an earlier recipe survives.
            Arrays.fill(mStoredItemInternalSingle, null);
            Arrays.fill(mStoredFluidInternalSingle, null);
            for (int k = 0; k < p.st.longItems.size(); k++) mStoredItemInternalSingle[k] = p.st.longItems.get(k).copy();
            for (int k = 0; k < p.st.longFluids.size(); k++) mStoredFluidInternalSingle[k] = p.st.longFluids.get(k).copy();
            if (p.virtual != null) {
                ItemStack v = p.virtual.func_77946_l();
                // The programmed stack is kept at size 0, and getItemInputs hands it out through
                // virtual.
                v.field_77994_a = 0;
                mStoredItemInternal[itemSlots] = ItemStackG.neo(v);
            }
            recipeLocked = true;
        }

        /** Adds up to want runs of p, recording it first if nothing is; returns the runs added. */
        long put(Plan p, long want) {
            // A plan with no stacks adds nothing and does not lock the buffer.
            if (p.st.longItems.isEmpty() && p.st.longFluids.isEmpty()) return 0;
            // Syncing first books what recipes took, so fits sees the true free room.
            sync();
            Slots si = items(p.st.longItems), sl = fluids(p.st.longFluids);
            // want 5, with items fitting 3 and no fluids recorded, gives 3, because the fluid side
            // returns Long.MAX_VALUE.
            long r = Math.min(want, Math.min(si.fits(), sl.fits()));
            if (r <= 0) return 0;
            // Recording only after a positive r keeps a failed put from locking a free buffer.
            if (!recipeLocked) record(p);
            si.add(r);
            sl.add(r);
            store(si, sl);
            return r;
        }

        Copies copies() {
            sync();
            long[] a = items().ratio(), b = fluids().ratio();
            // If only one kind has records, its ratio stands. Both absent gives 0 over 1, and two
            // that disagree give -1.
            if (a == null) a = b;
            else if (b != null && !Arrays.equals(a, b)) a = new long[] { -1, 1 };
            return a == null ? new Copies(0, 1) : new Copies(a[0], a[1]);
        }

        /** Whole runs that still fit. */
        public long space() {
            // An unlocked buffer has no run to count, so it reports no space, and full() is false
            // for it as well.
            if (!recipeLocked) return 0;
            sync();
            return Math.min(items().fits(), fluids().fits());
        }

        public boolean full() {
            return recipeLocked && space() == 0;
        }

        public boolean isEmpty() {
            sync();
            // The programmed stack at index itemSlots is not counted, so a buffer holding only
            // that stack counts as empty.
            for (int k = 0; k < itemSlots; k++) if (amount(k) > 0) return false;
            for (FluidTankG t : mStoredFluidInternal) if (t.getFluidAmount() > 0) return false;
            return true;
        }

        /** Clears emptied slots; an empty buffer forgets its recipe unless locked or still owed outputs. */
        public void updateSlots() {
            sync();
            // Emptied item slots become null, and emptied tanks are replaced, which drops their
            // fluid type.
            for (int k = 0; k < itemSlots; k++) if (mStoredItemInternal[k] != null && amount(k) <= 0) mStoredItemInternal[k] = null;
            for (int k = 0; k < fluidSlots; k++) if (mStoredFluidInternal[k].getFluidAmount() <= 0) mStoredFluidInternal[k] = new FluidTankG();
            // The recipe is forgotten only when the buffer is locked, not held by lock, empty, and
            // has no ledger still owed or waiting for a refill.
            if (!recipeLocked || lock || !isEmpty() || chance != null && (chance.owed() || chance.pending)) return;
            recipeLocked = false;
            chance = null;
            Arrays.fill(mStoredItemInternalSingle, null);
            Arrays.fill(mStoredFluidInternalSingle, null);
            mStoredItemInternal[itemSlots] = null;
        }

        /** The stored amounts, one stack per type. */
        public List<IAEStack<?>> chanceContents() {
            sync();
            List<IAEStack<?>> l = new ArrayList<>();
            for (int k = 0; k < itemSlots; k++) if (amount(k) > 0) ChanceData.add(l, LongStacks.item(mStoredItemInternal[k].getStack(), amount(k)));
            for (FluidTankG t : mStoredFluidInternal) if (t.getFluidAmount() > 0) ChanceData.add(l, LongStacks.fluid(t.getFluid(), t.getFluidAmount()));
            return l;
        }

        boolean usedSince(Object snapshot) {
            List<IAEStack<?>> now = chanceContents();
            // Only a drop counts: a stack whose amount rose or stayed the same does not mark the
            // buffer used. The snapshot is taken to be the list that ChanceTracker.before
            // produced.
            for (IAEStack<?> s : (List<IAEStack<?>>) snapshot) if (ChanceData.amountOf(now, s) < s.getStackSize()) return true;
            return false;
        }

        /** The first recorded slot of u's type, -1 when none. */
        private int slotOf(IAEStack<?> u) {
            IAEStack<?>[] runs = u.isFluid() ? mStoredFluidInternalSingle : mStoredItemInternalSingle;
            // The first match is the type head that Slots assigns, so its index can be passed to
            // room.
            for (int k = 0; k < runs.length; k++) if (ChanceData.same(runs[k], u)) return k;
            return -1;
        }

        /** Room left for u in the slots of its type. */
        public long chanceRoom(IAEStack<?> u) {
            sync();
            int k = slotOf(u);
            // A stack whose type has no recorded slot gets no room.
            return k < 0 ? 0 : (u.isFluid() ? fluids() : items()).room(k);
        }

        /** Adds all of the stacks into the slots of their types, or nothing. */
        public boolean chanceAdd(List<IAEStack<?>> add) {
            sync();
            // si and sl are working numbers. An early false return skips store, so a refused add
            // changes nothing.
            Slots si = items(), sl = fluids();
            for (IAEStack<?> u : add) {
                int k = slotOf(u);
                Slots s = u.isFluid() ? sl : si;
                // Stacks of one type are checked in turn against the room that earlier ones left.
                if (k < 0 || s.room(k) < u.getStackSize()) return false;
                s.fill(k, u.getStackSize());
            }
            store(si, sl);
            return true;
        }

        /** One line per slot, items then fluids: the stored amount and what it is; empty for an empty slot. */
        ModularPanel createWindow(String name) {
            Column lines = new Column();
            for (int k = 0; k < itemSlots; k++) {
                int slot = k;
                lines.child(new NonInteractiveText(IKey.dynamic(() -> amount(slot) <= 0 ? ""
                    : amount(slot) + " " + mStoredItemInternal[slot].getStack().func_82833_r())).size(162, 9));
            }
            for (int k = 0; k < fluidSlots; k++) {
                int slot = k;
                lines.child(new NonInteractiveText(IKey.dynamic(() -> mStoredFluidInternal[slot].getFluidAmount() <= 0 ? ""
                    : mStoredFluidInternal[slot].getFluidAmount() + " L "
                        + mStoredFluidInternal[slot].getFluid().getLocalizedName())).size(162, 9));
            }
            // The height is 14 plus 9 per line, so 4 item slots and 2 tanks give 68. The lines
            // read amounts live without syncing, so they show the last synced values.
            return new ModularPanel(name).size(176, 14 + 9 * (itemSlots + fluidSlots)).child(lines.coverChildren().pos(7, 7));
        }

        @Override
        public ItemStack[] getItemInputs() {
            // Views are built once and kept until sync clears them, so every call within one
            // recipe check returns the same stacks, whose lowered sizes sync reads later.
            if (itemViews == null) {
                itemViews = new ItemStack[itemSlots][];
                for (int k = 0; k < itemSlots; k++) if (amount(k) > 0) {
                    int[] n = pieces(amount(k));
                    itemViews[k] = new ItemStack[n.length];
                    itemShown[k] = 0;
                    for (int c = 0; c < n.length; c++) {
                        itemViews[k][c] = mStoredItemInternal[k].getStack();
                        // Each piece is sized to its share, and itemShown sums what was handed
                        // out.
                        itemViews[k][c].field_77994_a = n[c];
                        itemShown[k] += n[c];
                    }
                }
            }
            List<ItemStack> l = new ArrayList<>();
            for (ItemStack[] v : itemViews) if (v != null) l.addAll(Arrays.asList(v));
            // The programmed stack follows the pieces, and addConfigInputs then adds its stacks.
            if (mStoredItemInternal[itemSlots] != null) l.add(virtual(mStoredItemInternal[itemSlots].getStack()));
            addConfigInputs(l);
            return l.toArray(new ItemStack[0]);
        }

        @Override
        public FluidStack[] getFluidInputs() {
            if (fluidViews == null) {
                fluidViews = new FluidStack[fluidSlots][];
                // Built once, like the item views, with fluidShown summing the amounts handed out.
                for (int k = 0; k < fluidSlots; k++) if (mStoredFluidInternal[k].getFluidAmount() > 0) {
                    int[] n = pieces(mStoredFluidInternal[k].getFluidAmount());
                    fluidViews[k] = new FluidStack[n.length];
                    fluidShown[k] = 0;
                    for (int c = 0; c < n.length; c++) {
                        fluidViews[k][c] = mStoredFluidInternal[k].getFluid();
                        fluidViews[k][c].amount = n[c];
                        fluidShown[k] += n[c];
                    }
                }
            }
            List<FluidStack> l = new ArrayList<>();
            for (FluidStack[] v : fluidViews) if (v != null) l.addAll(Arrays.asList(v));
            addSharedFluids(l);
            return l.toArray(new FluidStack[0]);
        }

        /** Takes off what recipes used from the stacks handed out, and forgets them. */
        void sync() {
            if (itemViews != null) for (int k = 0; k < itemSlots; k++) if (itemViews[k] != null) {
                // used is the handed-out total minus what the pieces still hold, with negative
                // sizes read as 0: 100 shown with 30 left deducts 70. A piece that grew neither
                // deducts nor adds anything.
                long used = itemShown[k];
                for (ItemStack v : itemViews[k]) used -= Math.max(0, v.field_77994_a);
                if (used > 0 && mStoredItemInternal[k] != null) mStoredItemInternal[k].stackSizeInc(new LongWrapper(-used));
            }
            if (fluidViews != null) for (int k = 0; k < fluidSlots; k++) if (fluidViews[k] != null) {
                long used = fluidShown[k];
                for (FluidStack v : fluidViews[k]) used -= Math.max(0, v.amount);
                if (used > 0) mStoredFluidInternal[k].amountAcc(-used);
            }
            // Clearing the views makes the next getItemInputs or getFluidInputs rebuild from the
            // new amounts.
            itemViews = null;
            fluidViews = null;
        }

        /** A long amount as int-sized pieces, at most 1024 of them. */
        private int[] pieces(long n) {
            // The count is n over Integer.MAX_VALUE rounded up and capped at 1024. For example,
            // 5000000000 gives 3 pieces: 2147483647, 2147483647 and 705032706. Any amount beyond
            // 1024 pieces is not handed out. Callers pass only n > 0.
            int[] r = new int[(int) Math.min(1024, (n - 1) / Integer.MAX_VALUE + 1)];
            for (int c = 0; c < r.length; c++) r[c] = (int) Math.min(Integer.MAX_VALUE, n - (long) c * Integer.MAX_VALUE);
            return r;
        }

        void refund(ToLongFunction<IAEStack<?>> accept) {
            sync();
            for (int k = 0; k < itemSlots; k++) if (amount(k) > 0) {
                // accept's return is taken off the slot; updateSlots then clears what was emptied
                // and may forget the recipe.
                long took = accept.applyAsLong(LongStacks.item(mStoredItemInternal[k].getStack(), amount(k)));
                mStoredItemInternal[k].stackSizeInc(new LongWrapper(-took));
            }
            for (FluidTankG t : mStoredFluidInternal) if (t.getFluidAmount() > 0) {
                t.amountAcc(-accept.applyAsLong(LongStacks.fluid(t.getFluid(), t.getFluidAmount())));
            }
            updateSlots();
            func_70296_d();
        }

        public NBTTagCompound toTag() {
            // Synced first, so amounts held in views are booked before saving.
            sync();
            NBTTagCompound t = new NBTTagCompound();
            t.func_74768_a("i", itemSlots);
            t.func_74768_a("f", fluidSlots);
            t.func_74757_a("recipeLocked", recipeLocked);
            t.func_74757_a("lock", lock);
            // Marks the long format; fromTag joins chunked amounts only when this flag is missing.
            t.func_74757_a("long", true);
            // Runs up to and including itemSlots, so the programmed stack is saved.
            for (int k = 0; k <= itemSlots; k++) {
                IAEItemStack r = mStoredItemInternalSingle[k];
                if (r != null) {
                    t.func_74782_a("mStoredItemInternalSingle" + k,
                        LongStacks.itemGroup(r).writeToNBT(new NBTTagCompound()));
                }
                if (mStoredItemInternal[k] != null) {
                    t.func_74782_a("mStoredItemInternal" + k, mStoredItemInternal[k].writeToNBT(new NBTTagCompound()));
                }
            }
            for (int k = 0; k < fluidSlots; k++) {
                IAEFluidStack r = mStoredFluidInternalSingle[k];
                if (r != null) {
                    t.func_74782_a("mStoredFluidInternalSingle" + k,
                        LongStacks.fluidGroup(r).writeToNBT(new NBTTagCompound()));
                }
                if (mStoredFluidInternal[k].getFluid() != null) {
                    t.func_74782_a("mStoredFluidInternal" + k, mStoredFluidInternal[k].writeToNBT(new NBTTagCompound()));
                }
            }
            if (chance != null) t.func_74782_a("chance", chance.toTag());
            return t;
        }

        /** Loads what toTag wrote; an old save (int amounts, big ones cut into chunks) has its chunks joined. */
        public void fromTag(NBTTagCompound t) {
            sync();
            recipeLocked = t.func_74767_n("recipeLocked");
            lock = t.func_74767_n("lock");
            for (int k = 0; k <= itemSlots; k++) {
                NBTTagCompound e = t.func_74775_l("mStoredItemInternalSingle" + k);
                ItemStack s = t.func_74764_b("mStoredItemInternalSingle" + k) ? ItemStack.func_77949_a(e) : null;
                // longCount is read when present, otherwise the int Count.
                mStoredItemInternalSingle[k] = s == null ? null
                    : LongStacks.item(s, e.func_74764_b("longCount") ? e.func_74763_f("longCount") : e.func_74762_e("Count"));
                mStoredItemInternal[k] = t.func_74764_b("mStoredItemInternal" + k)
                    ? ItemStackG.fromNBT(t.func_74775_l("mStoredItemInternal" + k)) : null;
            }
            for (int k = 0; k < fluidSlots; k++) {
                NBTTagCompound e = t.func_74775_l("mStoredFluidInternalSingle" + k);
                FluidStack s = FluidStack.loadFluidStackFromNBT(e);
                mStoredFluidInternalSingle[k] = s == null ? null
                    : LongStacks.fluid(s, e.func_74764_b("longAmount") ? e.func_74763_f("longAmount") : s.amount);
                // A tank with no saved entry reads from an empty compound.
                mStoredFluidInternal[k] = new FluidTankG().readFromNBT(t.func_74775_l("mStoredFluidInternal" + k));
            }
            if (!t.func_74767_n("long")) {
                // Only the first itemSlots entries are joined; the programmed slot is left as
                // read.
                IAEItemStack[] runs = Arrays.copyOf(mStoredItemInternalSingle, itemSlots);
                ItemStackG[] stored = Arrays.copyOf(mStoredItemInternal, itemSlots);
                LongStacks.joinLegacyItems(runs, stored);
                System.arraycopy(runs, 0, mStoredItemInternalSingle, 0, itemSlots);
                System.arraycopy(stored, 0, mStoredItemInternal, 0, itemSlots);
                LongStacks.joinLegacyFluids(mStoredFluidInternalSingle, mStoredFluidInternal);
            }
            // A missing chance entry resets the ledger to null.
            chance = t.func_74764_b("chance") ? ChanceData.fromTag(t.func_74775_l("chance")) : null;
        }
    }
}
