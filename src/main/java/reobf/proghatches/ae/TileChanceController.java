/*
 * Catches expected surplus outputs of chance-based recipes as they enter an AE2 network and uses
 * them, with stocked or crafted goods, to settle and refill BufferedDualInputHatch buffers that
 * owe outputs. expectSurplus records what may be captured in pending. The two Intercept cell
 * handlers move matching inserts from pending into deposits. tryRefill, called per buffer,
 * releases deposits back into storage against the buffer's debt and then moves whole runs of
 * refill goods into the buffer from held goods, storage or new crafting orders, according to
 * RefillMode. Crafting results arrive through injectCraftedItems into held, and the 20-tick loop
 * returns held surplus to storage and cancels orders that are no longer needed.
 */
package reobf.proghatches.ae;

import appeng.api.config.AccessRestriction;
import appeng.api.config.CraftingAllow;
import appeng.api.networking.GridFlags;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.storage.ICellContainer;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEStack;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.tile.TileEvent;
import appeng.tile.events.TileEventType;
import appeng.tile.grid.AENetworkTile;

import com.cleanroommc.modularui.api.IGuiHolder;
import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.drawable.GuiDraw;
import com.cleanroommc.modularui.drawable.GuiTextures;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.GenericSyncValue;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.TextWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;
import reobf.proghatches.gt.metatileentity.chance.ChanceData;
import reobf.proghatches.gt.metatileentity.chance.ChanceView;

/**
 * Three stack lists carry the state: pending is what the intercepts may still capture, deposits is
 * what they captured, and held is what crafting jobs delivered. Every change to them is followed
 * by func_70296_d. Per-type statistics and the order list sit beside these lists, and all of them
 * are written to NBT.
 */
public class TileChanceController extends AENetworkTile
        implements IGuiHolder<PosGuiData>, ICellContainer, ICraftingRequester {

    /**
     * Reported both by the cell container and by each Intercept: one below the largest int value.
     */
    private static final int PRIORITY = Integer.MAX_VALUE - 1;
    /**
     * An order whose crafting calculation yields no submitted link stays active this long, for
     * example from time 1000 until 1100, and then lapses.
     */
    private static final int RETRY_TICKS = 100;

    /**
     * Only read from and written to NBT under "phGuideChanceView"; the accessor below returns a
     * func_74737_b result of it, or an empty compound when it is absent.
     */
    private NBTTagCompound guideSnapshot;

    public NBTTagCompound guideSnapshot() {
        return guideSnapshot == null ? new NBTTagCompound() : (NBTTagCompound) guideSnapshot.func_74737_b();
    }

    /**
     * Ordinals are stored in NBT and synced to the GUI, so the order of the constants is part of
     * saved state; ordinals 2 and 3 are the two crafting modes.
     */
    public enum RefillMode {
        NONE,
        STOCK,
        CRAFT,
        STOCK_THEN_CRAFT;

        public boolean stock() {
            return this == STOCK || this == STOCK_THEN_CRAFT;
        }

        public boolean craft() {
            return this == CRAFT || this == STOCK_THEN_CRAFT;
        }
    }

    /**
     * STOCK is the default, which is why dropTag writes phMode only for other modes.
     */
    private RefillMode mode = RefillMode.STOCK;
    /**
     * Ordinal picked in the GUI but not yet applied; it travels client to server and is reset to
     * the applied mode by setMode, by NBT reads and when a GUI opens.
     */
    private int pendingMode;

    /**
     * Captured stacks that are owed to buffers; tryRefill releases them against debts and
     * returnDeposits releases them all.
     */
    private final List<IAEStack<?>> deposits = new ArrayList<>();
    /**
     * Amounts the intercepts may still capture: grown by expectSurplus, reduced by capture,
     * cleared by returnDeposits.
     */
    private final List<IAEStack<?>> pending = new ArrayList<>();
    /**
     * Goods delivered by this tile's crafting jobs, consumed by refill and trimmed to the buffers'
     * needs by the tick loop.
     */
    private final List<IAEStack<?>> held = new ArrayList<>();
    /**
     * Crafting orders in flight; inactive ones are pruned by tickOrders and by the tick loop.
     */
    private final List<Order> orders = new ArrayList<>();
    private final List<Stat> stats = new ArrayList<>();
    /**
     * Used as the source of every insertion, extraction and crafting request this tile makes.
     */
    private final appeng.api.networking.security.BaseActionSource source = new appeng.api.networking.security.MachineSource(
            this);

    /**
     * Exposed through getCellArray, one handler for item stacks and one for fluid stacks.
     */
    private final Intercept items = new Intercept(
            appeng.util.item.AEItemStackType.ITEM_STACK_TYPE);
    private final Intercept fluids = new Intercept(
            appeng.util.item.AEFluidStackType.FLUID_STACK_TYPE);

    /**
     * True only during insert, so wanted returns 0 and the intercepts refuse goods this tile is
     * handing back; without it released deposits that match pending would be captured again at
     * once.
     */
    private boolean releasing;
    /**
     * Last active state seen by updateActive, so a cell update event is posted only on a change.
     */
    private boolean wasActive;
    /**
     * Time value of the last tickOrders pass, so tryRefill for many buffers and the tick loop run
     * it at most once per time value.
     */
    private long ordersTicked = -1;

    /**
     * Panel size; layout derives from it, for example the Apply button at x = 248 - 94 = 154 and
     * the bottom buttons at y = 214 - 22 = 192.
     */
    private static final int W = 248, H = 214;

    /**
     * Running totals for one output type, found by stat(); the type is kept as a size-1 stack so
     * only its identity matters.
     */
    private static final class Stat {

        final IAEStack<?> type;
        double planned;
        double recipeExpected;
        double refillCopies;
        double refillItems;
        long produced;

        Stat(IAEStack<?> type) {
            this.type = type.copy();
            this.type.setStackSize(1);
        }
    }

    /**
     * One crafting request for a single type; its future holds the pending calculation, link the
     * submitted job, and retryAt keeps it counted for a while after a calculation fails.
     */
    private static final class Order {

        final IAEStack<?> type;
        long amount;
        /** amount the crafting job has already delivered */
        long delivered;
        Future<ICraftingJob> future;
        ICraftingLink link;
        long retryAt;

        Order(IAEStack<?> type, long amount) {
            this.type = type.copy();
            this.type.setStackSize(1);
            this.amount = amount;
        }

        /**
         * An order with neither future nor link stays active only until retryAt; cancel sets
         * retryAt to 0, so a cancelled order is inactive at once.
         */
        boolean active(long now) {
            return link != null || future != null || now < retryAt;
        }

        /**
         * Clamped at zero, so overdelivery such as amount 64 with 70 delivered counts as nothing
         * still coming.
         */
        long onTheWay() {
            return Math.max(0, amount - delivered);
        }

        /**
         * Stops both the calculation and the running job, then clears every field that active()
         * checks.
         */
        void cancel() {
            if (future != null) future.cancel(true);
            if (link != null) link.cancel();
            future = null;
            link = null;
            retryAt = 0;
        }
    }

    /**
     * The tile only works on a grid node that has a channel.
     */
    public TileChanceController() {
        this.getProxy().setFlags(new GridFlags[] { GridFlags.REQUIRE_CHANNEL });
    }

    /**
     * Returns the live list, not a copy, so callers change this tile's state directly; the same
     * holds for pending() and held().
     */
    public java.util.List<appeng.api.storage.data.IAEStack<?>> deposits() {
        return this.deposits;
    }

    public java.util.List<appeng.api.storage.data.IAEStack<?>> pending() {
        return this.pending;
    }

    public java.util.List<appeng.api.storage.data.IAEStack<?>> held() {
        return this.held;
    }

    public RefillMode mode() {
        return this.mode;
    }

    /**
     * Resetting pendingMode as well makes the GUI selection match the applied mode, which disables
     * the Apply button again.
     */
    public void setMode(RefillMode mode) {
        this.mode = mode;
        this.pendingMode = mode.ordinal();
        this.func_70296_d();
    }

    /**
     * An empty list returns before func_70296_d; otherwise each stack is merged into pending
     * through ChanceData.add.
     */
    public void expectSurplus(java.util.List<appeng.api.storage.data.IAEStack<?>> surplus) {
        if (surplus.isEmpty()) {
            return;
        }
        for (appeng.api.storage.data.IAEStack<?> s : surplus) ChanceData.add(this.pending, s);
        this.func_70296_d();
    }

    /**
     * Books {@code runs} runs of {@code c}: the promised amount, what the recipe
     * itself expects under {@code chanceMult}, and what was actually produced.
     */
    public void recordRuns(ChanceData c, int runs, java.util.List<appeng.api.storage.data.IAEStack<?>> produced,
            gregtech.api.util.GTRecipe recipe, double chanceMult) {
        // For each output j of the buffer: planned grows by what c promises for the runs,
        // recipeExpected by the per-run recipe figure times runs (0.75 per run over 4 runs adds
        // 3.0), and produced by the amount of that type in produced.
        for (int j = 0; j < c.outputs.size(); j++) {
            Stat s = stat(c.outputs.get(j));
            s.planned += c.promised(j, runs);
            s.recipeExpected += recipeExpectation(recipe, chanceMult, c.outputs.get(j)) * runs;
            s.produced = ChanceData.sat(s.produced, ChanceData.amountOf(produced, c.outputs.get(j)));
        }
        this.func_70296_d();
    }

    /**
     * Expected amount of the type per run as the recipe states it, with output
     * chances scaled by {@code chanceMult}.
     */
    private static double recipeExpectation(gregtech.api.util.GTRecipe recipe, double chanceMult,
            appeng.api.storage.data.IAEStack<?> type) {
        // Without a recipe the type adds nothing to recipeExpected.
        if (recipe == null) {
            return 0;
        }
        double sum = 0;
        if (recipe.mOutputs != null) {
            for (int i = 0; i < recipe.mOutputs.length; i++) {
                ItemStack s = recipe.mOutputs[i];
                if (s == null || !ChanceData.same(type, ChanceData.of(s))) {
                    continue;
                }
                // Chances are in 1/10000 units and are truncated after scaling: chance 2500 times
                // 1.5 gives 3750, so a stack of 2 adds 2 * 3750 / 10000.0 = 0.75, while 3333 times
                // 1.5 = 4999.5 becomes 4999.
                int rolled = (int) (recipe.getOutputChance(i) * chanceMult);
                sum += s.field_77994_a * rolled / 10000.0;
            }
        }
        if (recipe.mFluidOutputs != null) {
            for (int i = 0; i < recipe.mFluidOutputs.length; i++) {
                FluidStack f = recipe.mFluidOutputs[i];
                if (f == null || !ChanceData.same(type, ChanceData.of(f))) {
                    continue;
                }
                // Same formula for fluids, for example amount 1000 at chance 5000 with multiplier
                // 1 adds 500.0.
                sum += f.amount * (int) (recipe.getFluidOutputChance(i) * chanceMult) / 10000.0;
            }
        }
        return sum;
    }

    /**
     * Called only after a refill has succeeded, so these two totals count goods actually moved
     * into buffers.
     */
    private void recordRefill(ChanceData c, long runs) {
        for (int j = 0; j < c.outputs.size(); j++) {
            Stat s = stat(c.outputs.get(j));
            s.refillCopies += c.copies(runs);
            s.refillItems += c.promised(j, runs);
        }
    }

    /**
     * Linear search by ChanceData.same; on a miss a new Stat is appended, so the result is never
     * null and each type has at most one Stat.
     */
    private Stat stat(IAEStack<?> type) {
        for (Stat s : this.stats) {
            if (ChanceData.same(s.type, type)) {
                return s;
            }
        }
        Stat s = new Stat(type);
        this.stats.add(s);
        return s;
    }

    /**
     * The intercepts decide from this value alone: 0 while releasing, otherwise what pending still
     * lists for the type.
     */
    private long wanted(IAEStack<?> s) {
        return this.releasing ? 0 : ChanceData.amountOf(this.pending, s);
    }

    /**
     * Called only for MODULATE injections with n no larger than wanted, so n leaves pending and
     * lands in deposits.
     */
    private void capture(appeng.api.storage.data.IAEStack<?> s, long n) {
        take(this.pending, s, n);
        appeng.api.storage.data.IAEStack<?> d = s.copy();
        d.setStackSize(n);
        ChanceData.add(this.deposits, d);
        this.func_70296_d();
    }

    /**
     * A missing type is a no-op; 10 minus 4 leaves 6, while taking 10 or more removes the entry,
     * so no amount goes to zero or below.
     */
    private static void take(java.util.List<appeng.api.storage.data.IAEStack<?>> list, IAEStack<?> type, long n) {
        int i = ChanceData.indexOf(list, type);
        if (i < 0) {
            return;
        }
        long rest = list.get(i).getStackSize() - n;
        if (rest > 0) {
            list.get(i).setStackSize(rest);
        } else {
            list.remove(i);
        }
    }

    /**
     * Chooses the item monitor when isItem is true, otherwise the fluid monitor.
     */
    private static appeng.api.storage.IMEMonitor inv(appeng.api.networking.storage.IStorageGrid sg,
            appeng.api.storage.data.IAEStack<?> s) {
        return s.isItem() ? sg.getItemInventory() : sg.getFluidInventory();
    }

    /** inserts into the grid while the intercept refuses to capture anything */
    private long insert(appeng.api.networking.energy.IEnergyGrid eg, appeng.api.networking.storage.IStorageGrid sg,
            appeng.api.storage.data.IAEStack<?> type, long n) {
        // Returns what storage accepted: n minus the leftover, for example 64 offered with 10 left
        // over gives 54. The finally block clears releasing even if the insertion throws.
        appeng.api.storage.data.IAEStack s = type.copy();
        s.setStackSize(n);
        this.releasing = true;
        appeng.api.storage.data.IAEStack rest;
        try {
            rest = appeng.util.Platform.poweredInsert(eg, inv(sg, type), s, this.source);
        } finally {
            this.releasing = false;
        }
        return n - (rest == null ? 0 : rest.getStackSize());
    }

    private long release(appeng.api.networking.energy.IEnergyGrid eg, appeng.api.networking.storage.IStorageGrid sg,
            appeng.api.storage.data.IAEStack<?> type, long n) {
        // Only the accepted part leaves deposits; whatever storage rejects stays deposited for a
        // later call.
        long moved = insert(eg, sg, type, n);
        if (moved > 0) {
            take(this.deposits, type, moved);
            this.func_70296_d();
        }
        return moved;
    }

    /**
     * Pays deposits out against the buffer's debt and refills it from held
     * goods, storage or crafting, depending on the mode.
     */
    public void tryRefill(BufferedDualInputHatch hatch, BufferedDualInputHatch.DualInvBuffer b) {
        ChanceData c = b.chance;
        // Buffers with no chance data, or not marked pending, need nothing.
        if (c == null || !c.pending) {
            return;
        }

        appeng.api.networking.storage.IStorageGrid sg;
        appeng.api.networking.energy.IEnergyGrid eg;
        appeng.api.networking.crafting.ICraftingGrid cg;
        try {
            sg = this.getProxy().getStorage();
            eg = this.getProxy().getEnergy();
            cg = this.getProxy().getCrafting();
        } catch (appeng.me.GridAccessException e) {
            return;
        }

        // Runs first so finished calculations are submitted and onTheWay counts are current before
        // the decisions below.
        tickOrders(cg);

        // pay the debt out of the deposits
        for (int j = 0; j < c.debt.length; j++) {
            // Per output, at most min(debt, deposit) is released: a debt of 5 with 3 deposited
            // releases 3 and, if storage takes all, leaves a debt of 2.
            if (c.debt[j] <= 0) {
                continue;
            }
            appeng.api.storage.data.IAEStack<?> out = c.outputs.get(j);
            long have = ChanceData.amountOf(this.deposits, out);
            if (have <= 0) {
                continue;
            }
            long moved = release(eg, sg, out, Math.min(c.debt[j], have));
            if (moved > 0) {
                c.debt[j] -= moved;
                c.idle = 0;
            }
        }

        // With the debt settled the buffer stops being pending, and its refill and idle counters
        // start over.
        if (!c.owed()) {
            c.pending = false;
            c.refilledRuns = 0;
            c.idle = 0;
            hatch.func_70296_d();
            return;
        }

        // NONE keeps the debt and the pending flag, so only deposit releases keep happening on
        // later calls.
        if (this.mode == RefillMode.NONE) {
            return;
        }

        java.util.List<appeng.api.storage.data.IAEStack<?>> perRun = c.refillAmounts(1);
        // When one run needs no goods there is nothing to refill, so the debt is dropped outright.
        if (perRun.isEmpty()) {
            c.pending = false;
            c.clearDebt();
            hatch.func_70296_d();
            return;
        }

        // how many runs the buffer has room for
        long want = c.runsToAdd(b.chanceContents());
        for (appeng.api.storage.data.IAEStack<?> u : perRun) {
            // The run count is capped for each per-run stack by the buffer's room for it: room 100
            // with 16 per run allows 6 runs.
            want = Math.min(want, b.chanceRoom(u) / u.getStackSize());
        }
        // No room means no refill and no crafting order on this call.
        if (want <= 0) {
            return;
        }
        long runs = want;

        // only whole runs that held goods (and storage, when stocking) cover
        for (appeng.api.storage.data.IAEStack<?> u : perRun) {
            // In stock modes storage is only simulated here, for the full amount of all runs; have
            // is held plus that result, and runs shrink to whole multiples, for example 10 held
            // plus 30 in storage at 16 per run gives 2 runs.
            long have = ChanceData.amountOf(this.held, u);
            if (this.mode.stock()) {
                appeng.api.storage.data.IAEStack req = u.copy();
                req.setStackSize(ChanceData.satMul(u.getStackSize(), runs));
                appeng.api.storage.data.IAEStack sim = appeng.util.Platform.poweredExtraction(eg, inv(sg, u), req,
                        this.source, appeng.api.config.Actionable.SIMULATE);
                have = ChanceData.sat(have, sim == null ? 0 : sim.getStackSize());
            }
            runs = Math.min(runs, have / u.getStackSize());
        }

        // Only a successful refill lowers want; if refill rolls back, crafting may be ordered for
        // the full count.
        if (runs > 0 && this.refill(hatch, b, c, eg, sg, c.refillAmounts(runs), runs)) {
            want -= runs;
        }

        // craft what is still missing
        if (want > 0 && this.mode.craft()) {
            // Crafting covers the runs still missing, but order starts at most one job per call.
            order(perRun, want, cg);
        }
    }

    /**
     * Moves one whole refill into the buffer, or puts everything back if any
     * part of it cannot be delivered.
     */
    private boolean refill(BufferedDualInputHatch hatch, BufferedDualInputHatch.DualInvBuffer b, ChanceData c,
            appeng.api.networking.energy.IEnergyGrid eg, appeng.api.networking.storage.IStorageGrid sg,
            java.util.List<appeng.api.storage.data.IAEStack<?>> want, long runs) {
        // got gathers everything taken for the single chanceAdd call, while fromHeld and
        // fromStorage record sources so a failure can put each part back where it came from.
        java.util.List<appeng.api.storage.data.IAEStack<?>> fromHeld = new java.util.ArrayList<>();
        java.util.List<appeng.api.storage.data.IAEStack<?>> fromStorage = new java.util.ArrayList<>();
        java.util.List<appeng.api.storage.data.IAEStack<?>> got = new java.util.ArrayList<>();
        boolean ok = true;
        // Held goods are used first and storage only supplies the rest of each stack.
        for (appeng.api.storage.data.IAEStack<?> w : want) {
            long n = w.getStackSize();
            long h = Math.min(n, ChanceData.amountOf(this.held, w));
            if (h > 0) {
                appeng.api.storage.data.IAEStack<?> s = w.copy();
                s.setStackSize(h);
                take(this.held, w, h);
                fromHeld.add(s);
                ChanceData.add(got, s);
            }
            if (n <= h) {
                continue;
            }
            appeng.api.storage.data.IAEStack req = w.copy();
            req.setStackSize(n - h);
            // A real extraction, unlike the simulated one in tryRefill, so storage can hand back
            // less than the simulation promised.
            appeng.api.storage.data.IAEStack g = appeng.util.Platform.poweredExtraction(eg, inv(sg, w), req,
                    this.source);
            if (g != null && g.getStackSize() > 0) {
                fromStorage.add(g);
                ChanceData.add(got, g);
            }
            // Any short stack aborts the whole refill; the part already taken is in fromStorage
            // and is returned below.
            if (g == null || g.getStackSize() < n - h) {
                ok = false;
                break;
            }
        }
        if (ok) {
            // The buffer itself may still refuse the goods, which also triggers the rollback.
            ok = b.chanceAdd(got);
        }
        if (!ok) {
            for (appeng.api.storage.data.IAEStack<?> s : fromHeld) ChanceData.add(this.held, s);
            // Storage goods go back through insert, so releasing blocks the intercepts from
            // capturing them.
            for (appeng.api.storage.data.IAEStack<?> s : fromStorage) insert(eg, sg, s, s.getStackSize());
            this.func_70296_d();
            return false;
        }
        // Success clears pending even if a debt remains, and adds runs to refilledRuns, idle and
        // the refill statistics.
        c.pending = false;
        c.refilledRuns = ChanceData.sat(c.refilledRuns, runs);
        c.idle = ChanceData.sat(c.idle, runs);
        recordRefill(c, runs);
        hatch.func_70296_d();
        this.func_70296_d();
        return true;
    }

    private void tickOrders(appeng.api.networking.crafting.ICraftingGrid cg) {
        long now = this.field_145850_b.func_82737_E();
        // Repeated calls at the same time value do nothing.
        if (now == this.ordersTicked) return;
        this.ordersTicked = now;
        java.util.Iterator<Order> it = this.orders.iterator();
        while (it.hasNext()) {
            Order o = it.next();
            // A finished or cancelled job no longer holds the order open.
            if (o.link != null && (o.link.isDone() || o.link.isCanceled())) o.link = null;
            // When a calculation completes, its result is taken once; any exception from get
            // leaves job null.
            if (o.future != null && o.future.isDone()) {
                Future<ICraftingJob> f = o.future;
                o.future = null;
                appeng.api.networking.crafting.ICraftingJob job = null;
                try {
                    job = f.get();
                } catch (Exception ignored) {}
                // a failed calculation comes back null - retried later all the same
                if (job != null && !job.isSimulation()) {
                    o.link = cg.submitJob(job, this, null, false, this.source);
                }
                // Without a submitted link the order stays active for RETRY_TICKS, and order keeps
                // counting its amount as on the way, so no duplicate is placed during the wait.
                if (o.link == null) o.retryAt = now + RETRY_TICKS;
                this.func_70296_d();
            }
            // Orders with no link, no future and an expired retryAt are dropped here.
            if (!o.active(now)) it.remove();
        }
    }

    /**
     * Sums amount minus delivered over active orders of this type; this includes orders waiting
     * out a retry.
     */
    private long onTheWay(appeng.api.storage.data.IAEStack<?> type) {
        long now = this.field_145850_b.func_82737_E();
        long sum = 0;
        for (Order o : this.orders) {
            if (o.active(now) && ChanceData.same(o.type, type)) {
                sum = ChanceData.sat(sum, o.onTheWay());
            }
        }
        return sum;
    }

    /**
     * Any idle CPU counts, except a CPU cluster that is inactive or allowed only for player
     * requests.
     */
    private static boolean freeCpu(appeng.api.networking.crafting.ICraftingGrid cg) {
        for (appeng.api.networking.crafting.ICraftingCPU cpu : cg.getCpus()) {
            if (!cpu.isBusy()) {
                // a cluster only counts if it is active and not reserved for players
                if (cpu instanceof CraftingCPUCluster) {
                    CraftingCPUCluster cl = (CraftingCPUCluster) cpu;
                    if (cl.isActive() && cl.getCraftingAllowMode() != CraftingAllow.ONLY_PLAYER) return true;
                } else return true;
            }
        }
        return false;
    }

    /**
     * Picks the first per-run stack still short after held goods and orders in flight, and starts
     * an asynchronous crafting calculation for exactly that shortfall.
     */
    private void order(java.util.List<appeng.api.storage.data.IAEStack<?>> perRun, long runs,
            appeng.api.networking.crafting.ICraftingGrid cg) {
        // at most one new order per call
        for (appeng.api.storage.data.IAEStack<?> u : perRun) {
            // Need is total for the runs minus held minus on the way, for example 16 * 3 - 10 - 20
            // = 18.
            long need = ChanceData.satMul(u.getStackSize(), runs) - ChanceData.amountOf(this.held, u)
                    - onTheWay(u);
            if (need <= 0) {
                continue;
            }
            // Types the grid can emit, and types without an entry in getCraftingMultiPatterns, are
            // never ordered.
            if (cg.canEmitFor(u) || !cg.getCraftingMultiPatterns().containsKey(u)) {
                continue;
            }
            // wait until a CPU is free
            if (!freeCpu(cg)) {
                // Returning here instead of continuing means no later type is tried on this call.
                return;
            }
            Order o = new Order(u, need);
            appeng.api.storage.data.IAEStack<?> req = u.copy();
            req.setStackSize(need);
            try {
                // The future is picked up by tickOrders, which submits the job once it is
                // calculated.
                o.future = cg.beginCraftingJob(this.field_145850_b, this.getProxy().getGrid(), this.source, req, null);
            } catch (appeng.me.GridAccessException e) {
                return;
            }
            this.orders.add(o);
            this.func_70296_d();
            return;
        }
    }

    @Override
    public com.google.common.collect.ImmutableSet<appeng.api.networking.crafting.ICraftingLink> getRequestedJobs() {
        java.util.List<appeng.api.networking.crafting.ICraftingLink> l = new java.util.ArrayList<>();
        for (Order o : this.orders) {
            if (o.link != null) l.add(o.link);
        }
        return com.google.common.collect.ImmutableSet.copyOf(l);
    }

    @Override
    public appeng.api.storage.data.IAEStack<?> injectCraftedItems(appeng.api.networking.crafting.ICraftingLink link,
            appeng.api.storage.data.IAEStack<?> stack, appeng.api.config.Actionable mode) {
        // Returning null for every non-null stack, in either mode, accepts the whole stack.
        if (stack == null) {
            return null;
        }
        appeng.api.storage.data.IAEStack<?> s = stack;
        // fluid drops are held as fluids
        if (s instanceof appeng.api.storage.data.IAEItemStack) {
            appeng.api.storage.data.IAEItemStack i = (appeng.api.storage.data.IAEItemStack) s;
            if (com.glodblock.github.common.item.ItemFluidDrop.isFluidStack(i)) {
                s = com.glodblock.github.common.item.ItemFluidDrop.getAeFluidStack(i);
            }
        }
        // Only MODULATE changes state: the goods join held, and the order holding this exact link
        // object is credited with the amount.
        if (mode == appeng.api.config.Actionable.MODULATE) {
            ChanceData.add(this.held, s);
            for (Order o : this.orders) {
                if (o.link == link) {
                    o.delivered = ChanceData.sat(o.delivered, s.getStackSize());
                }
            }
            this.func_70296_d();
        }
        return null;
    }

    /**
     * Matches by crafting ID rather than by reference, so a link object distinct from the stored
     * one still counts.
     */
    public boolean owns(appeng.api.networking.crafting.ICraftingLink link) {
        if (link == null) {
            return false;
        }
        for (Order o : this.orders) {
            if (o.link != null && o.link.getCraftingID().equals(link.getCraftingID())) {
                return true;
            }
        }
        return false;
    }

    @TileEvent(TileEventType.TICK)
    public void tick_ChanceController() {
        // Runs only when field_72995_K is false, on time values divisible by 20, with something
        // held or ordered, and while the node is active.
        if (this.field_145850_b.field_72995_K || this.field_145850_b.func_82737_E() % 20 != 0
                || (this.held.isEmpty() && this.orders.isEmpty()) || !this.getProxy().isActive()) {
            return;
        }

        appeng.api.networking.storage.IStorageGrid sg;
        appeng.api.networking.energy.IEnergyGrid eg;
        // what the owing buffers still lack; held goods up to that amount stay here
        java.util.List<appeng.api.storage.data.IAEStack<?>> need = new java.util.ArrayList<>();
        try {
            sg = this.getProxy().getStorage();
            eg = this.getProxy().getEnergy();
            tickOrders(this.getProxy().getCrafting());
            // In NONE mode need stays empty, so every held type counts as surplus: its orders are
            // cancelled and its goods returned.
            if (this.mode != RefillMode.NONE) {
                for (appeng.api.networking.IGridNode n : this.getProxy().getGrid().getNodes()) {
                    Object machine = n.getMachine();
                    if (!(machine instanceof BufferedDualInputHatch)) {
                        continue;
                    }
                    BufferedDualInputHatch h = (BufferedDualInputHatch) machine;
                    for (BufferedDualInputHatch.DualInvBuffer b : h.buffers) {
                        ChanceData c = b.chance;
                        if (c != null && c.owed()) {
                            // Each owing buffer on the grid adds the goods for the runs it is
                            // short.
                            for (appeng.api.storage.data.IAEStack<?> u : c.refillAmounts(c.runsShort(b.chanceContents()))) {
                                ChanceData.add(need, u);
                            }
                        }
                    }
                }
            }
        } catch (appeng.me.GridAccessException ignored) {
            return;
        }

        long now = this.field_145850_b.func_82737_E();
        // Held types plus types of active orders, each listed once through index.
        java.util.List<appeng.api.storage.data.IAEStack<?>> types = new java.util.ArrayList<>();
        for (appeng.api.storage.data.IAEStack<?> s : this.held) {
            index(types, s);
        }
        for (Order o : this.orders) {
            if (o.active(now)) index(types, o.type);
        }
        boolean changed = false;
        for (appeng.api.storage.data.IAEStack<?> t : types) {
            // only the surplus over what waiting buffers are short goes back
            // into storage
            long gap = ChanceData.amountOf(need, t) - ChanceData.amountOf(this.held, t);
            if (gap > 0) {
                continue;
            }
            for (Order o : this.orders) {
                if (o.active(now) && ChanceData.same(o.type, t)) {
                    o.cancel(); // order no longer needed -> stop crafting
                    changed = true;
                }
            }
            if (gap < 0) {
                // Only what storage accepts leaves held; the rest is tried again on a later pass.
                long moved = insert(eg, sg, t, -gap);
                if (moved > 0) {
                    take(this.held, t, moved);
                    changed = true;
                }
            }
        }
        // Drops cancelled orders, whose retryAt was zeroed, together with any that lapsed.
        this.orders.removeIf(o -> !o.active(now));
        if (changed) this.func_70296_d();
    }

    @Override
    public void jobStateChange(appeng.api.networking.crafting.ICraftingLink link) {
        for (Order o : this.orders) {
            if (o.link == link) {
                o.link = null;
            }
        }
        this.func_70296_d();
    }

    /** hands deposits and held goods back to storage and drops all expectations and orders */
    public void returnDeposits() {
        appeng.api.networking.storage.IStorageGrid sg;
        appeng.api.networking.energy.IEnergyGrid eg;
        try {
            sg = this.getProxy().getStorage();
            eg = this.getProxy().getEnergy();
        } catch (appeng.me.GridAccessException e) {
            return;
        }
        // Loops over copies because release and take shrink the lists during iteration.
        for (IAEStack<?> d : new java.util.ArrayList<>(this.deposits)) {
            release(eg, sg, d, d.getStackSize());
        }
        for (appeng.api.storage.data.IAEStack<?> h : new java.util.ArrayList<>(this.held)) {
            // Held goods shrink only by what storage accepts; anything refused stays held.
            take(this.held, h, insert(eg, sg, h, h.getStackSize()));
        }
        // With pending empty the intercepts capture nothing more until expectSurplus adds again.
        this.pending.clear();
        for (Order o : this.orders) o.cancel();
        this.orders.clear();
        this.func_70296_d();
    }

    /**
     * Only the statistics are cleared; deposits, held goods and orders are untouched.
     */
    public void resetStats() {
        this.stats.clear();
        this.func_70296_d();
    }

    /**
     * Write-only cell handler that accepts a stack only while pending lists it, and always appears
     * empty to readers.
     */
    private final class Intercept implements IMEInventoryHandler<appeng.api.storage.data.IAEStack> {

        private final appeng.api.storage.data.IAEStackType<?> type;

        Intercept(appeng.api.storage.data.IAEStackType<?> type) {
            this.type = type;
        }

        @Override
        public AccessRestriction getAccess() {
            // Write-only access, so storage only inserts into this handler and never extracts from
            // it.
            return AccessRestriction.WRITE;
        }

        @Override
        public boolean isPrioritized(appeng.api.storage.data.IAEStack input) {
            // Prioritized and acceptable under the same test, so only pending types are ever
            // routed here.
            return wanted(input) > 0;
        }

        @Override
        public boolean canAccept(appeng.api.storage.data.IAEStack input) {
            return wanted(input) > 0;
        }

        @Override
        public int getPriority() {
            return PRIORITY;
        }

        @Override
        public int getSlot() {
            return 0;
        }

        @Override
        public boolean validForPass(int i) {
            // Takes part only in pass 1.
            return i == 1;
        }

        @Override
        public appeng.api.storage.data.IAEStack injectItems(appeng.api.storage.data.IAEStack input,
                appeng.api.config.Actionable mode, appeng.api.networking.security.BaseActionSource src) {
            // Captures at most what is wanted and hands back the rest: wanted 30 with 50 offered
            // captures 30 and returns 20. SIMULATE reports the same split without capturing.
            long n = Math.min(wanted(input), input.getStackSize());
            if (n <= 0) {
                return input;
            }
            if (mode == appeng.api.config.Actionable.MODULATE) {
                capture(input, n);
            }
            if (n == input.getStackSize()) {
                return null;
            }
            appeng.api.storage.data.IAEStack rest = input.copy();
            rest.setStackSize(input.getStackSize() - n);
            return rest;
        }

        @Override
        public appeng.api.storage.data.IAEStack extractItems(appeng.api.storage.data.IAEStack request,
                appeng.api.config.Actionable mode, appeng.api.networking.security.BaseActionSource src) {
            // Captured goods are never handed out through this handler and are not listed as
            // network stock.
            return null;
        }

        @Override
        public appeng.api.storage.data.IItemList<appeng.api.storage.data.IAEStack> getAvailableItems(
                appeng.api.storage.data.IItemList<appeng.api.storage.data.IAEStack> out, int iteration) {
            return out;
        }

        @Override
        public appeng.api.storage.data.IAEStack getAvailableItem(appeng.api.storage.data.IAEStack request,
                int iteration) {
            return null;
        }

        @Override
        public appeng.api.storage.data.IAEStackType<?> getStackType() {
            return this.type;
        }
    }

    @Override
    public java.util.List<appeng.api.storage.IMEInventoryHandler> getCellArray(
            appeng.api.storage.data.IAEStackType<?> type) {
        // One handler per known stack type; any other type gets an empty list.
        if (type == appeng.util.item.AEItemStackType.ITEM_STACK_TYPE) {
            return java.util.Collections.singletonList(this.items);
        }
        if (type == appeng.util.item.AEFluidStackType.FLUID_STACK_TYPE) {
            return java.util.Collections.singletonList(this.fluids);
        }
        return java.util.Collections.emptyList();
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public void saveChanges(appeng.api.storage.IMEInventory cellInventory) {}

    /**
     * Tells the network that the cell array changed whenever the active state
     * flips.
     */
    @appeng.api.networking.events.MENetworkEventSubscribe
    public void onPowerChange(appeng.api.networking.events.MENetworkPowerStatusChange e) {
        updateActive();
    }

    @appeng.api.networking.events.MENetworkEventSubscribe
    public void onChannelsChange(appeng.api.networking.events.MENetworkChannelsChanged e) {
        updateActive();
    }

    private void updateActive() {
        // Posting MENetworkCellArrayUpdate only on a real flip avoids a rescan of cells on every
        // event.
        boolean now = this.getProxy().isActive();
        if (now == this.wasActive) {
            return;
        }
        this.wasActive = now;
        try {
            this.getProxy().getGrid().postEvent(new appeng.api.networking.events.MENetworkCellArrayUpdate());
        } catch (appeng.me.GridAccessException ignored) {}
    }

    /**
     * Snapshot for the GUI: one entry per tracked output type with its buffers,
     * plus the held inputs and what is still being crafted.
     */
    public ChanceView.Screen screen() {
        // Type order is stats, then deposits, then pending, then outputs found on the grid; the
        // index k of a type is shared by lines, expected and entries.
        java.util.List<appeng.api.storage.data.IAEStack<?>> types = new java.util.ArrayList<>();
        for (Stat s : this.stats) index(types, s.type);
        for (appeng.api.storage.data.IAEStack<?> s : this.deposits) index(types, s);
        for (appeng.api.storage.data.IAEStack<?> s : this.pending) index(types, s);

        java.util.List<java.util.List<ChanceView.Line>> lines = new java.util.ArrayList<>();
        java.util.List<Long> expected = new java.util.ArrayList<>();
        try {
            for (appeng.api.networking.IGridNode n : this.getProxy().getGrid().getNodes()) {
                Object machine = n.getMachine();
                if (!(machine instanceof BufferedDualInputHatch)) continue;
                BufferedDualInputHatch h = (BufferedDualInputHatch) machine;
                // Hatches without a base tile entity have no coordinates to show and are skipped.
                if (h.getBaseMetaTileEntity() == null) continue;
                gregtech.api.interfaces.tileentity.IGregTechTileEntity te = h.getBaseMetaTileEntity();
                for (int i = 0; i < h.buffers.size(); i++) {
                    ChanceData c = h.buffers.get(i).chance;
                    if (c == null) continue;
                    for (int j = 0; j < c.outputs.size(); j++) {
                        int k = index(types, c.outputs.get(j));
                        // Pads both lists up to index k: size 1 with k = 3 adds three empty slots.
                        while (lines.size() <= k) {
                            lines.add(new java.util.ArrayList<>());
                            expected.add(0L);
                        }
                        // Each buffer's debt for this type is added to the total shown for the
                        // type.
                        expected.set(k, ChanceData.sat(expected.get(k), c.debt[j]));
                        lines.get(k).add(
                                new ChanceView.Line(
                                        te.getXCoord(),
                                        te.getYCoord(),
                                        te.getZCoord(),
                                        i,
                                        c.debt[j],
                                        c.copies(c.refilledRuns),
                                        c.promised(j, c.refilledRuns),
                                        c.pending));
                    }
                }
            }
        } catch (appeng.me.GridAccessException ignored) {}

        java.util.List<ChanceView.Entry> entries = new java.util.ArrayList<>();
        for (int k = 0; k < types.size(); k++) {
            appeng.api.storage.data.IAEStack<?> type = types.get(k);
            Stat s = null;
            // stat() keeps one Stat per type, so at most one match is found here.
            for (Stat x : this.stats) if (ChanceData.same(x.type, type)) s = x;
            entries.add(
                    new ChanceView.Entry(
                            ChanceView.Shown.of(type),
                            k < expected.size() ? expected.get(k) : 0,
                            ChanceData.amountOf(this.deposits, type),
                            ChanceData.amountOf(this.pending, type),
                            s == null ? 0 : s.planned,
                            s == null ? 0 : s.recipeExpected,
                            s == null ? 0 : s.produced,
                            s == null ? 0 : s.refillCopies,
                            s == null ? 0 : s.refillItems,
                            k < lines.size() ? lines.get(k) : java.util.Collections.emptyList()));
        }
        // held inputs, plus types still on order
        java.util.List<appeng.api.storage.data.IAEStack<?>> inputs = new java.util.ArrayList<>();
        for (appeng.api.storage.data.IAEStack<?> s : this.held) index(inputs, s);
        long now = this.field_145850_b.func_82737_E();
        // Active orders show their type even when nothing of it is held yet.
        for (Order o : this.orders) if (o.active(now)) index(inputs, o.type);
        java.util.List<ChanceView.Held> helds = new java.util.ArrayList<>();
        for (appeng.api.storage.data.IAEStack<?> type : inputs) {
            helds.add(
                    new ChanceView.Held(
                            ChanceView.Shown.of(type),
                            ChanceData.amountOf(this.held, type),
                            onTheWay(type)));
        }
        return new ChanceView.Screen(this.getProxy().isActive(), entries, helds);
    }

    /**
     * Returns the position of an existing entry, or appends a size-1 copy and returns its new
     * position.
     */
    private static int index(java.util.List<appeng.api.storage.data.IAEStack<?>> types, IAEStack<?> s) {
        int i = ChanceData.indexOf(types, s);
        if (i >= 0) {
            return i;
        }
        appeng.api.storage.data.IAEStack<?> t = s.copy();
        t.setStackSize(1);
        types.add(t);
        return types.size() - 1;
    }

    @Override
    public ModularPanel buildUI(PosGuiData data, PanelSyncManager syncManager, UISettings settings) {
        ModularPanel panel = ModularPanel.defaultPanel("chance_controller", W, H);

        // the server builds the view, the client keeps the last one received
        ChanceView.Screen[] view = { ChanceView.Screen.EMPTY };
        // One-element arrays let the lambdas below change view and selection.
        int[] selected = { 0 };
        // A freshly opened GUI starts with the selection equal to the applied mode.
        this.pendingMode = this.mode.ordinal();
        GenericSyncValue<ChanceView.Screen, ?> sync = GenericSyncValue
                .builder(ChanceView.Screen.class)
                .getter(() -> this.field_145850_b.field_72995_K ? view[0] : this.screen())
                .setter(v -> view[0] = v)
                .adapter(ChanceView.Screen.ADAPTER)
                .copyImmutable()
                .build();
        syncManager.syncValue("screen", sync);

        // the mode in effect, compared against the selection
        IntSyncValue applied = new IntSyncValue(() -> this.mode.ordinal());
        syncManager.syncValue("mode", applied);
        // the selection is sent to the server, where Apply reads it
        IntSyncValue chosen = new IntSyncValue(
                () -> this.pendingMode,
                v -> this.pendingMode = v).allowC2S();
        syncManager.syncValue("chosen", chosen);

        // Clamps the selection to the last entry, so index 5 with three entries shows entry 2;
        // null when there are no entries.
        java.util.function.Supplier<ChanceView.Entry> current = () -> {
            java.util.List<ChanceView.Entry> es = view[0].entries;
            return es.isEmpty() ? null : es.get(Math.min(selected[0], es.size() - 1));
        };

        panel.child(
                new TextWidget(IKey.lang("tile.proghatches.chance_controller.name")).pos(7, 6)
                        .size(W - 98, 10));

        panel.child(
                new TextWidget(IKey.dynamic(() -> net.minecraft.util.StatCollector
                        .func_74838_a(view[0].online ? "proghatches.chance.gui.online" : "proghatches.chance.gui.offline")))
                                .alignment(com.cleanroommc.modularui.utils.Alignment.CenterRight).pos(W - 87, 6)
                                .size(80, 10));

        // icon column - every tracked type has a button here
        ListWidget<IWidget, ?> icons = new ListWidget<>();
        // Buttons are only added as entries grow, never removed; extra buttons disable themselves
        // in iconButton.
        icons.pos(7, 18).size(26, H - 68).onUpdateListener(w -> {
            while (w.getChildren().size() < view[0].entries.size()) {
                w.child(iconButton(w.getChildren().size(), view, selected));
            }
        });
        panel.child(icons);

        // detail of the selected type
        panel.child(
                ((IDrawable) (ctx, x, y, w, h, theme) -> {
                    ChanceView.Entry e = current.get();
                    if (e != null) e.shown.icon().draw(ctx, x, y, w, h, theme);
                }).asWidget().pos(38, 18).size(16, 16));
        panel.child(
                new TextWidget(
                        IKey.dynamic(() -> {
                            ChanceView.Entry e = current.get();
                            return e == null ? net.minecraft.util.StatCollector.func_74838_a("proghatches.chance.gui.none")
                                    : e.shown.name();
                        })).pos(58, 22)
                                .size(W - 65, 10));

        row(
                panel, current, 38,
                e -> fmt("proghatches.chance.gui.expected", e.expected));
        row(
                panel, current, 48,
                e -> fmt("proghatches.chance.gui.deposit", e.deposit, e.pending));
        row(
                panel, current, 58,
                e -> fmt("proghatches.chance.gui.planned", ChanceView.num(e.planned)));
        // Percentage of produced against planned, for example 45 of 50 gives 90.0%; "-" when
        // nothing is planned.
        row(
                panel, current, 68,
                e -> fmt("proghatches.chance.gui.produced", e.produced,
                        e.planned > 0 ? String.format("%.1f%%", e.produced * 100L / e.planned) : "-"));
        row(
                panel, current, 78,
                e -> fmt("proghatches.chance.gui.recipe", ChanceView.num(e.recipeExpected), e.ratio()));
        row(
                panel, current, 88,
                e -> fmt("proghatches.chance.gui.refills", ChanceView.num(e.refillCopies),
                        ChanceView.num(e.refillItems)));
        row(panel, current, 100, e -> fmt("proghatches.chance.gui.buffers", e.lines.size()));

        ListWidget<IWidget, ?> lines = new ListWidget<>();
        // As with the icons, rows are only appended; stale rows hide through lineWidget's enabled
        // check.
        lines.pos(38, 111).size(W - 45, H - 153).onUpdateListener(w -> {
            ChanceView.Entry e = current.get();
            int n = e == null ? 0 : e.lines.size();
            while (w.getChildren().size() < n) w.child(lineWidget(w.getChildren().size(), current));
        });
        panel.child(lines);

        // mode selection: left click cycles forward, right click backward
        panel.child(
                new ButtonWidget<>().name("chance_mode").pos(38, H - 38).size(112, 14)
                        .overlay(
                                IKey.dynamic(
                                        () -> net.minecraft.util.StatCollector
                                                .func_74838_a("proghatches.chance.gui.mode." + chosen.getIntValue())))
                        .onMousePressed(button -> {
                            // Button 1 adds length minus 1, stepping back by one: from 0 it wraps
                            // to 3, while a left click on 3 wraps to 0.
                            chosen.setIntValue(
                                    (chosen.getIntValue() + (button == 1 ? RefillMode.values().length - 1 : 1))
                                            % RefillMode.values().length);
                            return true;
                        }).tooltipDynamic(t -> {
                            lines(
                                    t, net.minecraft.util.StatCollector
                                            .func_74838_a("proghatches.chance.gui.mode.tip." + chosen.getIntValue()));
                            // Ordinals 2 and 3 are CRAFT and STOCK_THEN_CRAFT, the modes that
                            // order crafting.
                            if (chosen.getIntValue() >= 2) {
                                lines(
                                        t, net.minecraft.util.StatCollector
                                                .func_74838_a("proghatches.chance.gui.craft.rules"));
                            }
                            lines(
                                    t, net.minecraft.util.StatCollector
                                            .func_74838_a("proghatches.chance.gui.mode.click"));
                            if (!view[0].held.isEmpty()) {
                                t.addLine(fmt("proghatches.chance.gui.held", view[0].held.size()));
                                for (ChanceView.Held h : view[0].held) {
                                    t.add(h.shown.icon().asIcon().size(8))
                                            .add(
                                                    " " + fmt(
                                                            "proghatches.chance.gui.held.line", h.shown.name(),
                                                            h.held,
                                                            h.ordered))
                                            .newLine();
                                }
                            }
                        }).tooltipAutoUpdate(true));

        // applies the selected mode; enabled only while it differs from the current one
        panel.child(
                new ButtonWidget<>().name("chance_apply").pos(W - 94, H - 38).size(48, 14)
                        .overlay(IKey.lang("proghatches.chance.gui.apply"))
                        .tooltipDynamic(
                                t -> lines(
                                        t, net.minecraft.util.StatCollector
                                                .func_74838_a("proghatches.chance.gui.apply.tooltip")))
                        .setEnabledIf(w -> chosen.getIntValue() != applied.getIntValue()).syncHandler(
                                new com.cleanroommc.modularui.value.sync.InteractionSyncHandler()
                                        .setOnMousePressed(m -> {
                                            // Applied only on the server; floorMod wraps any
                                            // out-of-range value, so -1 becomes 3.
                                            if (!m.isClient()) setMode(RefillMode.values()[Math
                                                    .floorMod(this.pendingMode, RefillMode.values().length)]);
                                        })));

        panel.child(
                new ButtonWidget<>().pos(38, H - 22).size(80, 14).overlay(IKey.lang("proghatches.chance.gui.return"))
                        .tooltipDynamic(
                                t -> lines(
                                        t, net.minecraft.util.StatCollector
                                                .func_74838_a("proghatches.chance.gui.return.tooltip")))
                        .syncHandler(
                                new com.cleanroommc.modularui.value.sync.InteractionSyncHandler()
                                        .setOnMousePressed(m -> {
                                            // Returning deposits runs only on the server.
                                            if (!m.isClient()) returnDeposits();
                                        })));
        // reset statistics - needs a Shift-click
        panel.child(
                new ButtonWidget<>().pos(122, H - 22).size(80, 14).overlay(IKey.lang("proghatches.chance.gui.reset"))
                        .tooltipDynamic(
                                t -> lines(
                                        t, net.minecraft.util.StatCollector
                                                .func_74838_a("proghatches.chance.gui.reset.tooltip")))
                        .syncHandler(new com.cleanroommc.modularui.value.sync.InteractionSyncHandler()
                                .setOnMousePressed(m -> {
                                    // Requires shift and runs only on the server.
                                    if (!m.isClient() && m.shift) resetStats();
                                })));

        return panel;
    }

    private static String fmt(String key, Object... args) {
        // Translates the key through func_74837_a with the given arguments.
        return net.minecraft.util.StatCollector.func_74837_a(key, args);
    }

    /** Splits translated text at literal "\n" sequences into tooltip lines. */
    private static void lines(com.cleanroommc.modularui.screen.RichTooltip t, String text) {
        for (String line : text.split("\\\\n")) t.addLine(line);
    }

    private static void row(ModularPanel panel, java.util.function.Supplier<ChanceView.Entry> current, int y,
            java.util.function.Function<ChanceView.Entry, String> text) {
        // Shows blank text while no entry is selected.
        panel.child(
                new TextWidget(
                        IKey.dynamic(() -> {
                            ChanceView.Entry e = current.get();
                            return e == null ? "" : text.apply(e);
                        })).pos(38, y).size(W - 45, 10));
    }

    private static IWidget iconButton(int i, ChanceView.Screen[] view, int[] selected) {
        // Index i is fixed when the button is made; it draws nothing while i lies past the current
        // entries and highlights itself when it is the selection.
        return new ButtonWidget<>().size(20, 20)
                .background(GuiTextures.SLOT_ITEM)
                .overlay((ctx, x, y, w, h, theme) -> {
                    if (i >= view[0].entries.size()) return;
                    view[0].entries.get(i).shown.icon().draw(ctx, x + 2, y + 2, 16, 16, theme);
                    if (selected[0] == i) GuiDraw.drawRect(x, y, w, h, 0x60FFFFFF);
                })
                .onMousePressed(b -> {
                    selected[0] = i;
                    return true;
                })
                .tooltipDynamic(t -> {
                    if (i >= view[0].entries.size()) return;
                    ChanceView.Entry e = view[0].entries.get(i);
                    t.addLine(e.shown.name());
                    t.addLine(fmt("proghatches.chance.gui.expected", e.expected));
                    t.addLine(fmt("proghatches.chance.gui.deposit", e.deposit, e.pending));
                    t.addLine(fmt("proghatches.chance.gui.recipe", ChanceView.num(e.recipeExpected), e.ratio()));
                })
                .tooltipAutoUpdate(true)
                .setEnabledIf(w -> i < view[0].entries.size());
    }

    private static IWidget lineWidget(int i, java.util.function.Supplier<ChanceView.Entry> current) {
        // one entry per buffer: its location, then its debt and refills
        return new TextWidget(IKey.dynamic(() -> {
            ChanceView.Entry e = current.get();
            if (e == null || i >= e.lines.size()) return "";
            ChanceView.Line l = e.lines.get(i);
            String head = fmt("proghatches.chance.gui.buffer", l.x, l.y, l.z, l.index)
                    + (l.pending ? " " + net.minecraft.util.StatCollector.func_74838_a("proghatches.chance.pending")
                            : "");
            return head + "\n"
                    + fmt(
                            "proghatches.chance.gui.buffer.line", l.expected,
                            ChanceView.num(l.copies), ChanceView.num(l.items));
        })).size(W - 53, 20).setEnabledIf(w -> {
            ChanceView.Entry e = current.get();
            return e != null && i < e.lines.size();
        });
    }

    // -- persistence -------------------------------------------------------

    private static net.minecraft.nbt.NBTTagList writeList(java.util.List<appeng.api.storage.data.IAEStack<?>> list) {
        // Each stack is written through ChanceData.write as one compound in list order.
        net.minecraft.nbt.NBTTagList l = new net.minecraft.nbt.NBTTagList();
        for (appeng.api.storage.data.IAEStack<?> s : list) {
            l.func_74742_a(ChanceData.write(s));
        }
        return l;
    }

    private static void readList(NBTTagCompound data, String key,
            java.util.List<appeng.api.storage.data.IAEStack<?>> into) {
        // The target list is cleared first; entries that fail to load or have a size of 0 or less
        // are dropped.
        into.clear();
        net.minecraft.nbt.NBTTagList l = data.func_150295_c(key, 10);
        for (int i = 0; i < l.func_74745_c(); i++) {
            appeng.api.storage.data.IAEStack<?> s = ChanceData.load(l.func_150305_b(i));
            if (s != null && s.getStackSize() > 0) into.add(s);
        }
    }

    private void writeStats(NBTTagCompound data) {
        // Keys carry a ph prefix; produced is written as a long, the other totals as doubles.
        net.minecraft.nbt.NBTTagList l = new net.minecraft.nbt.NBTTagList();
        for (Stat s : this.stats) {
            NBTTagCompound e = ChanceData.write(s.type);
            e.func_74780_a("phPlanned", s.planned);
            e.func_74780_a("phRecipeExpected", s.recipeExpected);
            e.func_74772_a("phProduced", s.produced);
            e.func_74780_a("phRefillCopies", s.refillCopies);
            e.func_74780_a("phRefillItems", s.refillItems);
            l.func_74742_a(e);
        }
        data.func_74782_a("phStats", l);
    }

    private void readStats(NBTTagCompound data) {
        // Entries whose type cannot be loaded are skipped; the rest replace the current
        // statistics.
        this.stats.clear();
        net.minecraft.nbt.NBTTagList l = data.func_150295_c("phStats", 10);
        for (int i = 0; i < l.func_74745_c(); i++) {
            NBTTagCompound e = l.func_150305_b(i);
            appeng.api.storage.data.IAEStack<?> type = ChanceData.load(e);
            if (type == null) {
                continue;
            }
            Stat s = new Stat(type);
            s.planned = e.func_74769_h("phPlanned");
            s.recipeExpected = e.func_74769_h("phRecipeExpected");
            s.produced = e.func_74763_f("phProduced");
            s.refillCopies = e.func_74769_h("phRefillCopies");
            s.refillItems = e.func_74769_h("phRefillItems");
            this.stats.add(s);
        }
    }

    private void writeOrders(NBTTagCompound data) {
        // Orders still calculating or waiting to retry are not saved, so they are lost on reload.
        net.minecraft.nbt.NBTTagList l = new net.minecraft.nbt.NBTTagList();
        for (Order o : this.orders) {
            if (o.link == null) {
                // only submitted jobs can be restored
                continue;
            }
            NBTTagCompound e = ChanceData.write(o.type);
            e.func_74772_a("phAmount", o.amount);
            e.func_74772_a("phDelivered", o.delivered);
            NBTTagCompound link = new NBTTagCompound();
            o.link.writeToNBT(link);
            e.func_74782_a("phLink", link);
            l.func_74742_a(e);
        }
        data.func_74782_a("phOrders", l);
    }

    private void readOrders(NBTTagCompound data) {
        // Links are rebuilt through loadCraftingLink with this tile as requester; an order whose
        // link cannot be restored is dropped.
        this.orders.clear();
        net.minecraft.nbt.NBTTagList l = data.func_150295_c("phOrders", 10);
        for (int i = 0; i < l.func_74745_c(); i++) {
            NBTTagCompound e = l.func_150305_b(i);
            appeng.api.storage.data.IAEStack<?> type = ChanceData.load(e);
            if (type == null) {
                continue;
            }
            Order o = new Order(type, e.func_74763_f("phAmount"));
            o.delivered = e.func_74763_f("phDelivered");
            o.link = appeng.api.AEApi.instance().storage().loadCraftingLink(e.func_74775_l("phLink"), this);
            if (o.link != null) {
                this.orders.add(o);
            }
        }
    }

    /**
     * What the dropped block keeps: deposits, held goods, statistics and a
     * mode other than the default.
     */
    public NBTTagCompound dropTag() {
        // Keys are written only for non-empty data; pending goods and orders are left out of this
        // tag.
        NBTTagCompound tag = new NBTTagCompound();
        if (!this.deposits.isEmpty()) {
            tag.func_74782_a("phDeposits", writeList(this.deposits));
        }
        if (!this.held.isEmpty()) {
            tag.func_74782_a("phHeld", writeList(this.held));
        }
        if (!this.stats.isEmpty()) {
            writeStats(tag);
        }
        if (this.mode != RefillMode.STOCK) {
            tag.func_74768_a("phMode", this.mode.ordinal());
        }
        return tag;
    }

    public void loadDropTag(NBTTagCompound tag) {
        // readList clears each list even when its key is absent; the mode changes only when phMode
        // is present.
        readList(tag, "phDeposits", this.deposits);
        readList(tag, "phHeld", this.held);
        readStats(tag);
        if (tag.func_74764_b("phMode")) {
            setMode(RefillMode.values()[Math.floorMod(tag.func_74762_e("phMode"), RefillMode.values().length)]);
        }
        this.func_70296_d();
    }

    @TileEvent(TileEventType.WORLD_NBT_WRITE)
    public void writeToNBT_ChanceController(NBTTagCompound data) {
        // Full world save: unlike dropTag it also keeps pending goods, submitted orders and the
        // mode even when it is the default.
        if (this.guideSnapshot != null) data.func_74782_a("phGuideChanceView", this.guideSnapshot.func_74737_b());
        data.func_74782_a("phDeposits", writeList(this.deposits));
        data.func_74782_a("phPending", writeList(this.pending));
        data.func_74782_a("phHeld", writeList(this.held));
        data.func_74768_a("phMode", this.mode.ordinal());
        writeStats(data);
        writeOrders(data);
    }

    @TileEvent(TileEventType.WORLD_NBT_READ)
    public void readFromNBT_ChanceController(NBTTagCompound data) {
        this.guideSnapshot = data.func_74764_b("phGuideChanceView")
                ? (NBTTagCompound) data.func_74775_l("phGuideChanceView").func_74737_b() : null;
        readList(data, "phDeposits", this.deposits);
        readList(data, "phPending", this.pending);
        readList(data, "phHeld", this.held);
        // floorMod wraps any stored ordinal into range, and a missing key reads as 0, which is
        // NONE.
        this.mode = RefillMode.values()[Math.floorMod(data.func_74762_e("phMode"), RefillMode.values().length)];
        this.pendingMode = this.mode.ordinal();
        readStats(data);
        readOrders(data);
    }
}
