package reobf.proghatches.gt.metatileentity.chance;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;

import gregtech.api.util.GTRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fluids.FluidStack;

import reobf.proghatches.main.MyMod;

/**
 * The per-pattern chance ledger: the promised outputs, the consumed inputs,
 * the outstanding output debt and the calibrated per-run input draw. Copy
 * and run counts use SATURATING math (satMul/sat), so an overflow clamps to
 * Long.MAX_VALUE instead of wrapping negative. */
public final class ChanceData {

    /** The round quantum: pattern copies in one refill round. */
    public static final long ROUND_COPIES = 64L;

    /** Promised outputs of one pattern copy. */
    public final List<IAEStack<?>> outputs = new ArrayList<>();
    /** Consumed inputs of one pattern copy. */
    public final List<IAEStack<?>> inputs = new ArrayList<>();
    /** Missing outputs, index-aligned to {@link #outputs}. */
    public long[] debt = new long[0];
    /** Calibrated per-run draw, index-aligned to {@link #inputs}. */
    public long[] unit = new long[0];

    /** Set after settlement while the contents can't cover the debt. */
    public boolean pending;

    /** Persisted refill counter; reset once the debt is paid. */
    public long refilledRuns;
    /** Idle counter; reset when a settlement pays debt. */
    public long idle;

    /** Parallels of the last consumption, at least 1. Transient (0 on load). */
    public transient int lastRuns;

    /** The recipe of the last started run, set by {@link ChanceTracker} and
     *  cleared after settlement. Transient. */
    public transient GTRecipe lastRecipe;
    /** Chance multiplier of the last started run; 1.0 by default. Set
     *  alongside {@link #lastRecipe}. */
    public transient double lastChanceMult = 1.0;

    // ─── construction ──────────────────────────────────────────────

    public static ChanceData of(ICraftingPatternDetails d) {
        // Builds the ledger from the pattern's condensed stacks. add() drops null and non-positive
        // entries and merges repeats, so debt and unit are sized only after both lists are final;
        // this keeps them index-aligned.
        ChanceData c = new ChanceData();
        IAEStack<?>[] out = d.getCondensedAEOutputs();
        if (out != null) for (IAEStack<?> s : out) add(c.outputs, s);
        IAEStack<?>[] in = d.getCondensedAEInputs();
        if (in != null) for (IAEStack<?> s : in) add(c.inputs, s);
        c.debt = new long[c.outputs.size()];
        c.unit = new long[c.inputs.size()];
        return c;
    }

    /** True if {@code o} promises the same outputs in the same amounts. */
    public boolean sameOutputs(ChanceData o) {
        if (o == null || o.outputs.size() != outputs.size()) return false;
        for (IAEStack<?> s : outputs) {
            // The sizes already match and add() keeps one entry per type, so checking each of our
            // amounts against the other list is enough.
            if (amountOf(o.outputs, s) != s.getStackSize()) return false;
        }
        return true;
    }

    // ─── events ────────────────────────────────────────────────────

    /** PUSH: the outputs of the pushed copies are owed as debt. SATURATING,
     *  so an overflow never reads as negative debt. */
    public void onPush(long copies) {
        for (int j = 0; j < debt.length; j++) {
            // Example: 3 per copy and 5 copies pushed adds 15 to the debt. Saturates at
            // Long.MAX_VALUE instead of wrapping.
            debt[j] = sat(debt[j], satMul(outputs.get(j).getStackSize(), copies));
        }
    }

    /** CONSUME: the consumption diff, divided back down to per-run draw; a
     *  zero draw keeps the previously stored value. */
    public void onConsumed(List<IAEStack<?>> diff, int parallels) {
        // Callers reading lastRuns never see 0, even when parallels is 0 or negative.
        lastRuns = Math.max(1, parallels);
        for (int k = 0; k < inputs.size(); k++) {
            long n = amountOf(diff, inputs.get(k));
            // Integer division floors: a diff of 13 over 4 parallels stores 3. With no parallels
            // the whole diff counts as one run.
            long u = parallels > 0 ? n / parallels : n;
            // An input that did not shrink this run, such as a circuit, keeps its earlier
            // calibration instead of dropping to 0.
            if (u > 0) unit[k] = u;
        }
    }

    /** SETTLE: the produced outputs pay the matching debt; whatever is left
     *  over is returned as surplus. */
    public List<IAEStack<?>> settle(List<IAEStack<?>> produced) {
        List<IAEStack<?>> surplus = new ArrayList<>();
        for (IAEStack<?> p : produced) {
            long r = p.getStackSize();
            if (r <= 0) continue;
            int j = indexOf(outputs, p);
            // A produced type the pattern never promised is skipped and is not returned as
            // surplus.
            if (j < 0) continue;
            long take = Math.min(debt[j], r);
            debt[j] -= take;
            // Only a settlement that actually pays debt counts as progress for the idle counter.
            if (take > 0) idle = 0;
            if (r > take) {
                IAEStack<?> s = p.copy();
                s.setStackSize(r - take);
                surplus.add(s);
            }
        }
        return surplus;
    }

    /**
     * REFILL-DUE gate: owed AND the contents can't cover the runs the debt
     * still needs.
     */
    public boolean needsRefill(List<IAEStack<?>> contents) {
        return owed() && runsForDebt() > runsIn(contents);
    }

    public boolean owed() {
        for (long d : debt) if (d > 0) return true;
        return false;
    }

    /** Drops all outstanding debt. */
    public void clearDebt() {
        Arrays.fill(debt, 0L);
    }

    // ─── derived ───────────────────────────────────────────────────

    /** Per-run draw of input {@code k}. Once any input is calibrated the
     *  calibrated value is used; otherwise a non-circuit input counts its
     *  pattern amount and a circuit counts as zero. */
    private long runUse(int k) {
        // As soon as any input is calibrated, all inputs use unit[]. An input still at 0 then
        // counts as unused and limits nothing.
        for (long u : unit) if (u > 0) return unit[k];
        // Before calibration a circuit draws 0, so it never caps runs and is never refilled.
        return isCircuit(inputs.get(k)) ? 0L : inputs.get(k).getStackSize();
    }

    /**
     * Machine RUNS one pattern copy covers, taken from the used input with
     * the largest pattern amount; 1.0 if no input is used.
     */
    private double runsPerCopyExact() {
        double rpc = 1.0;
        long bestPer = -1;
        for (int k = 0; k < inputs.size(); k++) {
            long use = runUse(k);
            long per = inputs.get(k).getStackSize();
            // Ties keep the first input. Unused inputs (draw 0) never choose the ratio.
            if (use > 0 && per > bestPer) {
                bestPer = per;
                // Example: 64 per copy and a draw of 16 per run gives 4.0 runs per copy.
                rpc = (double) per / use;
            }
        }
        return rpc;
    }

    /** runsPerCopyExact rounded up, at least 1. */
    public long runsPerCopy() {
        // The 1e-9 slack stops floating-point noise such as 4.0000000001 from rounding up to 5.
        return Math.max(1, (long) Math.ceil(runsPerCopyExact() - 1e-9));
    }

    /**
     * Recipe RUNS → pattern copies, as a fraction.
     */
    public double copies(long runs) {
        // Example: 6 runs at 4 runs per copy is 1.5 copies.
        return runs / runsPerCopyExact();
    }

    /** Promised AMOUNT of output {@code j} for {@code runs} runs. */
    public double promised(int j, long runs) {
        return outputs.get(j).getStackSize() * copies(runs);
    }

    /** RUNS the contents can cover: the scarcest used input wins; 0 if no
     *  input is used. */
    public long runsIn(List<IAEStack<?>> contents) {
        long runs = Long.MAX_VALUE;
        for (int k = 0; k < inputs.size(); k++) {
            long use = runUse(k);
            // Floors per input, so a partial run's worth of contents does not count.
            if (use > 0) runs = Math.min(runs, amountOf(contents, inputs.get(k)) / use);
        }
        // Long.MAX_VALUE still here means no input is used, which reports 0 runs rather than
        // unlimited.
        return runs == Long.MAX_VALUE ? 0L : runs;
    }

    /** RUNS still needed to pay the largest outstanding debt, rounded up and
     *  saturating at Long.MAX_VALUE. */
    private long runsForDebt() {
        double rpc = runsPerCopyExact();
        long runs = 0;
        for (int j = 0; j < debt.length; j++) {
            long out = outputs.get(j).getStackSize();
            if (debt[j] > 0 && out > 0) {
                // Example: debt 10, output 3 per copy, 4 runs per copy gives ceil(13.33) = 14
                // runs. The threshold is Long.MAX_VALUE as a double, so larger needs saturate
                // instead of casting.
                double need = Math.ceil(debt[j] * rpc / out - 1e-9);
                runs = Math.max(runs, need >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) need);
            }
        }
        return runs;
    }

    /** Round quantum IN RUNS: {@link ChanceData#ROUND_COPIES} copies. */
    public long roundRuns() {
        // Example: 64 copies at 4 runs per copy is 256 runs. Saturates.
        return satMul(ROUND_COPIES, runsPerCopy());
    }

    /** The refill DELTA in RUNS: the debt's runs minus the contents'
     *  coverage, CAPPED at one round and never negative. */
    public long runsShort(List<IAEStack<?>> contents) {
        // Both operands are non-negative, so the difference cannot overflow. Example: need 300,
        // have 20, round 256 gives 256.
        return Math.max(0L, Math.min(runsForDebt() - runsIn(contents), roundRuns()));
    }

    /** {@link #runsShort}, at least 1. */
    public long runsToAdd(List<IAEStack<?>> contents) {
        // Returns at least one run even when the contents already cover the debt.
        return Math.max(1L, runsShort(contents));
    }

    /** True once the idle counter has reached one round. */
    public boolean fruitless() {
        // idle is compared against runs, not copies.
        return idle >= roundRuns();
    }

    /** What one refill hands over for {@code runs} runs: the per-run draw of
     *  every used input times {@code runs}. */
    public List<IAEStack<?>> refillAmounts(long runs) {
        List<IAEStack<?>> list = new ArrayList<>();
        for (int k = 0; k < inputs.size(); k++) {
            long use = runUse(k);
            if (use > 0) {
                IAEStack<?> s = inputs.get(k).copy();
                // Saturates so a huge request never turns into a negative stack size.
                s.setStackSize(satMul(use, runs));
                list.add(s);
            }
        }
        return list;
    }

    // ─── persistence ───────────────────────────────────────────────

    public NBTTagCompound toTag() {
        NBTTagCompound t = new NBTTagCompound();
        NBTTagList out = new NBTTagList();
        for (int j = 0; j < outputs.size(); j++) {
            NBTTagCompound e = write(outputs.get(j));
            // Debt is stored inside its output's own entry and unit inside its input's, so they
            // reload aligned with their stacks.
            e.func_74772_a("phD", debt[j]);
            out.func_74742_a(e);
        }
        NBTTagList in = new NBTTagList();
        for (int k = 0; k < inputs.size(); k++) {
            NBTTagCompound e = write(inputs.get(k));
            e.func_74772_a("phU", unit[k]);
            in.func_74742_a(e);
        }
        t.func_74782_a("out", out);
        t.func_74782_a("in", in);
        t.func_74757_a("pending", pending);
        t.func_74772_a("refilled", refilledRuns);
        t.func_74772_a("idle", idle);
        return t;
    }

    public static ChanceData fromTag(NBTTagCompound t) {
        ChanceData c = new ChanceData();
        // 10 is the NBT compound tag type; entries of other types are not returned.
        NBTTagList out = t.func_150295_c("out", 10);
        List<Long> debts = new ArrayList<>();
        for (int j = 0; j < out.func_74745_c(); j++) {
            NBTTagCompound e = out.func_150305_b(j);
            IAEStack<?> s = load(e);
            if (s != null) {
                c.outputs.add(s);
                // The debt is added only when its stack loaded, which keeps debt aligned with
                // outputs. A missing key reads as 0.
                debts.add(e.func_74763_f("phD"));
            }
        }
        NBTTagList in = t.func_150295_c("in", 10);
        List<Long> units = new ArrayList<>();
        for (int k = 0; k < in.func_74745_c(); k++) {
            NBTTagCompound e = in.func_150305_b(k);
            IAEStack<?> s = load(e);
            if (s != null) {
                c.inputs.add(s);
                units.add(e.func_74763_f("phU"));
            }
        }
        c.debt = unbox(debts);
        c.unit = unbox(units);
        c.pending = t.func_74767_n("pending");
        c.refilledRuns = t.func_74763_f("refilled");
        c.idle = t.func_74763_f("idle");
        return c;
    }

    public static NBTTagCompound write(IAEStack<?> s) {
        NBTTagCompound e = new NBTTagCompound();
        s.writeToNBT(e);
        // The phF flag picks the fluid or item loader in load().
        e.func_74757_a("phF", s.isFluid());
        return e;
    }

    public static IAEStack<?> load(NBTTagCompound e) {
        return e.func_74767_n("phF")
            ? AEFluidStack.loadFluidStackFromNBT(e)
            : AEItemStack.loadItemStackFromNBT(e);
    }

    private static long[] unbox(List<Long> l) {
        long[] a = new long[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }

    // ─── list + AE helpers ─────────────────────────────────────────

    public static IAEStack<?> of(ItemStack s) {
        return s == null ? null : AEItemStack.create(s);
    }

    public static IAEStack<?> of(FluidStack f) {
        return f == null ? null : AEFluidStack.create(f);
    }

    public static boolean same(IAEStack<?> a, IAEStack<?> b) {
        // The isItem check keeps an item and a fluid from ever matching each other.
        return a != null && b != null && a.isItem() == b.isItem() && a.isSameType(b);
    }

    public static int indexOf(List<IAEStack<?>> list, IAEStack<?> s) {
        for (int i = 0; i < list.size(); i++) if (same(list.get(i), s)) return i;
        return -1;
    }

    public static long amountOf(List<IAEStack<?>> list, IAEStack<?> type) {
        int i = indexOf(list, type);
        return i < 0 ? 0L : list.get(i).getStackSize();
    }

    public static void add(List<IAEStack<?>> list, IAEStack<?> s) {
        // The first add stores a copy, so later merges never change the caller's stack.
        if (s == null || s.getStackSize() <= 0) return;
        int i = indexOf(list, s);
        if (i < 0) list.add(s.copy());
        // SATURATING — merged amounts never wrap negative.
        else list.get(i).setStackSize(sat(list.get(i).getStackSize(), s.getStackSize()));
    }

    public static String name(IAEStack<?> s) {
        if (s instanceof IAEItemStack) {
            IAEItemStack i = (IAEItemStack) s;
            if (i.getItemStack() != null) return i.getItemStack().func_82833_r();
        }
        if (s instanceof IAEFluidStack) {
            IAEFluidStack f = (IAEFluidStack) s;
            if (f.getFluidStack() != null) return f.getFluidStack().getLocalizedName();
        }
        // Falls back to the stack's string form when no item or fluid is attached.
        return String.valueOf(s);
    }

    static boolean isCircuit(IAEStack<?> s) {
        if (s instanceof IAEItemStack) {
            IAEItemStack i = (IAEItemStack) s;
            if (i.getItem() == MyMod.progcircuit) return true;
        }
        return false;
    }

    /** Saturating long add: any overflow → Long.MAX_VALUE. */
    public static long sat(long a, long b) {
        long r = a + b;
        // This overflow test holds when b is non-negative, as it is at every call here. A wrapped
        // sum then always comes out below a.
        return r < a ? Long.MAX_VALUE : r;
    }

    /** Saturating long multiply: {@link Math#multiplyExact}, any
     *  overflow → Long.MAX_VALUE. */
    public static long satMul(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }
}
