/*
 * Holds 36 pattern stacks, each with its own multiplier, and offers their decoded patterns to an
 * ME crafting network; each push is staged from the crafting table and filed into one of the
 * buffers the superclass keeps. Every change to a slot or a multiplier goes through
 * patternChanged, which drops that slot's decode cache and sets needPatternSync. Once the node is
 * active, onPostTick posts a pattern-change event so that ME calls provideCrafting again.
 * details() decodes lazily and wraps the result in MultipliedPattern when the multiplier is above
 * 1. optimize rescales either the multipliers or the pattern amounts by powers of two. The pattern
 * window edits slots, multipliers and batch actions through synced values whose changes are
 * applied on the server.
 */
package reobf.proghatches.gt.metatileentity;

import appeng.api.config.Actionable;
import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.events.MENetworkCraftingPatternChange;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.MachineSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.GridAccessException;
import appeng.me.helpers.AENetworkProxy;
import appeng.me.helpers.IGridProxyable;
import appeng.util.Platform;
import appeng.util.item.AEFluidStack;

import codechicken.nei.ItemStackMap;
import codechicken.nei.ItemStackSet;

import com.cleanroommc.modularui.api.IPanelHandler;
import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.drawable.GuiTextures;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.utils.item.ItemStackHandler;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.InteractionSyncHandler;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.PageButton;
import com.cleanroommc.modularui.widgets.PagedWidget;
import com.cleanroommc.modularui.widgets.layout.Column;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;
import com.glodblock.github.util.FluidPatternDetails;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.modularui2.GTGuiTextures;
import gregtech.common.gui.modularui.util.PatternSlot;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

import org.apache.commons.lang3.tuple.Pair;

import reobf.proghatches.gt.metatileentity.chance.ChanceData;
import reobf.proghatches.gt.metatileentity.util.IMultiplePatternPushable;
import reobf.proghatches.gt.metatileentity.util.ISpecialOptimize;
import reobf.proghatches.gt.metatileentity.util.LongStacks;
import reobf.proghatches.gt.metatileentity.util.PushStaging;
import reobf.proghatches.main.MyMod;
import reobf.proghatches.util.ProghatchesUtil;

/**
 * A buffered dual input hatch on the ME network that holds 36 patterns and offers them for crafting.
 * A pattern whose multiplier is above 1 is offered scaled ({@link MultipliedPattern}). A push is filed into a buffer as
 * one run of the pattern, with long amounts.
 */
public class PatternDualInputHatch extends BufferedDualInputHatch
    implements ICraftingProvider, IGridProxyable, IActionHost, ISpecialOptimize, IMultiplePatternPushable {

    /**
     * Slot contents; the patterns view and loadNBTData are the writers here, and both leave the
     * caches invalidated afterwards.
     */
    ItemStack[] pattern = new ItemStack[36];
    /**
     * Per-slot scale factor, kept at 1 or more by every writer in this class; 1 means the pattern
     * is offered as decoded.
     */
    int[] multiplier = new int[36];
    /** The stack each cached pattern was decoded from. */
    ItemStack[] patternItemCache = new ItemStack[36];
    /** The decoded pattern of each slot, as offered (scaled when its multiplier is above 1). */
    ICraftingPatternDetails[] patternDetailCache = new ICraftingPatternDetails[36];
    /** The patterns changed; the network is told on the next tick. */
    boolean needPatternSync = true;
    /** The factor of the batch multiplier actions. */
    int batchFactor = 2;
    /** Takes pushes while off the network. */
    public boolean skipActiveCheck;
    /** Refuses inputs above Integer.MAX_VALUE. */
    public boolean restrictToInt;
    /** Optimizing rewrites the pattern's amounts instead of the multiplier. */
    boolean normalopt;
    /**
     * Created on first use by getProxy, not at construction.
     */
    private AENetworkProxy proxy;
    /**
     * Presents the pattern array as an inventory of pattern.length slots; the InventoryBasic
     * itself is given zero slots, so every overridden method works on pattern directly and each
     * write calls patternChanged.
     */
    private final IInventory patterns = new InventoryBasic("pattern_input", false, 0) {

        @Override
        public int func_70302_i_() {
            return pattern.length;
        }

        @Override
        public ItemStack func_70301_a(int slot) {
            return pattern[slot];
        }

        @Override
        public void func_70299_a(int slot, ItemStack stack) {
            pattern[slot] = stack;
            // Runs for null too, so clearing a slot also withdraws its pattern from ME on the next
            // sync.
            patternChanged(slot);
        }

        @Override
        public ItemStack func_70298_a(int slot, int amount) {
            ItemStack s = pattern[slot];
            // Nothing is taken from an empty slot or for a non-positive amount.
            if (s == null || amount <= 0) return null;
            // When amount covers the whole stack, the stack itself is handed out and the slot
            // cleared; otherwise the part comes from func_77979_a and the slot keeps s.
            ItemStack taken = amount >= s.field_77994_a ? s : s.func_77979_a(amount);
            if (taken == s) pattern[slot] = null;
            // Called for partial takes too, so the cache is rebuilt against the changed stack.
            patternChanged(slot);
            return taken;
        }

        @Override
        public int func_70297_j_() {
            // Matches the window handler's per-slot limit of 1.
            return 1;
        }

        @Override
        public boolean func_94041_b(int slot, ItemStack stack) {
            // Accepts only stacks whose item implements ICraftingPatternItem, which is also what
            // details() needs in order to decode; the window handler's isItemValid delegates here.
            return stack != null && stack.func_77973_b() instanceof ICraftingPatternItem;
        }

        @Override
        public void func_70296_d() {
            // Forwards to the hatch, so edits made through this view are handled like the hatch's
            // own.
            PatternDualInputHatch.this.func_70296_d();
        }
    };

    public PatternDualInputHatch(int id, String name, String nameRegional, int tier, boolean mMultiFluid, int bufferNum,
        boolean sf, int page, String[] desc) {
        super(id, name, nameRegional, tier, page * 16 + 1, mMultiFluid, bufferNum, sf, desc);
        // Multipliers start at 1, so each pattern is first offered exactly as decoded; the other
        // constructor does the same.
        Arrays.fill(multiplier, 1);
    }

    public PatternDualInputHatch(String name, byte tier, int slots, String[] desc, ITexture[][][] tex,
        boolean mMultiFluid, int bufferNum) {
        super(name, tier, slots, desc, tex, mMultiFluid, bufferNum);
        Arrays.fill(multiplier, 1);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        // Copies only the configuration flags; the new instance's pattern slots start empty and
        // its multipliers at 1, as set by the constructor.
        PatternDualInputHatch m = new PatternDualInputHatch(mName, mTier, mInventory.length, mDescriptionArray,
            mTextures, mMultiFluid, bufferNum);
        m.sf = sf;
        m.program = program;
        m.restrictToInt = restrictToInt;
        m.normalopt = normalopt;
        return m;
    }

    /** Pages of 16 input slots. */
    public int page() {
        // Integer division of the circuit slot index: a circuit slot of 33 gives 2.
        return getCircuitSlot() / 16;
    }

    /** Rows of 4 pattern slots. */
    public int rows() {
        // 36 slots in rows of 4 give 9.
        return pattern.length / 4;
    }

    public IInventory getPatterns() {
        return patterns;
    }

    /**
     * Drops both caches of the slot so details() decodes again, schedules a pattern sync for the
     * next tick, then calls func_70296_d on the hatch.
     */
    private void patternChanged(int slot) {
        patternItemCache[slot] = null;
        patternDetailCache[slot] = null;
        needPatternSync = true;
        func_70296_d();
    }

    public void setPatternMultiplier(int slot, int mult) {
        // Values below 1, such as 0 or a negative number from a client edit, become 1; the slot is
        // then invalidated so the next details() call wraps with the new factor.
        multiplier[slot] = Math.max(1, mult);
        patternChanged(slot);
    }

    // ─── ME network ────────────────────────────────────────────────

    @Override
    public AENetworkProxy getProxy() {
        if (proxy == null) proxy = new AENetworkProxy(this);
        return proxy;
    }

    @Override
    public IGridNode getGridNode(ForgeDirection dir) {
        return getProxy().getNode();
    }

    @Override
    public void gridChanged() {
        // A new grid has not seen this hatch's patterns, so they are posted again on the next
        // active tick.
        needPatternSync = true;
    }

    public boolean isActive() {
        return getProxy().isActive();
    }

    @Override
    public void onPostTick(IGregTechTileEntity tile, long tick) {
        super.onPostTick(tile, tick);
        // Waits on the client and while the node is inactive; the flag stays set until a post
        // succeeds.
        if (needPatternSync && tile.isServerSide() && isActive()) {
            // Cleared before posting so that a change made meanwhile sets it again; it is restored
            // below if the grid cannot be reached, so the post is retried next tick.
            needPatternSync = false;
            try {
                getProxy().getGrid().postEvent(new MENetworkCraftingPatternChange(this, getProxy().getNode()));
            } catch (GridAccessException ignored) {
                needPatternSync = true;
            }
        }
    }

    /** The offered pattern of a slot, decoded again when the stack or its multiplier changed; null for none. */
    ICraftingPatternDetails details(int slot) {
        ItemStack p = pattern[slot];
        if (p == null || !(p.func_77973_b() instanceof ICraftingPatternItem)) return null;
        // A multiplier below 1 is treated as 1 here as well.
        int mult = Math.max(1, multiplier[slot]);
        ICraftingPatternDetails d = patternDetailCache[slot];
        // The cache is reused only for the same stack object with the same factor, reading the
        // cached factor back from the MultipliedPattern or taking it as 1. For example, a slot
        // cached as MultipliedPattern x4 whose multiplier was set back to 1 is decoded again and
        // offered plain.
        if (patternItemCache[slot] != p || d == null || (d instanceof MultipliedPattern m ? m.multiplier : 1) != mult) {
            // The world is passed as null when there is no base tile. A null decode is cached too,
            // but because d == null forces a decode, it is retried on every call.
            d = ((ICraftingPatternItem) p.func_77973_b()).getPatternForItem(p,
                getBaseMetaTileEntity() == null ? null : getBaseMetaTileEntity().getWorld());
            // Only successful decodes are wrapped; a multiplier of 1 offers the decoded pattern
            // unchanged.
            if (d != null && mult > 1) d = new MultipliedPattern(d, mult);
            patternItemCache[slot] = p;
            patternDetailCache[slot] = d;
        }
        return d;
    }

    @Override
    public void provideCrafting(ICraftingProviderHelper helper) {
        // Each slot with a decodable pattern is offered on its own, with this hatch as the
        // provider.
        for (int k = 0; k < pattern.length; k++) {
            ICraftingPatternDetails d = details(k);
            if (d != null) helper.addCraftingOption(this, d);
        }
    }

    /** Pending input waits to be filed, or every buffer is full. */
    @Override
    public boolean isBusy() {
        // When isInputEmpty() is false the hatch is busy, whatever state the buffers are in.
        if (!isInputEmpty()) return true;
        // One buffer that is not full is enough to accept; with no buffers at all the loop is
        // skipped and the hatch reports busy.
        for (DualInvBuffer b : buffers) if (!b.full()) return false;
        return true;
    }

    /** Buffers take whatever a push may stage: int-sized under restrictToInt, else long. */
    @Override
    public long itemLimit() {
        return restrictToInt ? Integer.MAX_VALUE : Long.MAX_VALUE;
    }

    @Override
    public long fluidLimit() {
        return itemLimit();
    }

    @Override
    public boolean pushPattern(ICraftingPatternDetails details, InventoryCrafting table) {
        // A single push succeeds only when exactly one run was taken.
        return pushPatternMulti(details, table, 1)[0] == 1;
    }

    /** Files up to times runs of the table into the buffer of its recipe, else a free one; result[0] is the runs taken. */
    @Override
    public int[] pushPatternMulti(ICraftingPatternDetails details, InventoryCrafting table, int times) {
        // Groups as (inactive and not skipActiveCheck) or busy: skipActiveCheck lifts only the
        // network check, never the busy check.
        if (!isActive() && !skipActiveCheck || isBusy()) return new int[] { 0 };
        // Stages the table with the item bound from itemLimit and a predicate that passes indices
        // below getCircuitSlot(), plus the fluid bound and the length of mStoredFluid.
        PushStaging st = PushStaging.logical(table, itemLimit(), k -> k < getCircuitSlot(), fluidLimit(),
            mStoredFluid.length);
        // The run count returned by take is floored at 0 and narrowed to int for result[0].
        return new int[] { (int) Math.max(0, take(plan(st), times, details)) };
    }

    // ─── optimizing ────────────────────────────────────────────────

    public boolean allowsPatternOptimization() {
        return true;
    }

    /**
     * The map gives a shift per offered pattern: its multiplier (or, with normalopt, its amounts) is
     * multiplied by 2^shift, lowered until the result fits an int, or halved down to at least 1.
     */
    @Override
    public void optimize(ItemStackMap<Pair<Object, Integer>> map) {
        for (int k = 0; k < pattern.length; k++) {
            ICraftingPatternDetails d = details(k);
            // The lookup uses the offered pattern's stack, so a MultipliedPattern is found under
            // its phMultiplier-tagged stack.
            Pair<Object, Integer> p = d == null ? null : map.get(d.getPattern());
            // Entries owned by another provider, or with a shift of 0, leave the slot as it is.
            if (p == null || p.getLeft() != this || p.getRight() == 0) continue;
            int bits = p.getRight();
            if (normalopt) {
                // The base pattern's amounts are rescaled and the new stack is stored through the
                // patterns view, which resets the slot's caches; a null result keeps the old
                // stack.
                ItemStack scaled = rescale(RecipeFilterCRIB.basePattern(d), bits);
                if (scaled != null) getPatterns().func_70299_a(k, scaled);
                continue;
            }
            int m = Math.max(1, multiplier[k]);
            if (bits > 0) {
                // The shift is capped at 31 and lowered until m fits. For m = 3 and a shift of 30,
                // Integer.MAX_VALUE >> 30 is 1, so the shift drops to 29, where the limit is 3,
                // and m becomes 3 << 29 = 1610612736.
                int s = Math.min(bits, 31);
                while (s > 0 && m > Integer.MAX_VALUE >> s) s--;
                // Since m is at most Integer.MAX_VALUE >> s here, the shift cannot overflow; if s
                // reached 0, m is unchanged.
                m <<= s;
            } else {
                // Negative shifts halve and floor: 12 with a shift of -2 gives 3, and with -5
                // gives 0, which is raised to 1.
                m = Math.max(1, m >> Math.min(-bits, 31));
            }
            // Goes through setPatternMultiplier, so the slot is invalidated and synced again.
            setPatternMultiplier(k, m);
        }
    }

    /** The pattern with its amounts times 2^bits (lowered until they fit an int, or until they divide); null for no change. */
    private static ItemStack rescale(ICraftingPatternDetails d, int bits) {
        IAEStack<?>[] in = d.getAEInputs(), out = d.getCondensedAEOutputs();
        // The shift is bounded to [-62, 31] and then moved toward 0 until every input and
        // condensed output allows it. Example: amounts 8 and 12 with bits -3 fail, because 12 has
        // only two trailing zero bits; s becomes -2 and the amounts become 2 and 3.
        int s = Math.max(-62, Math.min(bits, 31));
        while (s > 0 && !(scalable(in, s) && scalable(out, s))) s--;
        while (s < 0 && !(scalable(in, s) && scalable(out, s))) s++;
        // With no usable shift the pattern is left untouched.
        if (s == 0) return null;
        ItemStack p = d.getPattern().func_77946_l();
        NBTTagCompound tag = p.func_77978_p();
        // Inputs come from getAEInputs and outputs from getCondensedAEOutputs; both scaled arrays
        // are written under the two keys the tag carries for each, Inputs and in, Outputs and out.
        NBTTagList ins = FluidPatternDetails.writeStackArray(scale(in, s)),
            outs = FluidPatternDetails.writeStackArray(scale(out, s));
        tag.func_74782_a("Inputs", ins);
        tag.func_74782_a("in", ins.func_74737_b());
        tag.func_74782_a("Outputs", outs);
        tag.func_74782_a("out", outs.func_74737_b());
        return p;
    }

    private static boolean scalable(IAEStack<?>[] a, int s) {
        // Null entries always pass. A positive shift needs each amount to be at most
        // Integer.MAX_VALUE >> s, so shift 2 allows up to 536870911. A negative shift needs at
        // least -s trailing zero bits so that the halving is exact; an amount of 0 has 64 and
        // always passes.
        for (IAEStack<?> x : a) if (x != null && (s > 0 ? x.getStackSize() > Integer.MAX_VALUE >> s
            : Long.numberOfTrailingZeros(x.getStackSize()) < -s)) return false;
        return true;
    }

    private static IAEStack<?>[] scale(IAEStack<?>[] a, int s) {
        IAEStack<?>[] r = new IAEStack<?>[a.length];
        for (int k = 0; k < a.length; k++) if (a[k] != null) {
            // Sets the shifted long amount on a copy in a new array; null entries stay null, and
            // the source array is not written.
            r[k] = a[k].copy().setStackSize(s > 0 ? a[k].getStackSize() << s : a[k].getStackSize() >> -s);
        }
        return r;
    }

    /** Crafting-table patterns are not to be scaled. */
    @Override
    public void blacklist(ItemStackSet set) {
        for (int k = 0; k < pattern.length; k++) {
            ICraftingPatternDetails d = details(k);
            // For a MultipliedPattern this adds the tagged stack, which is the same key optimize
            // looks up.
            if (d != null && d.isCraftable()) set.add(d.getPattern());
        }
    }

    // ─── pattern window ────────────────────────────────────────────

    /** The hatch's screen; its button opens the pattern window as the popup "pattern_panel". */
    @Override
    public ModularPanel buildUI(PosGuiData data, PanelSyncManager sm, UISettings settings) {
        return mainPanel("pattern_hatch", sm).child(popupButton(sm, "open_patterns", "pattern_panel",
            this::createPatternWindow2).overlay(IKey.lang("proghatches.pattern_window.patterns")).pos(7, 7).size(54, 18));
    }

    /** The ME stock of a marked fluid: a simulated extract of all of it; null off the network. */
    @Override
    IAEFluidStack markedStock(int slot) {
        FluidStack marked = shared.markedFluids.get(slot);
        // With nothing marked in the slot, null is returned before ME is touched.
        if (marked == null) return null;
        try {
            // A simulated extract of Long.MAX_VALUE reports how much ME could give without
            // removing any.
            return extractFluid(marked, Long.MAX_VALUE, Actionable.SIMULATE);
        } catch (GridAccessException e) {
            // An unreachable grid is reported as no stock.
            return null;
        }
    }

    @Override
    void extractMarked(FluidStack type, long amount) {
        try {
            extractFluid(type, amount, Actionable.MODULATE);
        } catch (GridAccessException e) {
            // If the grid cannot be reached the fluid is not taken, and the failure is only
            // logged; nothing here retries it.
            MyMod.LOG.warn("marked fluid not taken from ME", e);
        }
    }

    private IAEFluidStack extractFluid(FluidStack type, long amount, Actionable mode) throws GridAccessException {
        // The request carries the given amount rather than the amount of type, and uses this hatch
        // as the machine source.
        IAEFluidStack s = AEFluidStack.create(type);
        s.setStackSize(amount);
        return getProxy().getStorage().getFluidInventory().extractItems(s, mode, new MachineSource(this));
    }

    /**
     * The pattern window: 36 pattern slots in 4 columns; with the multiplier pages, a page of per-slot
     * multipliers and one of batch actions; then the pages of addExtraPatternWindowPages.
     */
    protected ModularPanel createPatternWindow2(PanelSyncManager sm, IPanelHandler panelHandler) {
        // 78 wide fits 4 columns of 18 with a 3-pixel margin on each side; 168 tall fits 9 rows of
        // 18 plus the same margins.
        ModularPanel panel = new ModularPanel("pattern_window").size(78, 168);
        PagedWidget.Controller controller = new PagedWidget.Controller();
        PagedWidget<?> paged = new PagedWidget<>().controller(controller).size(78, 168);
        // The tab column starts at x = 75, on the panel's right edge, so the tabs hang outside it.
        Column tabs = new Column().coverChildren().pos(75, -1);
        tabs.child(new DragTab().background(GuiTextures.TAB_RIGHT.get(-1, false)).size(32, 28)
            .tooltip(t -> t.addLine(IKey.lang("proghatches.pattern_window.drag"))));
        ProghatchesUtil.sortShiftTargetsOfPopup(sm);
        sm.registerSlotGroup("pattern_inv", 4, 50);
        IInventory inv = getPatterns();
        // The handler reads and writes through the patterns view, so an edit made in the window
        // runs patternChanged like any other write.
        ItemStackHandler handler = new ItemStackHandler(new AbstractList<ItemStack>() {

            @Override
            public int size() {
                return inv.func_70302_i_();
            }

            @Override
            public ItemStack get(int k) {
                return inv.func_70301_a(k);
            }

            @Override
            public ItemStack set(int k, ItemStack s) {
                // Returns the previous stack, as the List contract requires of set.
                ItemStack old = inv.func_70301_a(k);
                inv.func_70299_a(k, s);
                return old;
            }
        }) {

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return inv.func_94041_b(slot, stack);
            }
        };
        ParentWidget<?> slots = new ParentWidget<>().coverChildren(), each = new ParentWidget<>().coverChildren(),
            batch = new ParentWidget<>().coverChildren();
        for (int k = 0; k < pattern.length; k++) {
            // slot is a per-iteration copy for the lambdas. Slot k lies in column k % 4 and row k
            // / 4, so k = 5 sits at (21, 21).
            int slot = k, x = k % 4 * 18 + 3, y = k / 4 * 18 + 3;
            slots.child(new PatternSlot().slot(new ModularSlot(handler, k).slotGroup("pattern_inv")).pos(x, y)
                .background(patternSlotBackground(k)));
            // Shows "x" and the multiplier over the slot only when the multiplier is above 1;
            // since the label cannot be hovered, clicks still reach the slot below.
            slots.child(new NonInteractiveText(IKey.dynamic(() -> multiplier[slot] > 1 ? "x" + multiplier[slot] : ""))
                .pos(x, y).size(18, 18));
            // Each field is synced under its own key, may be sent from client to server, and is
            // stored through setPatternMultiplier, so it is clamped to 1 or more.
            IntSyncValue value = new IntSyncValue(() -> multiplier[slot], v -> setPatternMultiplier(slot, v));
            sm.syncValue("pattern_multiplier_" + k, value.allowC2S());
            each.child(new TextFieldWidget().value(value).formatAsInteger(true).numbersInt(1, Integer.MAX_VALUE)
                .pos(x, y).size(18, 18));
        }
        // The batch factor is clamped to at least 1 when set.
        IntSyncValue factor = new IntSyncValue(() -> batchFactor, v -> batchFactor = Math.max(1, v));
        sm.syncValue("pattern_factor", factor.allowC2S());
        // Doubling is done in long and capped, so 1500000000 becomes 2147483647 instead of
        // wrapping negative.
        batch.child(batchButton(sm, "x2", m -> (int) Math.min(Integer.MAX_VALUE, 2L * m)).pos(3, 3));
        batch.child(batchButton(sm, "=1", m -> 1).pos(41, 3));
        // Same with the factor: with factor 3, 1000000000 gives 3000000000, which is capped to
        // Integer.MAX_VALUE.
        batch.child(batchButton(sm, "xN", m -> (int) Math.min(Integer.MAX_VALUE, (long) batchFactor * m)).pos(3, 25));
        batch.child(batchButton(sm, "=N", m -> batchFactor).pos(41, 25));
        batch.child(new TextFieldWidget().value(factor).formatAsInteger(true).numbersInt(1, Integer.MAX_VALUE)
            .tooltip(t -> t.addLine(IKey.lang("proghatches.pattern_window.factor"))).pos(15, 49).size(60, 18));
        batch.child(createRefundButton2(sm).pos(3, 81));
        String[] names = { "patterns", "individual", "batch" };
        ParentWidget<?>[] pages = { slots, each, batch };
        // Without the multiplier pages only the slot page gets a tab; the other two bodies are
        // built but not added.
        int count = showMultiplierPages() ? 3 : 1;
        for (int k = 0; k < count; k++) {
            String name = names[k];
            // Tab k switches the controller to page k; name is copied per iteration for the
            // tooltip lambda.
            tabs.child(new PageButton(k, controller).tab(GuiTextures.TAB_RIGHT, 0)
                .tooltip(t -> t.addLine(IKey.lang("proghatches.pattern_window." + name))));
            paged.addPage(pages[k]);
        }
        // Extra pages start at index count, after the ones added here.
        addExtraPatternWindowPages(sm, paged, tabs, controller, count);
        return panel.child(paged).child(tabs);
    }

    /** A batch action on the multipliers of the occupied slots, run on the server. */
    private ButtonWidget<?> batchButton(PanelSyncManager sm, String label, IntUnaryOperator op) {
        InteractionSyncHandler h = new InteractionSyncHandler().setOnMousePressed(d -> {
            // The change is applied only where the sync manager is not the client.
            if (sm.isClient()) return;
            // Empty slots keep their multiplier; each occupied slot feeds its current value, at
            // least 1, to op and stores the result through setPatternMultiplier.
            for (int k = 0; k < pattern.length; k++) if (pattern[k] != null) {
                setPatternMultiplier(k, op.applyAsInt(Math.max(1, multiplier[k])));
            }
        });
        // The key includes the label, so each button gets its own handler and labels must differ.
        sm.syncValue("pattern_batch_" + label, h);
        return new ButtonWidget<>().syncHandler(h).size(34, 18).background(GTGuiTextures.BUTTON_STANDARD)
            .overlay(IKey.str(label));
    }

    /** Whether the pattern window has the multiplier pages. */
    protected boolean showMultiplierPages() {
        return true;
    }

    protected IDrawable[] patternSlotBackground(int slot) {
        return new IDrawable[] { GTGuiTextures.SLOT_ITEM_STANDARD };
    }

    /** Adds pages (and their tabs) after the window's own, from tab index firstIndex; returns how many. */
    protected int addExtraPatternWindowPages(PanelSyncManager sm, PagedWidget<?> paged, ParentWidget<?> tabs,
        PagedWidget.Controller controller, int firstIndex) {
        return 0;
    }

    /** A button that returns the inputs and buffers to ME. */
    protected ButtonWidget<?> createRefundButton2(PanelSyncManager sm) {
        InteractionSyncHandler h = new InteractionSyncHandler().setOnMousePressed(d -> {
            // The refund runs only where the sync manager is not the client.
            if (sm.isClient()) return;
            try {
                // Any exception, an unreachable grid included, is caught and logged, so the press
                // never throws.
                refundAll();
            } catch (Exception e) {
                MyMod.LOG.warn("refund failed", e);
            }
        });
        sm.syncValue("pattern_refund", h);
        return new ButtonWidget<>().syncHandler(h).size(18, 18).background(GTGuiTextures.BUTTON_STANDARD)
            .overlay(GTGuiTextures.PICTURE_ARROW_WHITE_DOWN)
            .tooltip(t -> t.addLine(IKey.lang("proghatches.pattern_window.refund")));
    }

    // ─── refund, NBT ───────────────────────────────────────────────

    /** Returns the inputs and the buffers' contents to ME; what ME does not take stays. */
    void refundAll() throws Exception {
        // Storage and energy are looked up first, so an unreachable grid throws before anything is
        // moved.
        IStorageGrid sg = getProxy().getStorage();
        IEnergyGrid energy = getProxy().getEnergy();
        MachineSource src = new MachineSource(this);
        // refund is given a callback that inserts one stack and returns the amount ME accepted: a
        // stack of 100 with 30 left over reports 70, and a null leftover means all of it was
        // taken.
        refund(s -> {
            // Items go to the item inventory and fluids to the fluid inventory, with the insert
            // drawing on the energy grid through Platform.poweredInsert.
            IAEStack<?> left = Platform.poweredInsert(energy, s.isItem() ? sg.getItemInventory() : sg.getFluidInventory(),
                s, src);
            return s.getStackSize() - (left == null ? 0 : left.getStackSize());
        });
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        // Each pattern stack is written into a new compound by func_77955_b, and
        // LongStacks.writeSlots writes the slots.
        tag.func_74782_a("patterns",
            LongStacks.writeSlots(Arrays.asList(pattern), p -> p.func_77955_b(new NBTTagCompound())));
        // A clone is stored, so later multiplier edits cannot change the saved array.
        tag.func_74783_a("multiplier", multiplier.clone());
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        // Reads into the pattern array itself, through the fixed-size list view from
        // Arrays.asList.
        LongStacks.readSlots(tag.func_150295_c("patterns", 10), Arrays.asList(pattern), ItemStack::func_77949_a);
        int[] m = tag.func_74759_k("multiplier");
        // Reads only as many entries as both arrays share; a shorter saved array leaves the
        // remaining multipliers as they were. Every value read is clamped to 1 or more.
        for (int k = 0; k < Math.min(m.length, multiplier.length); k++) multiplier[k] = Math.max(1, m[k]);
        // The slots were replaced without going through patternChanged, so the caches are cleared
        // and a sync is scheduled here.
        Arrays.fill(patternItemCache, null);
        Arrays.fill(patternDetailCache, null);
        needPatternSync = true;
    }

    /** A pattern scaled by a multiplier: its stacks times the multiplier, keyed by its own pattern stack. */
    public static class MultipliedPattern implements ICraftingPatternDetails {

        final ICraftingPatternDetails base;
        /**
         * details() compares this with the slot's current multiplier to decide whether its cached
         * entry is stale.
         */
        final int multiplier;

        public MultipliedPattern(ICraftingPatternDetails base, int multiplier) {
            this.base = base;
            this.multiplier = multiplier;
        }

        /** The base pattern stack, tagged with the multiplier. */
        @Override
        public ItemStack getPattern() {
            // phMultiplier is set on the stack that base.getPattern().func_77946_l() returns, with
            // a new compound made when that stack has none; the tag makes the scaled pattern's
            // stack differ from the unscaled one's.
            ItemStack p = base.getPattern().func_77946_l();
            NBTTagCompound tag = p.func_77942_o() ? p.func_77978_p() : new NBTTagCompound();
            tag.func_74768_a("phMultiplier", multiplier);
            p.func_77982_d(tag);
            return p;
        }

        @Override
        public boolean isCraftable() {
            return base.isCraftable();
        }

        @Override
        public boolean canSubstitute() {
            return base.canSubstitute();
        }

        @Override
        public IAEStack<?>[] getAEInputs() {
            // Every stack array, inputs and outputs alike, goes through times, so the ratios
            // between them stay as in the base.
            return times(base.getAEInputs());
        }

        @Override
        public IAEStack<?>[] getCondensedAEInputs() {
            return times(base.getCondensedAEInputs());
        }

        @Override
        public IAEStack<?>[] getCondensedAEOutputs() {
            return times(base.getCondensedAEOutputs());
        }

        @Override
        public IAEItemStack[] getOutputs() {
            return times(base.getOutputs());
        }

        private <T extends IAEStack<?>> T[] times(T[] a) {
            // The array is cloned and each non-null entry replaced by a copy, so the base
            // pattern's arrays are not written; each new amount is ChanceData.satMul of the old
            // amount and the multiplier.
            T[] r = a.clone();
            for (int k = 0; k < r.length; k++) if (r[k] != null) {
                IAEStack<?> c = r[k].copy();
                c.setStackSize(ChanceData.satMul(c.getStackSize(), multiplier));
                r[k] = (T) c;
            }
            return r;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only with the same multiplier and equal bases; hashCode combines the same two
            // fields, so the two stay consistent.
            return o instanceof MultipliedPattern m && m.multiplier == multiplier && m.base.equals(base);
        }

        @Override
        public int hashCode() {
            return base.hashCode() * 31 + multiplier;
        }
    }
}
