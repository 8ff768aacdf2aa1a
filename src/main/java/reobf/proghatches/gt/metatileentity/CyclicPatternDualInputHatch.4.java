package reobf.proghatches.gt.metatileentity;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.MachineSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.networking.storage.IStorageInterceptor;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.GridAccessException;
import appeng.me.cache.NetworkMonitor;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.util.Platform;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;
import com.cleanroommc.modularui.utils.item.IItemHandlerModifiable;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.glodblock.github.common.item.ItemFluidDrop;
import com.glodblock.github.common.item.ItemFluidPacket;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.util.GTUtility;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;
import net.minecraftforge.fluids.IFluidTank;

import org.apache.commons.lang3.tuple.Pair;

import reobf.proghatches.ae.TileChanceController;
import reobf.proghatches.gt.metatileentity.cycle.CycleAmount;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalyzer;
import reobf.proghatches.gt.metatileentity.cycle.CycleItemSetting;
import reobf.proghatches.gt.metatileentity.cycle.CyclePattern;
import reobf.proghatches.main.MyMod;

@IMetaTileEntity.SkipGenerateDescription
public class CyclicPatternDualInputHatch extends PatternDualInputHatch {

    public class CInst extends CyclicPatternDualInputHatch {

        public CInst(String aName, byte aTier, int aInvSlotCount, String[] aDescription, ITexture[][][] aTextures,
                boolean tool, int exportStackSize) {
            super(aName, aTier, aInvSlotCount, aDescription, aTextures, tool, exportStackSize);
        }

        @Override
        public boolean supportsFluids() {
            // Delegates to the enclosing hatch so the inner instance reports the same fluid
            // support and page.
            return CyclicPatternDualInputHatch.this.supportsFluids();
        }

        @Override
        public int page() {
            return CyclicPatternDualInputHatch.this.page();
        }
    }

    final ItemStack[][] cIcon;

    long uiCacheTick = -1L;

    private boolean fluidMatchesRow(int g, int r, FluidStack fs) {
        SKey k = rowKey(g, r);
        IAEFluidStack a = fs == null ? null : (IAEFluidStack) AEFluidStack.create(fs);
        return k != null && k.isFluid() && a != null && k.equals(SKey.of(a));
    }

    private boolean clickFluidItem(int g, int r, boolean all, PanelSyncManager sm) {
        ItemStack held = sm.getCursorItem();
        // Any held fluid packet or drop consumes the click, even when it does not match the row.
        if (held == null
                || !(held.func_77973_b() instanceof ItemFluidPacket
                        || ItemFluidDrop.getFluidStack(held) != null))
            return false;
        ItemStack part = held.func_77946_l();
        // One item per click, or the whole stack when all is set; the cursor is emptied once the
        // stack reaches zero.
        part.field_77994_a = all ? held.field_77994_a : 1;
        Pair<SKey, Long> s = seedOf(part);
        SKey k = rowKey(g, r);
        if (s != null && k != null && k.equals(s.getKey())) {
            stockChanged(k, s.getValue());
            held.field_77994_a -= part.field_77994_a;
            sm.setCursorItem(held.field_77994_a > 0 ? held : null);
        }

        return true;
    }

    /**
     * Fluid row, item row, or neither. Server decides from the pattern key; the client - which holds
     * placeholder icons but no keys - reads the icon slot instead.
     */
    private boolean rowIsFluid(int g, int r) {
        if (isServer()) {
            SKey k = rowKey(g, r);
            return k != null && k.isFluid();
        }
        return cIcon[g][r] != null
                && GTUtility.getFluidFromDisplayStack(cIcon[g][r]) != null;
    }

    private SKey seedSlotKey(int g, int r) {
        if (isServer()) return rowKey(g, r);
        // The client derives the key from the row's icon; a fluid icon or empty row gives no item
        // key.
        ItemStack ic = cIcon[g][r];
        if (ic == null || GTUtility.getFluidFromDisplayStack(ic) != null)
            return null;
        IAEItemStack a = (IAEItemStack) AEItemStack.create(ic);
        return a == null ? null : SKey.of(a);
    }

    /**
     * Stock a seed ItemStack - shared by the input bus and the seeding slots. Server side only.
     */
    void acceptSeed(ItemStack st) {
        if (!isServer()) return;
        Pair<SKey, Long> s = seedOf(st);
        if (s == null) return;
        stockChanged(s.getKey(), s.getValue());
    }

    private void stockChanged(SKey key, long n) {
        addStock(key, n);
        // Resetting the cache tick makes the UI rebuild its cached view on next use.
        uiCacheTick = -1L;
        func_70296_d();
    }

    final class SeedInput implements IItemHandlerModifiable {

        // 4 groups of 8 rows, one slot per row.
        @Override
        public int getSlots() {
            return 32;
        }

        /**
         * Write-only: accepted stacks go straight into stock, so slots always read empty and
         * nothing can be extracted.
         */
        public ItemStack getStackInSlot(int slot) {
            return null;
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            if (stack != null) acceptSeed(stack);
        }

        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack == null || !isItemValid(slot, stack)) return stack;
            if (!simulate) acceptSeed(stack);
            return null;
        }

        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return null;
        }

        public int getSlotLimit(int slot) {
            return 64;
        }

        public boolean isItemValid(int slot, ItemStack stack) {
            // Each slot accepts exactly its own row's seed, and only for item rows; fluid seeds go
            // through the tank.
            SKey k = seedSlotKey(slot / 8, slot % 8);
            Pair<SKey, Long> s = seedOf(stack);
            return k != null && !k.isFluid() && s != null && k.equals(s.getKey());
        }
    }

    final class SeedTank implements IFluidTank {

        private final int g, r;

        SeedTank(int g, int r) {
            this.g = g;
            this.r = r;
        }

        @Override
        public FluidStack getFluid() {
            return null;
        }

        @Override
        public int getFluidAmount() {
            return 0;
        }

        @Override
        public int getCapacity() {
            return Integer.MAX_VALUE;
        }

        public FluidTankInfo getInfo() {
            return new FluidTankInfo(null, Integer.MAX_VALUE);
        }

        @Override
        public int fill(FluidStack fs, boolean doFill) {
            if (fs == null || fs.amount <= 0) return 0;
            if (doFill && isServer()) {
                SKey k = rowKey(g, r);

                // Fluid matching the row's key keeps that key; any other fluid is stocked under a
                // key built from the incoming stack.
                if (k == null || !k.isFluid() || ((IAEFluidStack) k.st).getFluid() != fs.getFluid()) {
                    IAEFluidStack a = (IAEFluidStack) AEFluidStack.create(fs);
                    k = a == null ? null : SKey.of(a);
                }
                if (k != null) stockChanged(k, fs.amount);
            }
            // Reports the full amount as accepted even when simulating or on the client, so the
            // tank never refuses fluid.
            return fs.amount;
        }

        @Override
        public FluidStack drain(int maxDrain, boolean doDrain) {
            return null;
        }
    }

    final LinkedHashMap<SKey, SeedState> seeds = new LinkedHashMap<>();
    final ArrayDeque<Dose> doses = new ArrayDeque<>();
    final SeedInterceptor interceptor = new SeedInterceptor();
    boolean removed, hasOwed;
    boolean selfIo;
    MachineSource seedSource;

    static final class SeedState {
        long stock;
        long owed;
        long flight;
        long borrowed;
    }

    static final class CycSetting {
        long target;
        boolean output = true;
        boolean input;
        int tol = 5;

        CycleItemSetting toCore() {
            return new CycleItemSetting(target, output, input, tol);
        }
    }

    static final class AnalysisRun {
        final List<List<CyclePattern<SKey>>> pats = new ArrayList<>();
        int group;
        boolean second;
        boolean redo;
        boolean withdrawn;
        CycleAnalyzer.Job<SKey> job;
    }

    final List<WeakReference<NetworkMonitor<?>>> monitors;

    /** How many runs of the dose the stocked seeds cover, after the optional reserve. */
    private long afford(Dose d, Map<SKey, Long> reserve) {
        long n = Long.MAX_VALUE;
        if (d.seed != null) {
            for (CycleAmount<SKey> c : d.seed) {
                SeedState st = seeds.get(c.key);
                long have = st == null ? 0L : st.stock;
                if (reserve != null) have -= reserve.getOrDefault(c.key, 0L);
                // The reserve is subtracted first and a negative balance counts as zero. E.g.
                // stock 10, reserve 3, 2 per run gives 3 runs. A dose without seeds is limited
                // only by Long.MAX_VALUE.
                n = Math.min(n, Math.max(0L, have) / c.amount);
            }
        }
        return n;
    }

    /** Runs needed (rounded up) for the dose's net gain to fill the largest remaining room. */
    private static long roomFor(Dose d, Map<SKey, Long> room) {
        long n = 0L;
        for (CycleAmount<SKey> c : d.yield) {
            // Net gain subtracts what the dose consumes of the same key; keys that break even or
            // shrink never count toward room.
            long gain = c.amount - amountOf(d.seed, c.key);
            long r = room.getOrDefault(c.key, 0L);
            if (gain > 0L && r > 0L) {
                // Ceiling division. E.g. room 10 and net gain 3 per run give 4 runs.
                n = Math.max(n, r / gain + (r % gain == 0L ? 0 : 1));
            }
        }
        return n;
    }

    private void pay(Dose d, long runs, Map<SKey, Long> room) {
        if (d.seed != null) {
            for (CycleAmount<SKey> c : d.seed) {
                // Expects a SeedState for every seed key; a missing entry throws
                // NullPointerException.
                seeds.get(c.key).stock -= c.amount * runs;
            }
        }
        if (d.yield == null) return;
        for (CycleAmount<SKey> c : d.yield) {
            SeedState st = seeds.computeIfAbsent(c.key, x -> new SeedState());
            // Saturating math keeps flight at Long.MAX_VALUE instead of wrapping.
            st.flight = satAdd(st.flight, satMul(c.amount, runs));
            long gain = c.amount - amountOf(d.seed, c.key);
            if (d.growth && room != null && gain > 0L) {
                // Only growth doses reduce room, and only for keys already in the map; a negative
                // room is clamped to zero before subtracting, so the result can drop below zero.
                room.computeIfPresent(c.key, (x, r) -> Math.max(0L, r) - satMul(gain, runs));
            }
        }
    }

    boolean hasDoses() {
        return !doses.isEmpty();
    }

    @Override
    void refundAll() throws Exception {
        if (!doses.isEmpty()) {
            // Copied and cleared before refunding so the queue is already empty while each dose is
            // refunded.
            List<Dose> all = new ArrayList<>(doses);
            doses.clear();
            for (Dose d : all) refundDose(d);
            func_70296_d();
        }

        super.refundAll();
    }

    private static long doseAmount(IAEStack<?> s, long runs) {
        try {
            // Saturates at Long.MAX_VALUE when runs times stack size overflows.
            return Math.multiplyExact(s.getStackSize(), runs);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    private void addStock(SKey key, long n) {
        // Zero or negative amounts are ignored and never create an entry.
        if (n <= 0L) return;
        SeedState st = seeds.computeIfAbsent(key, x -> new SeedState());
        // E.g. stock at Long.MAX_VALUE - 3 plus 10 sets stock to Long.MAX_VALUE and logs the 7
        // that did not fit.
        if (st.stock > Long.MAX_VALUE - n) {
            // saturate and log the overflowing amount
            MyMod.LOG.warn(jvmdowngrader$concat$addStock$1(String.valueOf(key), n - (Long.MAX_VALUE - st.stock)));
            st.stock = Long.MAX_VALUE;
        } else {
            st.stock += n;
        }
    }

    /** Key and amount of a seed stack: fluid packets (not display ones), fluid drops, or plain items. */
    static Pair<SKey, Long> seedOf(ItemStack st) {
        if (st == null || st.field_77994_a <= 0) return null;
        if (st.func_77973_b() instanceof ItemFluidPacket) {
            if (ItemFluidPacket.isDisplay(st)) return null;
            IAEFluidStack f = ItemFluidPacket.getFluidAEStack(st);
            if (f == null || f.getStackSize() <= 0L) return null;
            try {
                // A packet item stands for its fluid amount times the stack size; an overflowing
                // product rejects the stack.
                return Pair.of(SKey.of(f), Math.multiplyExact(f.getStackSize(), (long) st.field_77994_a));
            } catch (ArithmeticException e) {
                return null;
            }
        }
        FluidStack drop = ItemFluidDrop.getFluidStack(st);
        if (drop != null) {
            IAEFluidStack f = AEFluidStack.create(drop);
            // A fluid drop counts one unit per item in the stack.
            return f == null ? null : Pair.of(SKey.of(f), (long) st.field_77994_a);
        }
        IAEItemStack i = AEItemStack.create(st);
        return i == null ? null : Pair.of(SKey.of(i), (long) st.field_77994_a);
    }

    private void insertOrKeep(SKey key, long amount) {
        // Whatever the network refuses goes back into stock, so a refund never loses seeds.
        addStock(key, insertToMe(key, amount));
    }

    /** Insert into the network; returns what did not fit. selfIo keeps the interceptor out of it. */
    private long insertToMe(SKey key, long amount) {
        if (amount <= 0L) return 0L;
        long rest = amount;
        // Raised for the whole insert and always lowered in finally, so the interceptor ignores
        // this insertion even when it throws.
        selfIo = true;
        try {
            IStorageGrid sg = getProxy().getStorage();
            IAEStack<?> r;
            if (key.isFluid()) {
                r = Platform.poweredInsert(getProxy().getEnergy(), sg.getFluidInventory(),
                        (IAEFluidStack) key.toAE(amount), seedSource());
            } else {
                r = Platform.poweredInsert(getProxy().getEnergy(), sg.getItemInventory(),
                        (IAEItemStack) key.toAE(amount), seedSource());
            }
            rest = r == null ? 0L : Math.max(0L, r.getStackSize());
        } catch (GridAccessException e) {
            // Without grid access nothing was inserted, so the full amount is reported as not
            // fitting and insertOrKeep stocks it.
            return rest;
        } finally {
            selfIo = false;
        }
        return rest;
    }

    void refundDose(Dose d) {
        for (IAEStack<?> s : d.run) {
            if (s == null || isCircuit(s)) continue;
            long amount = doseAmount(s, d.runs);
            SKey key = SKey.of(s);
            SeedState st = seeds.get(key);
            if (d.pays(key)) {
                if (st == null) continue;

                // For a seed this dose paid for, the refund first cancels the matching debt, then
                // returns at most the remainder from stock to the network. E.g. owed 5, amount 8,
                // stock 2: owed becomes 0 and 2 units move from stock to the network.
                long cut = Math.min(st.owed, amount);
                st.owed -= cut;
                long kept = Math.min(st.stock, amount - cut);
                st.stock -= kept;
                insertOrKeep(key, kept);
            } else {
                // A dose without seeds refunds into owed debt first, turning it back into stock;
                // only the rest goes to the network.
                if (d.seed == null && st != null && st.owed > 0) {
                    long back = Math.min(st.owed, amount);
                    st.owed -= back;
                    addStock(key, back);
                    amount -= back;
                }
                insertOrKeep(key, amount);
            }
        }
        // Refunds can clear debts, so hasOwed and the flight counters are recomputed before the
        // next interceptor check.
        recountOwed();
        uiCacheTick = -1L;
        func_70296_d();
    }

    void recountOwed() {
        boolean any = false;
        for (SeedState s : seeds.values()) {
            if (s.owed > 0) any = true;
            else s.flight = 0;
        }
        hasOwed = any;
    }

    // ============================================================
    // Storage interceptor - owed seeds absorb matching insertions; self-caused moves pass through
    // ============================================================

    final class SeedInterceptor implements IStorageInterceptor {

        public boolean canAccept(IAEStack<?> s) {
            if (removed || !hasOwed || s == null) return false;
            SeedState st = seeds.get(SKey.probe(s));
            return st != null && st.owed > 0;
        }

        public IAEStack<?> injectItems(IAEStack<?> input, Actionable type, BaseActionSource src) {

            if (input == null) return null;
            // Self-caused moves pass through untouched: insertToMe raises selfIo, and anything
            // inserted under seedSource is matched by identity, so refunds are never re-absorbed
            // into owed seeds.
            if (removed || selfIo || src != null && src == seedSource) return input;
            SeedState st = seeds.get(SKey.probe(input));
            if (st == null || st.owed <= 0) return input;

            // Running CPU jobs owned by this grid's chance controllers are fed first; only what
            // they leave over can settle owed seeds.
            IAEStack<?> rest = feedOrders(input, type, src);
            if (rest == null) return null;
            // Capped by what is owed, what arrived, and the room left below Long.MAX_VALUE in
            // stock, so stock never overflows.
            long take = Math.min(Math.min(st.owed, rest.getStackSize()), Long.MAX_VALUE - st.stock);
            if (take <= 0) return rest;
            // SIMULATE reports the same remainder as MODULATE but changes no state.
            if (type == Actionable.MODULATE) {
                st.owed -= take;
                st.stock += take;
                st.flight = Math.max(0, st.flight - take);
                recountOwed();
                func_70296_d();
            }
            long left = rest.getStackSize() - take;
            if (left <= 0) return null;
            IAEStack<?> part = rest.copy();
            part.setStackSize(left);
            return part;
        }

        public boolean shouldRemoveInterceptor(IAEStack<?> s) {
            return removed || !hasOwed;
        }
    }

    /** Route a passing insertion through OUR chance controllers into the jobs THEY own. */
    IAEStack<?> feedOrders(IAEStack<?> input, Actionable type, BaseActionSource src) {
        List<TileChanceController> controllers = new ArrayList<>();
        ICraftingGrid cg;
        try {
            IGrid grid = getProxy().getGrid();
            for (IGridNode n : grid.getMachines(TileChanceController.class)) {
                IGridHost machine = n.getMachine();
                if (machine instanceof TileChanceController) {
                    TileChanceController t = (TileChanceController) machine;
                    controllers.add(t);
                }
            }
            if (controllers.isEmpty()) return input;
            cg = grid.getCache(ICraftingGrid.class);
        } catch (GridAccessException e) {
            return input;
        }
        for (ICraftingCPU cpu : cg.getCpus()) {
            if (!(cpu instanceof CraftingCPUCluster)) continue;
            CraftingCPUCluster cl = (CraftingCPUCluster) cpu;
            // Only busy CPU clusters that accept this stack and whose last crafting link a
            // controller here owns receive it; feeding stops once the input is used up.
            if (!cl.isBusy() || !cl.canAccept(input)) continue;
            ICraftingLink link = cl.getLastCraftingLink();
            boolean ours = false;
            for (TileChanceController t : controllers) {
                if (t.owns(link)) {
                    ours = true;
                    break;
                }
            }
            if (!ours) continue;
            input = cl.injectItems(input, type, src);
            if (input == null || input.getStackSize() <= 0) return null;
        }
        return input;
    }

    /** The grid's item and fluid monitors, [item, fluid]; entries are null when unavailable. */
    private NetworkMonitor<?>[] currentMonitors() {
        NetworkMonitor<?>[] ret = new NetworkMonitor<?>[2];
        try {
            IStorageGrid sg = getProxy().getStorage();
            IMEMonitor<?> itemInventory = sg.getItemInventory();
            if (itemInventory instanceof NetworkMonitor) {
                ret[0] = (NetworkMonitor<?>) itemInventory;
            }
            IMEMonitor<?> fluidInventory = sg.getFluidInventory();
            if (fluidInventory instanceof NetworkMonitor) {
                ret[1] = (NetworkMonitor<?>) fluidInventory;
            }
        } catch (GridAccessException e) {
            // no grid: no monitors
        }
        return ret;
    }

    private boolean isStored(NetworkMonitor<?> m) {
        for (WeakReference<NetworkMonitor<?>> r : monitors) {
            if (r.get() == m) return true;
        }
        return false;
    }

    /** Drops stale monitors, then hooks the current ones while anything is owed. */
    void registerInterceptor() {
        if (removed) return;
        NetworkMonitor<?>[] cur = currentMonitors();
        Iterator<WeakReference<NetworkMonitor<?>>> it = monitors.iterator();
        while (it.hasNext()) {
            NetworkMonitor<?> m = it.next().get();
            if (m == null) {
                it.remove();
                continue;
            }
            // Monitors no longer belonging to the current grid are unhooked and forgotten;
            // references that were collected are just dropped.
            if (m != cur[0] && m != cur[1]) {
                m.removeStorageInterceptor(interceptor);
                it.remove();
            }
        }
        // Hooks are added only while something is owed; shouldRemoveInterceptor lets monitors drop
        // them once nothing is.
        if (!hasOwed) return;
        for (NetworkMonitor<?> m : cur) {
            if (m != null) {
                m.addStorageInterceptor(interceptor);
                // Weak references keep a dropped grid's monitors collectable; isStored avoids
                // listing one monitor twice.
                if (!isStored(m)) monitors.add(new WeakReference<>(m));
            }
        }
    }

    void unregisterInterceptor() {
        for (WeakReference<NetworkMonitor<?>> r : monitors) {
            NetworkMonitor<?> m = r.get();
            if (m != null) m.removeStorageInterceptor(interceptor);
        }
        monitors.clear();
        // Current monitors are unhooked as well, in case they were hooked but not listed.
        for (NetworkMonitor<?> m : currentMonitors()) {
            if (m != null) m.removeStorageInterceptor(interceptor);
        }
    }

    MachineSource seedSource() {
        if (seedSource == null) {
            // Created once and reused, since injectItems recognises self-caused insertions by
            // comparing with this exact instance.
            seedSource = new MachineSource((IActionHost) getBaseMetaTileEntity());
        }
        return seedSource;
    }
}
