package reobf.proghatches.gt.metatileentity;
import appeng.api.networking.security.MachineSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.GridAccessException;
import appeng.me.cache.NetworkMonitor;
import appeng.util.Platform;
import com.glodblock.github.common.item.ItemFluidPacket;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;

import xyz.wagyourtail.jvmdg.j10.stub.java_base.J_U_List;
import reobf.proghatches.gt.metatileentity.cycle.CycleAmount;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalysis;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalyzer;
import reobf.proghatches.gt.metatileentity.cycle.CycleItemSetting;
import reobf.proghatches.gt.metatileentity.cycle.CyclePattern;
import reobf.proghatches.main.MyMod;

@IMetaTileEntity.SkipGenerateDescription
public class CyclicPatternDualInputHatch extends PatternDualInputHatch {

    /**
     * This is an inner class, so supportsFluids and page come from the enclosing hatch instance
     * rather than its own state.
     */
    public class CInst extends CyclicPatternDualInputHatch {
        public CInst(String mName, byte mTier, int slots, String[] d, ITexture[][][] t, boolean mf, int bn) {
            super(mName, mTier, slots, d, t, mf, bn);
        }

        @Override
        public boolean supportsFluids() {
            return CyclicPatternDualInputHatch.this.supportsFluids();
        }

        @Override
        public int page() {
            return CyclicPatternDualInputHatch.this.page();
        }
    }

    static final class CycSetting {
        long target;
        boolean output = true;
        boolean input = false;
        int tol = 5;
        CycleItemSetting toCore() {
            return new CycleItemSetting(target, output, input, tol);
        }
    }

    final List<LinkedHashMap<SKey, CycSetting>> settings = new ArrayList<>();

    int cycMultiplier = 1;

    final LinkedHashMap<SKey, SeedState> seeds = new LinkedHashMap<>();

    static final class SeedState {
        long stock; // seeds held by this hatch
        long owed;
        long flight;
        long borrowed; // sustain seeds pulled for a non-cyclic raised target,
        // repaid to the network as that target drains
    }

    final ArrayDeque<Dose> doses = new ArrayDeque<>();

    boolean autoSeed = true;
    int autoSeedMult = 1;
    int autoSeedChanceMult = 4;
    int growthPercent = 50;

    /**
     * The three ends split the 36 pattern slots into four groups, the last running to slot 36.
     */
    final int[] groupEnd = {9, 18, 27}; // end slot of the first three of four pattern groups
    /**
     * An entry is null while its group has no analysis. Such groups add no cyclic keys or targets.
     */
    CycleAnalysis<SKey>[] analysis = new CycleAnalysis[4];
    final ItemStack[] analysedPattern = new ItemStack[36];
    boolean analysisDirty = true;
    long nextAnalysisTick;
    boolean removed; // set once the hatch is destroyed, removed or unloaded
    long uiCacheTick = -1L;
    final int[] patternLane;
    int laneSignature;

    static final class AnalysisRun {

        final List<List<CyclePattern<SKey>>> pats = new ArrayList<>();
        int group;
        boolean second;
        boolean redo;
        boolean withdrawn;
        CycleAnalyzer.Job<SKey> job;
    }

    AnalysisRun analysisRun;
    final List<WeakReference<NetworkMonitor<?>>> monitors;

    // ---------- cyclic targets ----------

    /** Effective target for one key: the SUM of its settings across
     *  whichever analysed groups currently declare it cyclic, saturating
     *  at Long.MAX_VALUE. */
    long effectiveTarget(SKey k) {
        long sum = 0;
        for (int g = 0; g < 4; g++) {
            // Groups that are not analysed, or that do not list the key as cyclic, add nothing, so
            // the target can drop to 0 when a group loses its analysis.
            if (analysis[g] == null || !analysis[g].getCyclic().contains(k)) continue;
            CycSetting s = settings.get(g).get(k);
            if (s != null) {
                long t = s.target;
                // Saturating add: with sum at Long.MAX_VALUE - 3 and t = 5 the result stays
                // Long.MAX_VALUE instead of wrapping negative. This needs t >= 0, which
                // readSettings enforces on load.
                sum = sum > Long.MAX_VALUE - t ? Long.MAX_VALUE : sum + t;
            }
        }
        return sum;
    }

    Set<SKey> cyclicKeys() {
        Set<SKey> ret = new LinkedHashSet<>();
        for (int g = 0; g < 4; g++)
            if (analysis[g] != null) ret.addAll(analysis[g].getCyclic());
        return ret;
    }

    /** Pull sustain seeds for keys whose target is raised above the cyclic
     *  base, and repay borrowed seeds to the network once they are no
     *  longer needed. */
    void balanceBorrowed() {
        if (!getBaseMetaTileEntity().isServerSide() || !getProxy().isActive()) return;
        Ledger l = new Ledger();
        // Keys that still carry a loan are added even when the ledger no longer lists them, so old
        // debts still get repaid.
        Set<SKey> keys = new LinkedHashSet<>(l.dynamic.keySet());
        for (Map.Entry<SKey, SeedState> e : seeds.entrySet())
            if (e.getValue().borrowed > 0) keys.add(e.getKey());
        boolean changed = false;
        for (SKey k : keys) {
            long base = effectiveTarget(k);
            long want = Math.max(base, l.target(k));
            long held = l.held(k);
            // Only the part of the target above the cyclic base is pulled as a loan. Missing seeds
            // below the base are pulled by syncSeeds and are not recorded as borrowed.
            if (want > base && held < want) {
                // non-cyclic target: sustain-pull, tracked for repayment
                long got = pullSeed(k, want - held);
                // A failed or empty extraction leaves the loan unchanged and does not mark the
                // hatch dirty.
                if (got <= 0) continue;
                SeedState st = seeds.get(k);
                st.borrowed = satAdd(st.borrowed, got);
                changed = true;
            } else {
                SeedState st = seeds.get(k);
                if (st == null || st.borrowed <= 0) continue;
                // Repay no more than the debt, the surplus above the wanted level, and the stock
                // not committed to pending doses. Example: borrowed 10, held 15, want 8, stock 12,
                // pending 5 gives min(10, 7, 7) = 7.
                long n = Math.min(Math.min(st.borrowed, held - want), st.stock - l.pending(k));
                if (n > 0) {
                    // insertToMe returns the part the network refused, so only the amount actually
                    // inserted is taken off stock and debt.
                    long rest = insertToMe(k, n);
                    st.stock -= n - rest;
                    st.borrowed -= n - rest;
                    changed |= rest < n;
                }
                // only keep debt still covered by held stock above the cyclic base
                long keep = Math.min(st.borrowed, Math.max(0, l.held(k) - base));
                changed |= keep != st.borrowed;
                st.borrowed = keep;
            }
        }
        // Without a change the UI cache and dirty flag are left alone. This runs every 10 ticks.
        if (!changed) return;
        uiCacheTick = -1;
        func_70296_d();
    }

    /** Pull missing seeds up to the cyclic target and return excess stock above it. */
    void syncSeeds() {
        if (!getBaseMetaTileEntity().isServerSide() || !getProxy().isActive()) return;

        Ledger l = new Ledger();
        Set<SKey> keys = new LinkedHashSet<>(seeds.keySet());
        keys.addAll(cyclicKeys());
        for (SKey k : keys) {
            SeedState st = seeds.get(k);
            long have = l.held(k);
            long want = effectiveTarget(k);
            // excess is only returned above the higher of both targets,
            // so sustain loans are left alone
            long top = Math.max(want, l.target(k));
            if (have < want) pullSeed(k, want - have);
            else if (have > top && st != null) {
                // Stock reserved for pending doses is never returned. The amount is also capped at
                // the excess above top.
                long n = Math.min(have - top, st.stock - l.pending(k));
                if (n <= 0) continue;
                st.stock -= n;
                insertOrKeep(k, n);
            }
        }
        uiCacheTick = -1;
        func_70296_d();
    }

    /** Extract up to n of the key from the ME network into stock.
     *  Returns the amount actually drawn, so the sustain caller can track
     *  the loan it took out. */
    private long pullSeed(SKey k, long n) {
        // The flag is cleared in finally, so it is reset even when extraction throws.
        selfIo = true;
        try {
            IStorageGrid sg = getProxy().getStorage();
            IAEStack<?> got = k.isFluid()
                ? Platform.poweredExtraction(
                    getProxy().getEnergy(),
                    sg.getFluidInventory(),
                    (IAEFluidStack) k.toAE(n),
                    seedSource())
                : Platform.poweredExtraction(
                    getProxy().getEnergy(),
                    sg.getItemInventory(),
                    (IAEItemStack) k.toAE(n),
                    seedSource());
            if (got == null || got.getStackSize() <= 0) return 0;
            addStock(k, got.getStackSize());
            return got.getStackSize();
        } catch (GridAccessException e) {
            return 0;
        } finally {
            selfIo = false;
        }
    }

    /** Hand stock back to the network; whatever cannot be inserted stays stocked. */
    void returnSeeds() {
        if (!getBaseMetaTileEntity().isServerSide()) return;
        Ledger l = new Ledger();
        for (Map.Entry<SKey, SeedState> e : seeds.entrySet()) {
            SeedState st = e.getValue();
            // stock committed to pending doses stays
            long n = st.stock - l.pending(e.getKey());
            if (n <= 0) continue;
            // insertToMe returns the leftover, so refused amounts stay in stock.
            st.stock -= n - insertToMe(e.getKey(), n);
        }
        uiCacheTick = -1;
        func_70296_d();
    }

    /**
     * Clear all owed and in-flight seed counts without returning stock.
     */
    void forgetOwed() {
        // Only owed and in-flight counts are cleared. Stock and borrowed amounts are kept.
        for (SeedState s : seeds.values()) {
            s.owed = 0;
            s.flight = 0;
        }
        recountOwed();
        uiCacheTick = -1;
        func_70296_d();
    }

    @Override
    public void onBlockDestroyed() {
        removed = true;
        // The interceptor is unregistered first. Stock is then rebuilt from doses, handed to ME,
        // and only what remains is dropped.
        unregisterInterceptor();
        // inputs of buffered doses that are not paid from seeds go back to stock
        for (Dose d : doses) for (IAEStack<?> s : d.run)
            if (s != null && !isCircuit(s) && !d.pays(SKey.of(s))) addStock(SKey.of(s), doseAmount(s, d.runs));
        doses.clear();
        // return uncommitted seeds to ME
        try {
            returnSeeds();
        } catch (Exception ex) {
            MyMod.LOG.warn("cyclic seed return failed", ex);
        }
        IGregTechTileEntity te = getBaseMetaTileEntity();
        World w = te.getWorld();
        // drop what is left into the world (fluids as packets, at most
        // 256 item entities per key) instead of zeroing it
        for (Map.Entry<SKey, SeedState> e : seeds.entrySet()) {
            SKey k = e.getKey();
            SeedState st = e.getValue();
            if (st.stock <= 0) continue;
            if (k.isFluid()) {
                ItemStack pkt = ItemFluidPacket.newStack((IAEFluidStack) k.toAE(st.stock));
                if (pkt != null)
                    w.func_72838_d(
                        new EntityItem(
                            w,
                            te.getXCoord() + 0.5,
                            te.getYCoord() + 0.5,
                            te.getZCoord() + 0.5,
                            pkt));
                else MyMod.LOG.warn(jvmdowngrader$concat$onBlockDestroyed$1(String.valueOf(k), st.stock));
                // A fluid is zeroed even when no packet could be made. The loss is only logged.
                st.stock = 0;
                continue;
            }
            ItemStack template = ((IAEItemStack) k.st).getItemStack();
            // At least 1 per entity, so every spawned stack carries items even if the stack limit
            // reads 0. Example: 1000 items with a limit of 64 gives 15 full stacks and one of 40.
            int max = Math.max(1, template.func_77976_d());
            // Item entities are capped at 256 per key. Anything beyond that is logged and zeroed
            // below.
            for (int entities = 0; st.stock > 0 && entities < 256; entities++) {
                int n = (int) Math.min(st.stock, max);
                ItemStack drop = template.func_77946_l();
                drop.field_77994_a = n;
                w.func_72838_d(
                    new EntityItem(w, te.getXCoord() + 0.5, te.getYCoord() + 0.5, te.getZCoord() + 0.5, drop));
                st.stock -= n;
            }
            if (st.stock > 0) {
                MyMod.LOG.warn(jvmdowngrader$concat$onBlockDestroyed$1(String.valueOf(k), st.stock));
                st.stock = 0;
            }
        }
        // The parent runs last, after all seed stock has been handled.
        super.onBlockDestroyed();
    }

    @Override
    public void onRemoval() {
        // Set before the parent call, together with unregistering the interceptor, in all three
        // teardown paths.
        removed = true;
        unregisterInterceptor();
        super.onRemoval();
    }

    @Override
    public void onUnload() {
        removed = true;
        unregisterInterceptor();
        super.onUnload();
    }

    @Override
    public void onFirstTick(IGregTechTileEntity te) {
        super.onFirstTick(te);
        analysisDirty = true;
        interceptorCheck = true;
    }

    @Override
    public void gridChanged() {
        super.gridChanged();
        interceptorCheck = true;
    }

    boolean interceptorCheck = true;
    boolean hasOwed;
    boolean selfIo; // set while this hatch does its own ME extraction
    MachineSource seedSource;

    @Override
    public void onPostTick(IGregTechTileEntity te, long t) {
        if (te.isServerSide()) {
            // This is a reference comparison, so any replaced stack object, even an equal one,
            // marks analysis dirty.
            for (int i = 0; i < 36; i++) if (pattern[i] != analysedPattern[i]) {
                analysisDirty = true;
                break;
            }
            // re-analyse when the lane layout changed
            if (t % 100 == 0) {
                int sig = computeLaneSignature();
                if (sig != laneSignature) {
                    laneSignature = sig;
                    analysisDirty = true;
                }
            }
            // refund stranded doses once a second
            if (t % 20 == 0) refundStrandedDoses(t);
            if (analysisDirty && t >= nextAnalysisTick) {
                startAnalysis();
                // The throttle is only set when an analysis starts. A dirty flag raised sooner
                // waits until this tick.
                nextAnalysisTick = t + 10; // at most one analysis start every 10 ticks
            }
            if (analysisRun != null) driveAnalysis();
            if (t % 10 == 0) balanceBorrowed();
            drainDoses();
            // check the interceptor on request or once a second
            if ((t % 20 == 0 || interceptorCheck) && (hasOwed || !monitors.isEmpty())) registerInterceptor();
            interceptorCheck = false;
        }
        super.onPostTick(te, t);
    }

    // ---------- NBT save/load ----------

    private static NBTTagList writeSettings(List<LinkedHashMap<SKey, CycSetting>> settings) {
        NBTTagList list = new NBTTagList();
        for (int g = 0; g < settings.size(); g++) {
            for (Map.Entry<SKey, CycSetting> e : settings.get(g).entrySet()) {
                NBTTagCompound c = new NBTTagCompound();
                c.func_74768_a("g", g);
                // Keys are written with amount 1. Only their identity matters, and the amount is
                // stored separately as target.
                c.func_74782_a(
                    "k",
                    e.getKey()
                        .toAE(1)
                        .toNBTGeneric());
                c.func_74772_a("target", e.getValue().target);
                c.func_74757_a("out", e.getValue().output);
                c.func_74757_a("in", e.getValue().input);
                c.func_74768_a("tol", e.getValue().tol);
                list.func_74742_a(c);
            }
        }
        return list;
    }

    private void readSettings(NBTTagList list) {
        for (LinkedHashMap<SKey, CycSetting> m : settings) m.clear();
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound c = list.func_150305_b(i);
            int g = c.func_74762_e("g");
            // Entries for a group outside 0..3 are skipped. settings must already hold one map per
            // group for get(g).
            if (g < 0 || g >= 4) continue;
            IAEStack<?> k = IAEStack.fromNBTGeneric(c.func_74775_l("k"));
            if (k == null) continue;
            CycSetting s = new CycSetting();
            s.target = Math.max(0, c.func_74763_f("target"));
            s.output = c.func_74767_n("out");
            s.input = c.func_74767_n("in");
            // Tolerance is clamped to 0..100 and target to at least 0, whatever the save holds.
            s.tol = Math.max(0, Math.min(100, c.func_74762_e("tol")));
            settings.get(g)
                .put(SKey.of(k), s);
        }
    }

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        NBTTagList sl = new NBTTagList();
        for (Map.Entry<SKey, SeedState> e : seeds.entrySet()) {
            NBTTagCompound c = new NBTTagCompound();
            c.func_74782_a(
                "k",
                e.getKey()
                    .toAE(1)
                    .toNBTGeneric());
            c.func_74772_a("stock", e.getValue().stock);
            c.func_74772_a("owed", e.getValue().owed);
            c.func_74772_a("flight", e.getValue().flight);
            c.func_74772_a("borrowed", e.getValue().borrowed);
            sl.func_74742_a(c);
        }
        aNBT.func_74782_a("cycSeeds", sl);
        aNBT.func_74782_a("cycSettings", writeSettings(settings));
        aNBT.func_74768_a("cycMultiplier", cycMultiplier);
        aNBT.func_74757_a("cycAutoSeed", autoSeed);
        aNBT.func_74768_a("cycAutoSeedMult", autoSeedMult);
        aNBT.func_74768_a("cycAutoSeedChanceMult", autoSeedChanceMult);
        aNBT.func_74768_a("cycGrowth", growthPercent);
        // The arrays are cloned so the tag does not share storage with the live arrays.
        aNBT.func_74783_a("cycLanes", patternLane.clone());
        aNBT.func_74782_a("cycLaneOffsets", writeLaneOffsets());
        aNBT.func_74783_a("cycGroups", groupEnd.clone());
        NBTTagList dl = new NBTTagList();
        for (Dose d : doses) {
            NBTTagCompound c = new NBTTagCompound();
            c.func_74772_a("runs", d.runs);
            c.func_74768_a("lane", d.lane);
            c.func_74757_a("circuitsPaid", d.circuitsPaid);
            NBTTagList in = new NBTTagList();
            for (IAEStack<?> s : d.run) in.func_74742_a(s.toNBTGeneric());
            c.func_74782_a("in", in);
            if (d.pattern != null) c.func_74782_a("pattern", d.pattern.func_77955_b(new NBTTagCompound()));
            if (d.seed != null) {
                // growth is only stored for doses with seed accounting
                c.func_74757_a("growth", d.growth);
                c.func_74782_a("seed", writeAmounts(d.seed));
                c.func_74782_a("yield", writeAmounts(d.yield));
            }
            if (d.batch != null) c.func_74778_a("batch", d.batch);
            dl.func_74742_a(c);
        }
        aNBT.func_74782_a("cycDoses", dl);
        super.saveNBTData(aNBT);
    }

    private static NBTTagList writeAmounts(List<CycleAmount<SKey>> list) {
        NBTTagList l = new NBTTagList();
        for (CycleAmount<SKey> c : list) {
            NBTTagCompound t = new NBTTagCompound();
            t.func_74782_a(
                "k",
                c.key.toAE(1)
                    .toNBTGeneric());
            t.func_74772_a("n", c.amount);
            l.func_74742_a(t);
        }
        return l;
    }

    private static List<CycleAmount<SKey>> readAmounts(NBTTagList l) {
        List<CycleAmount<SKey>> ret = new ArrayList<>();
        for (int i = 0; i < l.func_74745_c(); i++) {
            NBTTagCompound t = l.func_150305_b(i);
            IAEStack<?> k = IAEStack.fromNBTGeneric(t.func_74775_l("k"));
            long n = t.func_74763_f("n");
            // Unreadable keys and non-positive amounts are dropped. The returned list is an
            // unmodifiable copy.
            if (k != null && n > 0) ret.add(new CycleAmount<>(SKey.of(k), n));
        }
        return J_U_List.copyOf(ret);
    }

    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        // Without the "x" tag, all cyclic state keeps its in-memory values and only the parent
        // loads.
        if (aNBT.func_74764_b("x")) {
            seeds.clear();
            NBTTagList sl = aNBT.func_150295_c("cycSeeds", 10);
            for (int i = 0; i < sl.func_74745_c(); i++) {
                NBTTagCompound c = sl.func_150305_b(i);
                IAEStack<?> k = IAEStack.fromNBTGeneric(c.func_74775_l("k"));
                if (k == null) continue;
                SeedState st = new SeedState();
                st.stock = Math.max(0, c.func_74763_f("stock"));
                st.owed = Math.max(0, c.func_74763_f("owed"));
                st.flight = Math.max(0, c.func_74763_f("flight"));
                st.borrowed = Math.max(0, c.func_74763_f("borrowed"));
                seeds.put(SKey.of(k), st);
            }
            readSettings(aNBT.func_150295_c("cycSettings", 10));
            // A missing tag reads as 0, so the multiplier falls back to 1.
            cycMultiplier = Math.max(1, aNBT.func_74762_e("cycMultiplier"));
            // A missing tag means auto seeding is on.
            autoSeed = !aNBT.func_74764_b("cycAutoSeed") || aNBT.func_74767_n("cycAutoSeed");
            if (aNBT.func_74764_b("cycAutoSeedMult"))
                autoSeedMult = Math.max(1, aNBT.func_74762_e("cycAutoSeedMult"));
            if (aNBT.func_74764_b("cycAutoSeedChanceMult"))
                autoSeedChanceMult = Math.max(1, aNBT.func_74762_e("cycAutoSeedChanceMult"));
            if (aNBT.func_74764_b("cycGrowth")) growthPercent = clampPercent(aNBT.func_74762_e("cycGrowth"));
            readPatternLanes(aNBT.func_74759_k("cycLanes"));
            readLaneOffsets(aNBT.func_150295_c("cycLaneOffsets", 10));
            int[] ge = aNBT.func_74759_k("cycGroups");
            // The stored group ends are only used if there are exactly three of them. Otherwise
            // the defaults 9, 18 and 27 stay.
            if (ge.length == 3) System.arraycopy(sanitizeGroups(ge), 0, groupEnd, 0, ge.length);
            doses.clear();
            NBTTagList dl = aNBT.func_150295_c("cycDoses", 10);
            for (int i = 0; i < dl.func_74745_c(); i++) {
                NBTTagCompound c = dl.func_150305_b(i);
                long runs = c.func_74763_f("runs");
                // Doses with no runs, or with no readable inputs, are dropped on load.
                if (runs <= 0) continue;
                NBTTagList in = c.func_150295_c("in", 10);
                List<IAEStack<?>> run = new ArrayList<>();
                for (int j = 0; j < in.func_74745_c(); j++) {
                    IAEStack<?> s = IAEStack.fromNBTGeneric(in.func_150305_b(j));
                    if (s != null) run.add(s);
                }
                if (!run.isEmpty()) {
                    ItemStack pattern = c.func_74764_b("pattern")
                        ? ItemStack.func_77949_a(c.func_74775_l("pattern"))
                        : null;
                    // doses without seed accounting load without growth
                    boolean paid = !c.func_74764_b("seed");
                    doses.add(
                        new Dose(
                            run,
                            runs,
                            Math.max(0, Math.min(8, c.func_74762_e("lane"))),
                            pattern,
                            c.func_74767_n("circuitsPaid"),
                            // growth travels with an accounting payload only
                            !paid && c.func_74767_n("growth"),
                            paid ? null : readAmounts(c.func_150295_c("seed", 10)),
                            paid ? null : readAmounts(c.func_150295_c("yield", 10)),
                            c.func_74764_b("batch") ? c.func_74779_i("batch") : null));
                }
            }
            // Owed totals are recounted from the loaded state, and analysis and the interceptor
            // are rechecked on the next tick.
            recountOwed();
            analysisDirty = true;
            interceptorCheck = true;
        }
        super.loadNBTData(aNBT);
    }

}
