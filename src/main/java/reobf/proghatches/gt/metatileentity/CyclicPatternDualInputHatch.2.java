package reobf.proghatches.gt.metatileentity;
import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEStack;
import appeng.me.cache.NetworkMonitor;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import reobf.proghatches.gt.metatileentity.chance.ChanceMark;
import reobf.proghatches.gt.metatileentity.cycle.CycleAmount;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalysis;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalyzer;
import reobf.proghatches.gt.metatileentity.cycle.CycleBalancing;
import reobf.proghatches.gt.metatileentity.cycle.CycleItemSetting;
import reobf.proghatches.gt.metatileentity.cycle.CycleLimits;
import reobf.proghatches.gt.metatileentity.cycle.CyclePattern;
import reobf.proghatches.gt.metatileentity.cycle.CycleWarning;
import reobf.proghatches.main.MyMod;

/**
 * A PatternDualInputHatch that analyses its patterns, split into four groups, for cycles
 * and publishes balanced cyclic patterns built from them.
 */
@IMetaTileEntity.SkipGenerateDescription
public class CyclicPatternDualInputHatch extends PatternDualInputHatch {

    /** Instance that delegates fluid support and page to the enclosing hatch. */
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

    static final CycleLimits LIMITS = new CycleLimits(36, 16, 400, 2_000_000L, 2_000_000_000L);

    // ---- settings ----
    final List<LinkedHashMap<SKey, CycSetting>> settings = new ArrayList<>();
    final ArrayDeque<Dose> doses = new ArrayDeque<>();
    int cycMultiplier = 1;
    boolean autoSeed = true;
    // Auto-seed target = multiplier × seed need; the chance multiplier applies when a balancing runs a chance-marked pattern.
    int autoSeedMult = 1;
    int autoSeedChanceMult = 4;
    /**
     * Boundaries are in column-major order, so the defaults make each group one column of 9 slots.
     */
    final int[] groupEnd = { 9, 18, 27 };

    // ---- analysis cache ----
    CycleAnalysis<SKey>[] analysis = new CycleAnalysis[4];
    final List<List<CycleWarning<SKey>>> hatchWarnings = new ArrayList<>();
    final ItemStack[] analysedPattern = new ItemStack[36];
    List<IAEStack<?>>[] memberRuns = new List[36];
    List<CycleAmount<SKey>>[] memberIn = new List[36];
    List<CycleAmount<SKey>>[] memberOut = new List[36];
    boolean analysisDirty = true;
    // ---- published mapping ----
    ICraftingPatternDetails[] published = new ICraftingPatternDetails[0];
    final HashMap<ICraftingPatternDetails, BalRef> lookup = new HashMap<>();
    long uiCacheTick = -1L;

    /** Lane of each pattern slot; 0 means this hatch. */
    final int[] patternLane;
    /** Offset of each bound lane, indexed by lane 1..8. */
    final int[][] laneOffset;
    /** Icon last seen for each lane. */
    final ItemStack[] laneIconSeen;
    /** Tick each lane was first seen unusable while holding doses. */
    final long[] laneBadSince;

    static final class SeedState {
        long stock;
        long owed;
        long flight;
        long borrowed;
    }

    /** Bounds of group g in visual order. */
    int groupStart(int g) { return g == 0 ? 0 : groupEnd[g - 1]; }

    int groupStop(int g) { return g == 3 ? 36 : groupEnd[g]; }

    static final class CycSetting {

        long target;
        boolean output = true;
        boolean input;
        int tol = 5;

        CycleItemSetting toCore() {
            return new CycleItemSetting(target, output, input, tol);
        }
    }

    /** The run as the hatch receives it: circuits are dropped unless the hatch is programmable. */
    static List<IAEStack<?>> runFor(BufferedDualInputHatch t, List<IAEStack<?>> run) {
        // A programmable hatch gets the same list instance, not a copy.
        if (t.program) return run;
        List<IAEStack<?>> r = new ArrayList<>(run.size());
        for (IAEStack<?> s : run) if (!isCircuit(s)) r.add(s);
        return r;
    }

    boolean laneHasDoses(int lane) {
        for (Dose d : doses) if (d.lane == lane) return true;
        return false;
    }

    /** A lane that holds doses but stays unusable for 200 ticks has its doses refunded, together with the rest of their batches. */
    private void refundStrandedDoses(long now) {
        for (int l = 1; l <= 8; l++) {
            // Lane states 1 and 2 count as usable. A lane with no doses, or a usable one, resets
            // its timer, and 0 means the lane is not being timed.
            if (!laneHasDoses(l)) { laneBadSince[l] = 0; continue; }
            int s = laneState(l);
            if (s == 1 || s == 2) { laneBadSince[l] = 0; continue; }
            if (laneBadSince[l] == 0) { laneBadSince[l] = now; continue; }
            // The first unusable tick only starts the timer. Refunds begin 200 ticks later.
            if (now - laneBadSince[l] < 200) continue;
            java.util.Set<String> batches = new java.util.HashSet<>();
            // Doses on other lanes that share a batch with this lane's doses are refunded with
            // them, so no batch is left half delivered.
            for (Dose d : doses) if (d.lane == l && d.batch != null) batches.add(d.batch);
            java.util.List<Dose> stranded = new java.util.ArrayList<>();
            for (java.util.Iterator<Dose> it = doses.iterator(); it.hasNext();) {
                Dose d = it.next();
                // Stranded doses leave the queue before any refund runs.
                if (d.lane == l || (d.batch != null && batches.contains(d.batch))) { stranded.add(d); it.remove(); }
            }
            for (Dose d : stranded) refundDose(d);
            MyMod.LOG.warn("stranded doses: lane " + l + " dead, refunded " + stranded.size());
            laneBadSince[l] = 0;
            func_70296_d();
        }
    }

    /** Refunds and drops every dose of the named batches. */
    void abortBatches(Set<String> batches) {
        // An empty set changes nothing and does not mark the tile dirty.
        if (batches.isEmpty()) return;
        List<Dose> drop = new ArrayList<>();
        for (Iterator<Dose> it = doses.iterator(); it.hasNext();) {
            Dose d = it.next();
            if (d.batch != null && batches.contains(d.batch)) { drop.add(d); it.remove(); }
        }
        for (Dose d : drop) refundDose(d);
        func_70296_d();
    }

    private NBTTagList writeLaneOffsets() {
        NBTTagList list = new NBTTagList();
        for (int l = 1; l <= 8; l++) {
            // Unbound lanes are not written. The reader clears every lane first, so they read back
            // unbound.
            if (laneOffset[l] == null) continue;
            NBTTagCompound c = new NBTTagCompound();
            c.func_74768_a("l", l);
            c.func_74768_a("dx", laneOffset[l][0]);
            c.func_74768_a("dy", laneOffset[l][1]);
            c.func_74768_a("dz", laneOffset[l][2]);
            list.func_74742_a(c);
        }
        return list;
    }

    private void readLaneOffsets(NBTTagList list) {
        // Cached icons are cleared too, so they are seen again against the loaded offsets.
        Arrays.fill(laneOffset, null);
        java.util.Arrays.fill(laneIconSeen, null);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound c = list.func_150305_b(i);
            int l = c.func_74762_e("l");
            // Entries with lane numbers outside 1..8 are ignored.
            if (l >= 1 && l <= 8) laneOffset[l] = new int[] { c.func_74762_e("dx"), c.func_74762_e("dy"), c.func_74762_e("dz") };
        }
    }

    /** Row-major slot (4 per row) to column-major order, and back. */
    static int order(int slot) {
        // Slot 5 (row 1, column 1) maps to order 1*9 + 1 = 10, and slotAt(10) = 1*4 + 1 = 5 gives
        // it back. The two are inverses for 0..35 only.
        return ((slot % 4) * 9) + slot / 4;
    }

    static int slotAt(int order) {
        return ((order % 9) * 4) + order / 9;
    }

    /** Which group a row-major visual slot belongs to. */
    int groupOf(int slot) {
        int o = order(slot);
        int g = 0;
        while (g < 3 && o >= groupEnd[g]) g++;
        return g;
    }

    /** Clamp a persisted or synced boundary triple to valid, ascending order. */
    static int[] sanitizeGroups(int[] src) {
        int[] e = Arrays.copyOf(src, 3);
        // Clamping to 0..36 and sorting keeps groupStart(g) <= groupStop(g) for every group, so
        // the visual walk never runs backwards.
        for (int i = 0; i < e.length; i++) e[i] = Math.max(0, Math.min(36, e[i]));
        Arrays.sort(e);
        return e;
    }

    /** 6 bits per boundary pack the whole config into 18; unpack re-sanitizes so a corrupted buffer reads back valid. */
    static int packGroups(int[] e) {
        // Each boundary fits in 6 bits only because sanitized values are at most 36. The defaults
        // {9, 18, 27} pack to 9 + 1152 + 110592 = 111753.
        return e[0] | (e[1] << 6) | (e[2] << 12);
    }

    static int[] unpackGroups(int v) {
        // Masked fields can reach 63 and are clamped back to 36.
        return sanitizeGroups(new int[] { v & 63, (v >> 6) & 63, (v >> 12) & 63 });
    }

    /** Applies new group boundaries and marks the analysis dirty. */
    void setGroups(int[] e) {
        // An unchanged triple returns early, so no new analysis starts. e must hold exactly 3
        // entries.
        if (java.util.Arrays.equals(e, groupEnd)) return;
        System.arraycopy(e, 0, groupEnd, 0, groupEnd.length);
        analysisDirty = true;
        uiCacheTick = -1L;
        func_70296_d();
    }

    /** Copies lane assignments, clamped to 0..8; missing entries become 0. */
    private void readPatternLanes(int[] src) {
        // A source shorter than the slot array leaves the remaining slots on lane 0.
        for (int i = 0; i < patternLane.length; i++) patternLane[i] = i < src.length ? Math.max(0, Math.min(8, src[i])) : 0;
    }

    /** State of the staged analysis: the four groups are solved one after another across ticks. A group whose targets were raised is solved a second time. */
    static final class AnalysisRun {

        final List<List<CyclePattern<SKey>>> pats = new ArrayList<>();
        int group; // next group to solve
        boolean second;
        boolean redo;
        boolean withdrawn;
        CycleAnalyzer.Job<SKey> job; // running solve for this group
    }

    /** Analysis time budget (nanoseconds) shared by all hatches within one server tick. */
    static long sliceTick = Long.MIN_VALUE;
    static long sliceLeft;
    AnalysisRun analysisRun;
    final SeedInput seedInput;
    final List<WeakReference<NetworkMonitor<?>>> monitors;
    final long[][] cTarget;
    final boolean[][] cOut;
    final boolean[][] cIn;
    final int[][] cTol;
    final int[] cRows;
    final String[][] cRowLine;
    final String[] cReport;
    final String[] cSummary;
    final ItemStack[][] cIcon;
    final int[] cLevel;
    private final String[][] sRowLine;
    private final String[] sReport;
    private final String[] sSummary;
    private final ItemStack[][] sIcon;
    private final int[] sLevel;
    static final int STRIPE_DARK = 0x50000000;
    static final int STRIPE_LIGHT = 0x60FFFFFF;

    /** Remaining budget for this tick; refilled once per tick, shrinking as the world tick time grows. */
    private static long analysisSlice() {
        MinecraftServer srv = MinecraftServer.func_71276_C();
        // With no server the tick reads as 0, so the budget is refilled only once.
        long tick = srv == null ? 0 : srv.func_71259_af();
        if (tick != sliceTick) {
            sliceTick = tick;
            double t = RecipeFilterCRIB.getWorldTickTimeAll();
            // Below 0.05 the budget is 4,000,000 ns. From 0.05 to 0.1 it falls linearly, so 0.075
            // gives 4,000,000 - 0.5 * 3,500,000 = 2,250,000. From 0.1 up it is 500,000.
            sliceLeft = t < 0.05 ? 4_000_000L : t < 0.1 ? (long) (4_000_000 - (t - 0.05) / 0.05 * 3_500_000) : 500_000;
        }
        // sliceLeft goes negative when a step overshoots. Later callers in the same tick then get
        // 0.
        return Math.max(0L, sliceLeft);
    }

    /** Spends the tick's budget on the running analysis. */
    private void driveAnalysis() {
        AnalysisRun r = analysisRun;
        long start = analysisSlice(), used = 0;
        long t0 = System.nanoTime();
        // The loop ends once the run publishes, because advanceAnalysis nulls analysisRun. It also
        // ends when the budget is spent, which is checked only between steps. A budget of 0 runs
        // no step.
        while (analysisRun == r && used < start) {
            advanceAnalysis(r);
            used = System.nanoTime() - t0;
        }
        sliceLeft -= used;
        // A run that did not finish within its budget withdraws the published patterns until it completes.
        if (analysisRun == r && !r.withdrawn) withdraw(r);
    }

    /** Hides the published patterns while the analysis is still running. */
    private void withdraw(AnalysisRun r) {
        r.withdrawn = true;
        uiCacheTick = -1L;
        // With nothing published, only the flag and UI cache change, and no pattern sync is
        // requested.
        if (published.length == 0) return; // nothing published
        lookup.clear();
        published = new ICraftingPatternDetails[0];
        rebuildOffered();
        needPatternSync = true;
    }

    /** True while a running analysis has withdrawn the published patterns. */
    private boolean analysing() {
        return analysisRun != null && analysisRun.withdrawn;
    }

    /** Steps the current group's solve; a finished group moves on to the next, and after the last one the result is published. */
    private void advanceAnalysis(AnalysisRun r) {
        LinkedHashMap<SKey, CycSetting> gs = settings.get(r.group);
        if (r.job == null) r.job = new CycleAnalyzer.Job<>(r.pats.get(r.group), coreSettings(gs), cycMultiplier, LIMITS);
        CycleAnalysis<SKey> a;
        try {
            // An unfinished job is kept and resumed on the next call.
            if (!r.job.step(50_000)) return;
            a = r.job.result();
        } catch (RuntimeException e) {
            MyMod.LOG.error("cyclic pattern analysis failed", e);
            // A failed solve falls back to the analysis of an empty pattern list, so that group
            // publishes nothing and the run still moves on.
            a = CycleAnalyzer.analyze(new ArrayList<>(), coreSettings(gs), cycMultiplier, LIMITS);
        }
        // The job is dropped so that a second pass builds a new one from the raised targets.
        r.job = null;

        if (autoSeed && raiseTargets(a, gs)) {
            // Each group is solved again at most once per run.
            if (!r.second) {
                r.second = true; // solve this group again with the raised targets
                return;
            }
            // Targets that still rise on the second pass trigger one more full run after
            // publishing. It repeats until the targets settle.
            r.redo = true; // still rising: analyse again after publishing
        }
        for (SKey k : a.getCyclic()) if (!gs.containsKey(k)) {
            gs.put(k, new CycSetting()); // default settings
        }
        analysis[r.group] = a;
        List<SKey> cyc = a.getCyclic();
        // More than 8 cyclic keys add a warning carrying the count and the limit of 8.
        if (cyc.size() > 8) hatchWarnings.get(r.group)
            .add(new CycleWarning<>(CycleWarning.Code.ROWS_HIDDEN, null, -1, cyc.size(), 8L));

        // Reset so the next group gets its own second pass.
        r.second = false;
        if (++r.group < 4) return;
        // Every group solved: publish.
        analysisRun = null;
        publish();
        if (r.redo) analysisDirty = true;
        needPatternSync = true;
        uiCacheTick = -1L;
        func_70296_d();
    }

    /** Reads every group's patterns into a snapshot and starts a new staged analysis run. */
    void startAnalysis() {
        World w = getBaseMetaTileEntity().getWorld();
        // Slots that are rejected below stay null, and publish drops every balancing that uses
        // them.
        Arrays.fill(memberRuns, null);
        Arrays.fill(memberIn, null);
        Arrays.fill(memberOut, null);

        AnalysisRun ar = new AnalysisRun();
        // Withdrawn patterns stay hidden across a restart until the new run publishes.
        ar.withdrawn = analysisRun != null && analysisRun.withdrawn; // a restart keeps the withdrawn state
        for (int g = 0; g < 4; g++) {
            List<CycleWarning<SKey>> hw = hatchWarnings.get(g);
            hw.clear();

            List<CyclePattern<SKey>> pats = new ArrayList<>();
            Set<SKey> consumed = new HashSet<>();
            Set<SKey> produced = new HashSet<>();
            // Walk the group in visual order.
            for (int o = groupStart(g); o < groupStop(g); o++) {
                int s = slotAt(o);
                ItemStack st = pattern[s];
                // The stack seen at analysis time, null included, is what chance marks are read
                // from later.
                analysedPattern[s] = st;
                if (st == null) continue;

                ICraftingPatternDetails d = null;
                try {
                    Item item = st.func_77973_b();
                    if (item instanceof ICraftingPatternItem pi) {
                        d = pi.getPatternForItem(st, w);
                    }
                } catch (Exception e) {
                    // treat as invalid below
                }
                // Only processing patterns are accepted. Crafting-table patterns and unreadable
                // stacks are both warned as invalid.
                if (d == null || d.isCraftable()) {
                    hw.add(new CycleWarning<>(CycleWarning.Code.INVALID_PATTERN, null, s, 0, 0));
                } else if (d.canSubstitute()) {
                    hw.add(new CycleWarning<>(CycleWarning.Code.SUBSTITUTION, null, s, 0, 0));
                } else {
                    // Amounts come from the condensed lists; the run keeps the raw inputs.
                    List<CycleAmount<SKey>> in, out;
                    List<IAEStack<?>> run = new ArrayList<>();
                    try {
                        in = toAmounts(d.getCondensedAEInputs());
                        out = toAmounts(d.getCondensedAEOutputs());
                        IAEStack<?>[] raw = d.getAEInputs();
                        // Without raw inputs the condensed list is used as the run.
                        if (raw == null) raw = d.getCondensedAEInputs();
                        if (raw != null) for (IAEStack<?> x : raw) {
                            // Null and zero-sized entries are dropped. The rest are copied so the
                            // pattern's own stacks are never shared.
                            if (x != null && x.getStackSize() > 0) run.add(x.copy());
                        }
                    } catch (RuntimeException e) {
                        hw.add(new CycleWarning<>(CycleWarning.Code.INVALID_PATTERN, null, s, 0, 0));
                        continue;
                    }
                    if (out.isEmpty() || run.isEmpty()) {
                        hw.add(new CycleWarning<>(CycleWarning.Code.INVALID_PATTERN, null, s, 0, 0));
                        continue;
                    }
                    // A run that cannot be staged on its lane's hatch is rejected.
                    BufferedDualInputHatch stager = patternLane[s] == 0 ? this : laneHatch(patternLane[s]);
                    if (stager != null && stager.stageParts(toParts(run)) == null) {
                        hw.add(new CycleWarning<>(CycleWarning.Code.TOO_LARGE_TO_STAGE, null, s, 0, 0));
                        continue;
                    }
                    try {
                        pats.add(new CyclePattern<>(s, in, out));
                    } catch (IllegalArgumentException e) {
                        // rejected by CyclePattern
                        hw.add(new CycleWarning<>(CycleWarning.Code.INVALID_PATTERN, null, s, 0, 0));
                        continue;
                    }
                    memberRuns[s] = run;
                    memberIn[s] = in;
                    memberOut[s] = out;
                    // Keys both consumed and produced within the group are cyclic.
                    for (CycleAmount<SKey> c : in) consumed.add(c.key);
                    for (CycleAmount<SKey> c : out) produced.add(c.key);
                }
            }

            LinkedHashMap<SKey, CycSetting> gs = settings.get(g);
            // A key is cyclic only when the same group both consumes and produces it. Keys that
            // already have settings keep them.
            for (SKey k : consumed) if (produced.contains(k) && !gs.containsKey(k)) {
                CycSetting cs = new CycSetting();
                cs.output = true;
                gs.put(k, cs); // new cyclic key gets default settings
            }

            ar.pats.add(pats);
        }
        analysisRun = ar;

        analysisDirty = false;
        uiCacheTick = -1L;
    }

    private static Map<SKey, CycleItemSetting> coreSettings(Map<SKey, CycSetting> gs) {
        Map<SKey, CycleItemSetting> cs = new HashMap<>();
        for (Map.Entry<SKey, CycSetting> e : gs.entrySet()) cs.put(e.getKey(), e.getValue().toCore());
        return cs;
    }

    /** Raises seed targets to the scaled seed need of each balancing; returns whether any target changed. */
    private boolean raiseTargets(CycleAnalysis<SKey> a, Map<SKey, CycSetting> gs) {
        boolean changed = false;
        for (CycleBalancing<SKey> b : a.getBalancings()) {
            if (b.getNetInputs().isEmpty()) continue; // no net inputs: nothing to seed for
            boolean oversized = false;
            for (CycleAmount<SKey> c : b.getSeedNeed()) if (c.amount == Long.MAX_VALUE) oversized = true;
            if (oversized) continue; // unbounded seed need
            // Balancings that run a chance-marked pattern use the chance multiplier.
            long mult = Math.max(1, runsChance(b) ? autoSeedChanceMult : autoSeedMult);
            for (CycleAmount<SKey> c : b.getSeedNeed()) {
                CycSetting s = gs.get(c.key);
                long want;
                try { want = Math.multiplyExact(c.amount, mult); }
                catch (ArithmeticException e) { continue; } // overflowing target is left unchanged
                // Targets only ever rise. Keys without a setting are skipped.
                if (s != null && s.target < want) { s.target = want; changed = true; }
            }
        }
        return changed;
    }

    private boolean runsChance(CycleBalancing<SKey> b) {
        int[] ids = b.getPatternIds();
        long[] runs = b.getRuns();
        // Only members that actually run (runs > 0) and have in-range ids are checked for a chance
        // mark.
        for (int j = 0; j < ids.length; j++) if (runs[j] > 0 && ids[j] >= 0 && ids[j] < analysedPattern.length && ChanceMark.isMarked(analysedPattern[ids[j]])) return true;
        return false;
    }

    /** Rebuilds the published cyclic patterns from the analysis, one per publishable balancing. */
    void publish() {
        // The lookup is rebuilt from scratch, so stale details never map to a balancing.
        lookup.clear();
        List<ICraftingPatternDetails> list = new ArrayList<>();
        World w = getBaseMetaTileEntity().getWorld();
        for (int g = 0; g < 4; g++)
         if (analysis[g] != null) for (CycleBalancing<SKey> bal : analysis[g].getPublishable()) {
            int[] ids = bal.getPatternIds();
            long[] runs = bal.getRuns();
            List<IAEStack<?>>[] mr = new List[ids.length];
            int[] lanes = new int[ids.length];
            ItemStack[] mp = new ItemStack[ids.length];
            boolean ok = true;
            for (int j = 0; j < ids.length; j++) {
                // An id outside the slot range, or a slot rejected during analysis, makes the
                // whole balancing unpublishable.
                mr[j] = ids[j] >= 0 && ids[j] < memberRuns.length ? memberRuns[ids[j]] : null;
                if (mr[j] == null) ok = false;
                else {
                    lanes[j] = patternLane[ids[j]];
                    if (ChanceMark.isMarked(analysedPattern[ids[j]])) mp[j] = analysedPattern[ids[j]];
                }
                // A member that runs must sit on a usable lane.
                if (mr[j] != null && runs[j] > 0 && !laneUsable(lanes[j])) {
                    ok = false;
                    CycleWarning<SKey> lw = new CycleWarning<>(CycleWarning.Code.LANE_UNBOUND, null, ids[j], lanes[j], 0);
                    // Each warning is added to the group's list at most once, even when publish
                    // runs again.
                    if (!hatchWarnings.get(g).contains(lw)) hatchWarnings.get(g).add(lw);
                }
            }
            if (!ok) continue;

            List<CycleAmount<SKey>> inputs;
            // An overflow while scaling inputs skips only this balancing.
            try { inputs = executionInputs(bal, mr); }
            catch (ArithmeticException e) {
                CycleWarning<SKey> warning = new CycleWarning<>(CycleWarning.Code.OVERFLOW, null, -1, 0, 0);
                if (!hatchWarnings.get(g).contains(warning)) hatchWarnings.get(g).add(warning);
                continue;
            }
            ItemStack ps = buildCyclicPatternStack(g, bal, inputs);
            if (ps == null) continue;
            ICraftingPatternDetails det = null;
            try {
                det = ((ICraftingPatternItem) ps.func_77973_b()).getPatternForItem(ps, w);
            } catch (Exception e) {
                // skip this balancing
            }
            // When an equal pattern is already published, the first balancing keeps it and later
            // ones are dropped.
            if (det == null || lookup.containsKey(det)) continue;
            Set<SKey> cyc = new java.util.HashSet<>(analysis[g].getCyclic());
            @SuppressWarnings("unchecked")
            List<CycleAmount<SKey>>[] seedOf = new List[ids.length];
            @SuppressWarnings("unchecked")
            List<CycleAmount<SKey>>[] yieldOf = new List[ids.length];
            for (int j = 0; j < ids.length; j++) {
                // ids are all in range here, because any bad id set ok to false above.
                seedOf[j] = cyclicPart(memberIn[ids[j]], cyc);
                yieldOf[j] = cyclicPart(memberOut[ids[j]], cyc);
            }
            lookup.put(det, new BalRef(g, bal, mr, lanes, mp, inputs, seedOf, yieldOf, cyclicPart(bal.getNetInputs(), cyc)));
            list.add(det);
        }
        // published is replaced only after the whole list is built.
        published = list.toArray(new ICraftingPatternDetails[0]);
        rebuildOffered();
    }
}
