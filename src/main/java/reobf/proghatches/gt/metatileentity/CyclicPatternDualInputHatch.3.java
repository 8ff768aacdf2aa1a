package reobf.proghatches.gt.metatileentity;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.util.inv.MEInventoryCrafting;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;

import codechicken.nei.ItemStackMap;
import codechicken.nei.ItemStackSet;
import com.glodblock.github.common.item.ItemFluidPacket;
import com.glodblock.github.loader.ItemAndBlockHolder;
import com.glodblock.github.util.FluidPatternDetails;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fluids.FluidStack;

import org.apache.commons.lang3.tuple.Pair;

import reobf.proghatches.gt.metatileentity.cycle.CycleAmount;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalyzer;
import reobf.proghatches.gt.metatileentity.cycle.CycleBalancing;
import reobf.proghatches.gt.metatileentity.cycle.CycleItemSetting;
import reobf.proghatches.gt.metatileentity.cycle.CyclePattern;
import reobf.proghatches.gt.metatileentity.util.PushStaging;
import reobf.proghatches.main.MyMod;

@IMetaTileEntity.SkipGenerateDescription
public class CyclicPatternDualInputHatch extends PatternDualInputHatch {

    /**
     * Inner instance that takes supportsFluids and page from the enclosing hatch.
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

    /**
     * Insertion order is kept for iteration.
     */
    final LinkedHashMap<SKey, SeedState> seeds = new LinkedHashMap<>();
    final ArrayDeque<Dose> doses = new ArrayDeque<>(); // FIFO: oldest first
    int cycMultiplier = 1;
    int growthPercent = 50;
    boolean analysisDirty = true;
    ICraftingPatternDetails[] published = new ICraftingPatternDetails[0];
    ICraftingPatternDetails[] offered = new ICraftingPatternDetails[0];
    final HashMap<ICraftingPatternDetails, BalRef> lookup = new HashMap<>();

    static final class SeedState {

        long stock, owed, flight, borrowed;
    }

    // Per-input config: a target amount and output/input flags.
    static final class CycSetting {

        long target;
        boolean output = true, input = false;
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

    // Wraps every published pattern with the cycle multiplier when it is above 1.
    void rebuildOffered() {
        ICraftingPatternDetails[] o = new ICraftingPatternDetails[published.length];
        for (int i = 0; i < published.length; i++)
            o[i] = cycMultiplier > 1 ? new PatternDualInputHatch.DA(published[i], cycMultiplier) : published[i];
        offered = o;
    }

    private static String join(long[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(a[i]);
        }
        return sb.toString();
    }

    private static String join(int[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(a[i]);
        }
        return sb.toString();
    }

    // Net inputs of the balancing plus the programming circuits of every member that runs.
    static List<CycleAmount<SKey>> executionInputs(CycleBalancing<SKey> balancing, List<IAEStack<?>>[] members) {
        LinkedHashMap<SKey, Long> amounts = new LinkedHashMap<>();
        // Overflow throws ArithmeticException to the caller.
        for (CycleAmount<SKey> input : balancing.getNetInputs()) amounts.merge(input.key, input.amount, Math::addExact);
        long[] runs = balancing.getRuns();
        for (int i = 0; i < runs.length; i++) {
            // Circuits are added only for members that actually run, scaled by their run count.
            if (runs[i] <= 0L) continue;
            for (IAEStack<?> input : members[i]) {
                if (isCircuit(input)) {
                    long amount = Math.multiplyExact(input.getStackSize(), runs[i]);
                    amounts.merge(SKey.of(input), amount, Math::addExact);
                }
            }
        }
        List<CycleAmount<SKey>> result = new ArrayList<>();
        for (Map.Entry<SKey, Long> input : amounts.entrySet())
            result.add(new CycleAmount<>(input.getKey(), input.getValue()));
        return List.copyOf(result);
    }

    // Encodes a fluid pattern carrying the group index, run counts and pattern ids; null when inputs or outputs are empty.
    ItemStack buildCyclicPatternStack(int g, CycleBalancing<SKey> b, List<CycleAmount<SKey>> executionInputs) {
        List<IAEStack<?>> inputs = new ArrayList<>();
        for (CycleAmount<SKey> c : executionInputs) inputs.add(c.key.toAE(c.amount));
        List<IAEStack<?>> outputs = new ArrayList<>();
        for (CycleAmount<SKey> c : b.getNetOutputs()) outputs.add(c.key.toAE(c.amount));
        // A pattern with no inputs or no outputs is not encoded.
        if (inputs.isEmpty() || outputs.isEmpty()) return null;
        ItemStack patternStack = new ItemStack(ItemAndBlockHolder.PATTERN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagList tag2;
        tag.func_74782_a("Inputs", tag2 = FluidPatternDetails.writeStackArray(inputs.toArray(new IAEStack[0])));
        tag.func_74782_a("in", tag2.func_74737_b());
        tag.func_74782_a("Outputs", tag2 = FluidPatternDetails.writeStackArray(outputs.toArray(new IAEStack[0])));
        tag.func_74782_a("out", tag2.func_74737_b());
        tag.func_74768_a("combine", 0);
        tag.func_74757_a("beSubstitute", false);
        NBTTagCompound c = new NBTTagCompound();
        c.func_74768_a("g", g);
        // Runs and pattern ids are comma-joined. For example, runs {2,0,5} are stored as "2,0,5".
        c.func_74778_a("x", join(b.getRuns()));
        c.func_74778_a("s", join(b.getPatternIds()));
        tag.func_74782_a("phCyclic", c);
        patternStack.func_77982_d(tag);
        return patternStack;
    }

    @Override
    public void provideCrafting(ICraftingProviderHelper h) {
        if (!isActive()) return;
        for (ICraftingPatternDetails d : offered) h.addCraftingOption(this, d);
    }

    @Override
    public boolean allowsPatternOptimization() {
        // Pattern optimization is turned off, and optimize does nothing.
        return false;
    }

    @Override
    public void optimize(ItemStackMap<Pair<Object, Integer>> m) {}

    @Override
    public void blacklist(ItemStackSet black) {
        // Both the plain and the multiplier-wrapped patterns are blacklisted.
        for (ICraftingPatternDetails p : published) black.add(p.getPattern());
        for (ICraftingPatternDetails p : offered) black.add(p.getPattern());
    }

    void setCycMultiplier(long v) {
        // Clamped to 1..Integer.MAX_VALUE. For example, 0 becomes 1 and 5000000000 becomes
        // Integer.MAX_VALUE.
        int nv = (int) Math.max(1, Math.min((long) Integer.MAX_VALUE, v));
        // An unchanged value does not mark the analysis dirty.
        if (nv == cycMultiplier) return;
        cycMultiplier = nv;
        analysisDirty = true;
        func_70296_d();
    }

    // Accepts a push only when all start seeds are available and every lane can stage its run; then books the owed
    // seeds, stocks the cyclic inputs and queues one dose per running member.
    @Override
    public boolean pushPattern(ICraftingPatternDetails details, InventoryCrafting table) {
        if (!isActive() && !skipActiveCheck) return false;
        if (!getBaseMetaTileEntity().isServerSide()) return false;
        // Lookup is keyed by the base pattern, so patterns wrapped with the multiplier still
        // resolve.
        BalRef ref = lookup.get(RecipeFilterCRIB.basePattern(details));
        if (ref == null) return false;
        boolean ahead = growthPercent > 0 && ref.ahead();
        // A push needs an empty input buffer. Without ahead mode it also needs an empty dose
        // queue, so only one cyclic batch is in progress at a time.
        if (!isInputEmpty() || !(ahead || doses.isEmpty())) return false;
        // Zero copies means the table does not match the pattern's inputs exactly.
        long k = copiesFromTable(table, ref.inputs);
        if (k <= 0L) return false;
        Ledger ledger = ahead ? new Ledger() : null;
        Map<SKey, Long> owe = new LinkedHashMap<>();
        Map<SKey, Long> supplied = new LinkedHashMap<>();
        List<Dose> add = new ArrayList<>();
        try {
            for (CycleAmount<SKey> c : ref.bal.getStart()) {
                SeedState st = seeds.get(c.key);
                // In ahead mode each start seed is checked against the ledger's held amount (stock
                // plus owed minus pending). Otherwise the current stock must cover the amount
                // times k.
                boolean ok = ahead ? ledger.held(c.key) >= c.amount
                    : st != null && st.stock >= Math.multiplyExact(c.amount, k);
                if (!ok) return false;
            }
            for (CycleAmount<SKey> c : ref.bal.getSeeds()) {
                SeedState st = seeds.get(c.key);
                owe.put(c.key, Math.addExact(st == null ? 0L : st.owed, Math.multiplyExact(c.amount, k)));
            }
            for (CycleAmount<SKey> c : ref.cyclicInputs) supplied.put(c.key, Math.multiplyExact(c.amount, k));
            long[] runs = ref.bal.getRuns();
            // Every lane is test-staged before anything is booked, so a lane that cannot take its
            // run rejects the whole push and leaves the state unchanged.
            for (int j = 0; j < runs.length; j++) {
                if (runs[j] > 0L && ref.memberLane[j] != 0) {
                    BufferedDualInputHatch t = laneHatch(ref.memberLane[j]);
                    if (t == null || t.stageParts(toParts(runFor(t, ref.memberRun[j]))) == null) return false;
                }
            }
            for (int j = 0; j < runs.length; j++) {
                if (runs[j] > 0L) add.add(new Dose(ref.memberRun[j], Math.multiplyExact(runs[j], k), ref.memberLane[j],
                    ref.memberPattern[j], true, ref.bal.isGrowth(j), ref.memberSeed[j], ref.memberYield[j], ref.batch));
            }
        } catch (ArithmeticException e) {
            return false;
        }
        // State is written only after every check has passed. Owed replaces the old value, which
        // already included the previous owed amount.
        for (Map.Entry<SKey, Long> e : owe.entrySet())
            seeds.computeIfAbsent(e.getKey(), x -> new SeedState()).owed = e.getValue();
        for (Map.Entry<SKey, Long> e : supplied.entrySet()) addStock(e.getKey(), e.getValue());
        for (Dose d : add) queue(d);
        recountOwed();
        func_70296_d();
        registerInterceptor();
        drainDoses();
        return true;
    }

    // Merges into a queued dose doing the same work when the run count does not overflow.
    void queue(Dose d) {
        // Only the first dose doing the same work absorbs the new runs. Otherwise the dose goes to
        // the tail, keeping FIFO order.
        for (Dose o : doses) {
            if (o.sameWork(d) && o.runs <= Long.MAX_VALUE - d.runs) {
                o.runs += d.runs;
                return;
            }
        }
        doses.add(d);
    }

    @Override
    public int[] pushPatternMulti(ICraftingPatternDetails d, InventoryCrafting t, int maxTodo) {
        // Multi-push always reports zero pushed, so only pushPattern does work.
        return new int[]{0};
    }

    @Override
    public boolean isBusy() {
        // Queued doses make the hatch busy only when no pattern accepts pushes ahead.
        return !isInputEmpty() || !doses.isEmpty() && !acceptsAhead();
    }

    boolean acceptsAhead() {
        if (growthPercent <= 0) return false;
        for (BalRef r : lookup.values()) if (r.ahead()) return true;
        return false;
    }

    static int clampPercent(int v) {
        return Math.max(0, Math.min(100, v));
    }

    static long satAdd(long a, long b) {
        // Saturates at Long.MAX_VALUE for a non-negative b.
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }

    static long satMul(long a, long b) {
        // The a == 0 guard avoids dividing by zero. For example, a=3 with b above Long.MAX_VALUE/3
        // saturates to Long.MAX_VALUE.
        return (a == 0 || b <= Long.MAX_VALUE / a) ? a * b : Long.MAX_VALUE;
    }

    /**
     * Amount of the given key in the list (0 if absent).
     */
    static long amountOf(List<CycleAmount<SKey>> list, SKey k) {
        if (list != null) for (CycleAmount<SKey> c : list) if (c.key.equals(k)) return c.amount;
        return 0L;
    }

    // Seed bookkeeping over the queued doses: pending seed demand per key, and a growth target scaled by
    // growthPercent from the net seed use of non-growth doses.
    final class Ledger {

        final Map<SKey, Long> pending, dynamic;

        Ledger() {
            pending = new HashMap<>();
            dynamic = new HashMap<>();
            Map<SKey, Long> use = new HashMap<>(), give = new HashMap<>();
            for (Dose d : doses) {
                if (d.seed == null) continue;
                for (CycleAmount<SKey> c : d.seed) pending.merge(c.key, satMul(c.amount, d.runs), CyclicPatternDualInputHatch::satAdd);
                if (d.growth) continue; // growth doses only count as pending
                for (CycleAmount<SKey> c : d.seed) use.merge(c.key, satMul(c.amount, d.runs), CyclicPatternDualInputHatch::satAdd);
                for (CycleAmount<SKey> c : d.yield) give.merge(c.key, satMul(c.amount, d.runs), CyclicPatternDualInputHatch::satAdd);
            }
            // Only keys with a positive net use get a target; large values divide first to avoid overflow.
            for (Map.Entry<SKey, Long> q : use.entrySet()) {
                // Net use is negative when non-growth doses yield more than they use. Such keys
                // get no target.
                long net = q.getValue() - give.getOrDefault(q.getKey(), 0L);
                if (net > 0) dynamic.put(q.getKey(),
                    net > Long.MAX_VALUE / 100 ? net / 100 * CyclicPatternDualInputHatch.this.growthPercent
                        : net * CyclicPatternDualInputHatch.this.growthPercent / 100);
            }
        }

        long pending(SKey k) {
            return pending.getOrDefault(k, 0L);
        }

        long target(SKey k) {
            return dynamic.getOrDefault(k, 0L);
        }

        long held(SKey k) {
            SeedState st = seeds.get(k);
            // Stock plus owed, minus what queued doses still need. This can be negative.
            return (st == null ? 0L : satAdd(st.stock, st.owed)) - pending(k);
        }

        long excess(SKey k) {
            SeedState st = seeds.get(k);
            return (st == null ? 0L : satAdd(st.stock, Math.min(st.flight, st.owed))) - held(k);
        }

        long room(SKey k) {
            long t = target(k), e = excess(k);
            // When excess is negative, the shortfall is added to the target. Long.MIN_VALUE cannot
            // be negated, so it saturates instead. For example, target 100 with excess 30 gives
            // room 70, and excess -20 gives 120.
            return e < 0 ? satAdd(t, e == Long.MIN_VALUE ? Long.MAX_VALUE : -e) : t - e;
        }
    }

    // Number of whole copies of the base inputs found in the table, or 0 when the table does not match exactly.
    long copiesFromTable(InventoryCrafting table, List<CycleAmount<SKey>> base) {
        if (base.isEmpty()) return 0L;
        try {
            Map<SKey, Long> got = new HashMap<>();
            for (int slot = 0; slot < table.func_70302_i_(); slot++) {
                ItemStack view = table.func_70301_a(slot);
                if (view == null) continue;
                // AE stacks are only available when the table is an MEInventoryCrafting. Otherwise
                // fluids are recognised from fluid packets.
                IAEStack<?> ae = table instanceof MEInventoryCrafting
                    ? ((MEInventoryCrafting) table).getAEStackInSlot(slot) : null;
                long amt = PushStaging.realSize(table, slot, view);
                SKey key;
                if (ae instanceof IAEFluidStack) {
                    key = SKey.of(ae);
                } else if (view.func_77973_b() instanceof ItemFluidPacket) {
                    FluidStack fs = ItemFluidPacket.getFluidStack(view);
                    if (fs == null) return 0L;
                    key = SKey.of((IAEStack<?>) AEFluidStack.create(fs));
                } else if (ae instanceof IAEItemStack) {
                    key = SKey.of(ae);
                } else {
                    AEItemStack is = AEItemStack.create(view);
                    if (is == null) return 0L;
                    key = SKey.of((IAEStack<?>) is);
                }
                // Any slot with a non-positive real size rejects the whole table.
                if (amt <= 0L) return 0L;
                got.merge(key, amt, Math::addExact);
            }
            // A different number of distinct keys means extra or missing inputs, so no copy count
            // is possible.
            if (got.size() != base.size()) return 0L;
            CycleAmount<SKey> b0 = base.get(0);
            Long g0 = got.get(b0.key);
            if (g0 == null) return 0L;
            // k comes from the first base entry, and every other entry must then match exactly.
            // For example, base {A:2, B:3} and table {A:6, B:9} give k=3, while {A:6, B:8} gives
            // 0.
            long k = g0 / b0.amount;
            if (k < 1L) return 0L;
            for (CycleAmount<SKey> b : base) {
                Long g = got.get(b.key);
                if (g == null || g != Math.multiplyExact(b.amount, k)) return 0L;
            }
            return k;
        } catch (ArithmeticException e) {
            return 0L;
        }
    }

    // Refunds legacy doses with unpaid circuits, aborts batches whose runs cannot be staged, then hands out growth
    // doses (limited by room) and other doses (limited by the growth reserve).
    void drainDoses() {
        // An empty queue returns early without marking the hatch dirty.
        if (doses.isEmpty()) return;
        boolean changed = false;
        Iterator<Dose> it = doses.iterator();
        while (it.hasNext()) {
            Dose d = it.next();
            // Doses with unpaid circuits are refunded before the staging checks, so they never
            // count toward a batch.
            if (!d.circuitsPaid && d.run.stream().anyMatch(CyclicPatternDualInputHatch::isCircuit)) {
                it.remove();
                refundDose(d);
                MyMod.LOG.warn("Refunded a legacy cyclic dose whose programming circuits were not supplied");
                changed = true;
            }
        }
        Set<String> hold = new HashSet<>();
        Set<String> unfit = new HashSet<>();
        for (Dose d : doses) {
            if (d.batch == null) continue;
            BufferedDualInputHatch t = d.lane == 0 ? this : laneHatch(d.lane);
            if (t == null) {
                // A batch whose lane hatch is missing is held for this pass, not aborted.
                hold.add(d.batch);
                continue;
            }
            List<IAEStack<?>> run = runFor(t, d.run);
            // One dose that cannot be staged aborts its whole batch.
            if (!run.isEmpty() && t.stageParts(toParts(run)) == null) unfit.add(d.batch);
        }
        if (!unfit.isEmpty()) {
            MyMod.LOG.warn(jvmdowngrader$concat$drainDoses$1(String.valueOf(unfit)));
            abortBatches(unfit);
            changed = true;
        }
        Map<SKey, Long> reserve = new HashMap<>();
        boolean others = false;
        for (Dose d : doses) {
            if (!d.growth) {
                others = true;
                continue;
            }
            // The reserve per key is the largest single-run seed amount among growth doses, kept
            // back from non-growth doses.
            if (d.seed != null) for (CycleAmount<SKey> c : d.seed) reserve.merge(c.key, c.amount, Math::max);
        }
        Map<SKey, Long> room = null;
        if (growthPercent > 0) {
            Ledger l = new Ledger();
            room = new HashMap<>();
            for (Dose d : doses) {
                // Room is computed once per yield key from a ledger taken before any hand-out.
                if (d.growth && d.yield != null) for (CycleAmount<SKey> c : d.yield) room.computeIfAbsent(c.key, l::room);
            }
        }
        boolean[] starved = {false};
        Set<String> aborted = new HashSet<>();
        // Growth doses go first, limited by room. Non-growth doses follow, limited by the reserve.
        int handed = handOut(true, room, null, null, hold, aborted);
        handed += handOut(false, null, reserve, starved, hold, aborted);
        // growth doses run unthrottled when nothing else could move
        if (room != null && handed == 0 && (starved[0] || !others)) handed += handOut(true, null, null, null, hold, aborted);
        abortBatches(aborted);
        if (changed || handed > 0) func_70296_d();
    }

    private int handOut(boolean growth, Map<SKey, Long> room, Map<SKey, Long> reserve, boolean[] starved,
        Set<String> hold, Set<String> aborted) {
        Set<Integer> blocked = new HashSet<>();
        int handed = 0;
        Iterator<Dose> it = doses.iterator();
        while (it.hasNext()) {
            Dose d = it.next();
            // Doses behind a full lane or in a held batch wait, so FIFO order is kept per lane.
            if (d.growth != growth || blocked.contains(d.lane) || d.batch != null && hold.contains(d.batch)) continue;
            long want = Math.min(d.runs, afford(d, reserve));
            if (want <= 0L) {
                if (starved != null) starved[0] = true;
                continue;
            }
            if (room != null) want = Math.min(want, roomFor(d, room));
            if (want <= 0L) continue;
            BufferedDualInputHatch t = d.lane == 0 ? this : laneHatch(d.lane);
            long taken = 0L;
            if (t != null) {
                List<IAEStack<?>> run = runFor(t, d.run);
                // A dose with no parts for this hatch counts as fully taken without touching the
                // hatch.
                taken = run.isEmpty() ? want : t.takeRuns(toParts(run), want, doseDetails(d));
            }
            // A negative result means the lane refused the run. The dose is refunded and its batch
            // aborted and held. It counts as handed so the change is saved.
            if (taken < 0L) {
                MyMod.LOG.warn(jvmdowngrader$concat$handOut$1(d.lane));
                it.remove();
                refundDose(d);
                if (d.batch != null) {
                    aborted.add(d.batch);
                    hold.add(d.batch);
                }
                handed++;
                continue;
            }
            if (taken > 0L) {
                pay(d, taken, room);
                d.runs -= taken;
                // Exhausted doses leave the queue. Partly taken doses keep their place.
                if (d.runs <= 0L) it.remove();
                handed++;
            }
            // a lane that took less than asked is full for this pass
            if (taken < want) blocked.add(d.lane);
        }
        return handed;
    }
}
