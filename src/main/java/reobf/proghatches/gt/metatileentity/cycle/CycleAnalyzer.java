/*
 * Finds, for each product item of a list of crafting patterns, a non-negative integer count of
 * runs per pattern with the smallest run total that gives a positive net amount of that product,
 * while every cyclic item (one some pattern consumes and some pattern produces) stays within its
 * settings. It then groups products that share a run vector into balancings, each with net inputs,
 * outputs, surplus, seeds and starting stock. Job carries the work as a four-phase state machine:
 * step(budget) can be called repeatedly, and every phase charges work units. Phase 1 runs a Solver
 * per product, which is an LP-bounded branch-and-bound in exact BigInteger arithmetic, restricted
 * to a lattice from integerKernel when some cyclic items must balance exactly. Phase 2 enumerates
 * every vector with that same run total to choose among ties, and phase 3 builds the
 * CycleAnalysis.
 */
package reobf.proghatches.gt.metatileentity.cycle;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers and nested classes. analyze runs a Job to completion in one call,
 * while callers that must bound each tick create a Job and call step with a budget themselves.
 */
public final class CycleAnalyzer {

    private CycleAnalyzer() {}

    /**
     * Only CycleLimits bound the effort here. A null settings map gives every item
     * CycleItemSetting.DEFAULT, and null limits mean CycleLimits.DEFAULT.
     */
    public static <K> CycleAnalysis<K> analyze(
            List<CyclePattern<K>> patterns, Map<K, CycleItemSetting> settings, long multiplier,
            CycleLimits limits) {
        Job<K> job = new Job<>(patterns, settings, multiplier, limits);
        while (!job.step(Long.MAX_VALUE)) {
            // one call runs the whole analysis
        }
        return job.result();
    }

    /** Work units charged per cell of an LP tableau. */
    static final long LP_CELL_WORK = 64;

    /**
     * An analysis that runs in bounded steps, so it can be spread over several calls of
     * {@link #step(long)}.
     */
    public static final class Job<K> {

        private final List<CyclePattern<K>> patterns;
        private final Map<K, CycleItemSetting> settings;
        private final long multiplier;
        private final CycleLimits limits;

        /**
         * Non-null once any phase ends the analysis. It is both the completion flag that step and
         * isDone test and the value returned.
         */
        private CycleAnalysis<K> result;
        /**
         * Work units spent so far. It only grows, and each phase adds its cost to it.
         */
        private long work;

        private int phase; // 0 initialize, 1 solve, 2 enumerate minimal x, 3 aggregate
        /**
         * In phase 1 this is the index into products of the product being solved. In phase 2 it is
         * the first product of the open search group, and it is reset to 0 between the two phases.
         */
        private int pi;

        // shared problem data, built once
        private int n, m, np;
        private List<K> items, cyclicKeys, productKeys;
        private List<K> unsolved;
        private LinkedHashMap<K, Integer> index;
        /**
         * Item-by-pattern matrices: in and out hold the amounts per single run, and s = out - in
         * is the net change of item k from one run of pattern i.
         */
        private long[][] in, out, s;
        /**
         * Run vector per product, null while unsolved. Phase 2 may replace it with the winning
         * vector of the same run total.
         */
        private long[][] runsOf;
        /**
         * Sum of runsOf[p], which picks the layer that the Search enumerates.
         */
        private long[] total;
        /**
         * ids holds the pattern ids by column. cyc and products hold the row indices of the cyclic
         * items and of the products, in item order.
         */
        private int[] ids, cyc, products;
        /**
         * cyclic is indexed by item, while notMinimal, done and wanted are indexed by product.
         * wanted is non-null only while a search group is open.
         */
        private boolean[] cyclic, notMinimal, done, wanted;
        private CycleItemSetting[] set;
        private List<CycleWarning<K>> warnings;
        private Solver solver;
        private Solver.Run run;
        private Search search;
        /**
         * Enumeration nodes left for all remaining searches together. Each published search
         * subtracts its node count.
         */
        private long enumBudget;
        /**
         * Total enumeration nodes, added to the LP solve count in the reported effort.
         */
        private long enumNodes;

        public Job(
                List<CyclePattern<K>> patterns,
                Map<K, CycleItemSetting> settings,
                long multiplier,
                CycleLimits limits
        ) {
            // A null settings map is accepted and treated as all defaults. multiplier scales each
            // starting stock into the need list.
            if (patterns == null) throw new NullPointerException("patterns");
            if (multiplier < 1) throw new IllegalArgumentException("multiplier must be >= 1: " + multiplier);
            this.patterns = patterns;
            this.settings = settings;
            this.multiplier = multiplier;
            this.limits = limits != null ? limits : CycleLimits.DEFAULT;
        }

        public boolean isDone() {
            return result != null;
        }

        public CycleAnalysis<K> result() {
            return result;
        }

        public long getWork() {
            return work;
        }

        /** Spends about budget further work units; returns true once the result is ready. */
        public boolean step(long budget) {
            // Saturates instead of wrapping. With work 10 and budget Long.MAX_VALUE, work + budget
            // would turn negative, so stop becomes Long.MAX_VALUE instead.
            long stop = budget > Long.MAX_VALUE - work ? Long.MAX_VALUE : work + budget;
            // Each phase method does one bounded slice and returns, so the budget is checked again
            // between slices. A single slice may overshoot stop by its own cost.
            while (result == null && work < stop) {
                if (phase == 0) {
                    init();
                } else if (phase == 1) {
                    solveStep();
                } else if (phase == 2) {
                    searchStep(stop);
                } else {
                    finish();
                }
            }
            return result != null;
        }

        private void init() {
        // Every path passes through here first, so a finished job reports at least one unit of
        // work.
        work += 1;
        n = patterns.size();
        List<K> none = Collections.emptyList();
        List<CycleBalancing<K>> noBal = Collections.emptyList();
        warnings = new ArrayList<>();
        // No patterns gives an empty result without warnings.
        if (n == 0) {
            result = new CycleAnalysis<>(none, none, none, noBal, none, warnings, 0L, 0);
            return;
        }
        // Too many patterns stops the analysis before any matrix is built. The warning carries the
        // count and the limit.
        if (n > limits.maxPatterns) {
            warnings.add(new CycleWarning<>(
                    CycleWarning.Code.TOO_MANY_PATTERNS,
                    null,
                    -1,
                    n,
                    limits.maxPatterns));
            result = new CycleAnalysis<>(none, none, none, noBal, none, warnings, 0L, n);
            return;
        }

        // ---- index the item vocabulary in first-seen order ----
        index = new LinkedHashMap<>();
        // Gives each key a row number in first-seen order, scanning each pattern's inputs before
        // its outputs. The LinkedHashMap keeps that order for items, so results list items
        // deterministically.
        for (CyclePattern<K> p : patterns) {
            for (CycleAmount<K> c : p.inputs)
                if (!index.containsKey(c.key)) index.put(c.key, index.size());
            for (CycleAmount<K> c : p.outputs)
                if (!index.containsKey(c.key)) index.put(c.key, index.size());
        }
        items = new ArrayList<>(index.keySet());
        m = items.size();
        if (m > limits.maxItems) {
            warnings.add(new CycleWarning<>(
                    CycleWarning.Code.TOO_MANY_ITEMS,
                    null,
                    -1,
                    m,
                    limits.maxItems));
            result = new CycleAnalysis<>(none, none, none, noBal, none, warnings, 0L, n);
            return;
        }
        in = new long[m][n];
        out = new long[m][n];
        s = new long[m][n];
        ids = new int[n];
        // Column i is pattern i. The cells are assigned rather than added, so a key listed twice
        // among one pattern's inputs keeps the later amount.
        for (int i = 0; i < n; i++) {
            CyclePattern<K> p = patterns.get(i);
            ids[i] = p.id;
            for (CycleAmount<K> c : p.inputs) in[index.get(c.key)][i] = c.amount;
            for (CycleAmount<K> c : p.outputs) out[index.get(c.key)][i] = c.amount;
        }

        // ---- classify the items ----
        cyclic = new boolean[m];
        boolean[] produced = new boolean[m];
        set = new CycleItemSetting[m];
        cyclicKeys = new ArrayList<>();
        List<Integer> cycIdx = new ArrayList<>();
        productKeys = new ArrayList<>();
        List<Integer> prodIdx = new ArrayList<>();
        for (int k = 0; k < m; k++) {
            boolean consumed = false;
            for (int i = 0; i < n; i++) {
                // If out - in does not fit in a long, subtractExact throws an ArithmeticException
                // out of step.
                s[k][i] = Math.subtractExact(out[k][i], in[k][i]);
                if (in[k][i] > 0) consumed = true;
                if (out[k][i] > 0) produced[k] = true;
            }
            // Consumer and producer may be different patterns. For example, an item output by
            // pattern 0 and input to pattern 1 is cyclic.
            cyclic[k] = consumed && produced[k];
            CycleItemSetting st = settings == null ? null : settings.get(items.get(k));
            set[k] = st != null ? st : CycleItemSetting.DEFAULT;
            if (cyclic[k]) {
                cyclicKeys.add(items.get(k));
                cycIdx.add(k);
            }
            // A cyclic item is a product only when its setting marks it as output. Any other item
            // is a product when some pattern produces it, so pure inputs never are.
            if (cyclic[k] ? set[k].output : produced[k]) {
                productKeys.add(items.get(k));
                prodIdx.add(k);
            }
        }

        // Without products there is nothing to solve, but the result still lists the items and the
        // cyclic keys.
        if (productKeys.isEmpty()) {
            warnings.add(new CycleWarning<>(
                    CycleWarning.Code.NO_PRODUCT,
                    null,
                    -1,
                    0,
                    0L));
            result = new CycleAnalysis<>(
                    items,
                    cyclicKeys,
                    productKeys,
                    noBal,
                    none,
                    warnings,
                    0L,
                    n);
            return;
        }

        cyc = toArray(cycIdx);
        products = toArray(prodIdx);
        np = products.length;
        // One Solver serves every product, because its constraint rows and lattice data depend
        // only on the cyclic items and their settings.
        solver = new Solver(n, out, s, cyc, set, limits);
            runsOf = new long[np][];
            total = new long[np];
            notMinimal = new boolean[np];
            unsolved = new ArrayList<>();
        // Charges for the matrix build plus the Solver's estimate of its kernel setup.
        work += (long) m * n + solver.setupWork;
            phase = 1;
        }

        private void solveStep() {
            // All products are handled, so phase 2 starts with one Search reused for every group
            // and the full enumeration budget.
            if (pi == np) {
                search = new Search(n, m, in, out, s, cyc, products, set);
                enumBudget = limits.maxEnumNodes;
                done = new boolean[np];
                pi = 0;
                phase = 2;
                work += (long) m * n;
                return;
            }
            // The Run constructor may already finish the run (an empty kernel or the LP limit). In
            // that case its result is collected further down in this same call.
            if (run == null) {
                run = solver.new Run(products[pi]);
                work += 1;
            }
            // Once maxWork is reached, the current run is aborted and keeps its best vector so
            // far. Each later product's run is aborted right after it is created, unless its
            // constructor already finished it.
            if (!run.done && work >= limits.maxWork) {
                run.abort();
            }
            if (!run.done) {
                work += run.step();
                return;
            }
        // The run is over: p is the product whose result is recorded now, and pi moves on to the
        // next product.
        Solver.Result r = run.res;
        run = null;
            int p = pi++;
        K key = productKeys.get(p);
        work += (long) m * n;
        // No vector at all. SEARCH_LIMIT is used when a limit cut the run short, reporting the LP
        // solves made so far across all products; otherwise NO_BALANCING is used, because the
        // search ended without one.
        if (r.x == null) {
            unsolved.add(key);
            warnings.add(r.aborted
                    ? new CycleWarning<>(
                            CycleWarning.Code.SEARCH_LIMIT,
                            key,
                            -1,
                            solver.lpSolves,
                            0L)
                    : new CycleWarning<>(
                            CycleWarning.Code.NO_BALANCING,
                            key,
                            -1,
                            0L,
                            0L));
            return;
        }
        // toLongs returns null when any coordinate needs more than 63 bits.
        long[] x = toLongs(r.x);
        long t = -1;
        if (x != null) {
            // Only overflow matters here. The run total and each item's net and cyclic input under
            // x are computed with exact arithmetic and then discarded, so a vector whose sums do
            // not fit a long is reported as OVERFLOW rather than kept.
            try {
                t = 0;
                for (long v : x) t = Math.addExact(t, v);
                for (int k = 0; k < m; k++) {
                    long net = 0;
                    long si = 0;
                    for (int i = 0; i < n; i++) {
                        net = Math.addExact(net, Math.multiplyExact(s[k][i], x[i]));
                        if (cyclic[k]) si = Math.addExact(si, Math.multiplyExact(in[k][i], x[i]));
                    }
                }
            } catch (ArithmeticException e) {
                x = null;
            }
        }
        if (x == null) {
            unsolved.add(key);
            warnings.add(new CycleWarning<>(
                    CycleWarning.Code.OVERFLOW,
                    key,
                    -1,
                    0L,
                    0L));
            return;
        }
            runsOf[p] = x;
            total[p] = t;
            // An aborted run that still found a vector holds its best vector so far, not a proven
            // minimum.
            notMinimal[p] = r.aborted;
        }

        /*
         * Products whose LP solutions share the same run total are enumerated together in one
         * search; each adopts the best candidate found for it.
         */
        private void searchStep(long stop) {
            // Opening a new group: skip unsolved products and products already searched. Then
            // gather every later product with the same run total, so that one enumeration of that
            // layer serves all of them.
            if (wanted == null) {
                while (pi < np && (runsOf[pi] == null || done[pi])) pi++;
                if (pi == np) {
                    phase = 3;
                    return;
                }
                wanted = new boolean[np];
                for (int pj = pi; pj < np; pj++)
                    if (runsOf[pj] != null && !done[pj] && total[pj] == total[pi]) wanted[pj] = true;
                // For example, totals [5, 7, 5] with pi = 0 search layer 5 for products 0 and 2
                // together, and product 1 gets its own search afterwards.
                search.begin(total[pi], wanted, enumBudget);
                work += 1;
            }
            // room is capped by both this step's stop and maxWork. Once maxWork is reached, room
            // is not positive, the search does not run, and the group is published as incomplete.
            long room = Math.min(stop, limits.maxWork) - work;
            if (room > 0) work += search.run(room);
            // An unfinished search under maxWork keeps wanted set, so the next call resumes it
            // from its saved frontier.
            if (!search.finished && work < limits.maxWork) return;
        // Publish: a search cut short by a budget marks its products as not minimal.
        boolean complete = search.finished && search.complete;
        // Nodes come out of the shared budget. Once that budget is used up, a later search stops
        // at its first node and its products are marked not minimal.
        enumBudget -= search.nodes;
        enumNodes += search.nodes;
        for (int pj = pi; pj < np; pj++) {
            if (!wanted[pj]) continue;
            done[pj] = true;
            // Without a candidate the phase-1 vector stays. The clone gives each product its own
            // array even when several candidates share one snapshot.
            if (search.best[pj] != null) runsOf[pj] = search.best[pj].x.clone();
            if (!complete) notMinimal[pj] = true;
        }
        wanted = null;
        }

        private void finish() {
        // Charged once for the whole aggregation.
        work += (long) np * m * n;

        // NOT_MINIMAL is reported only for products that do have a vector.
        for (int i = 0; i < np; i++) {
            if (runsOf[i] != null && notMinimal[i]) {
                warnings.add(new CycleWarning<>(
                        CycleWarning.Code.NOT_MINIMAL,
                        productKeys.get(i),
                        -1,
                        0L,
                        0L));
            }
        }

        // Groups products by identical run vector, in product order. For example, products A and B
        // both solved by x = [1, 2] yield one balancing that lists both.
        List<long[]> xs = new ArrayList<>();
        List<List<K>> prods = new ArrayList<>();
        for (int i = 0; i < np; i++) {
            long[] x = runsOf[i];
            if (x == null) continue;
            int found = -1;
            for (int b = 0; b < xs.size(); b++)
                if (Arrays.equals(xs.get(b), x)) {
                    found = b;
                    break;
                }
            if (found < 0) {
                xs.add(x);
                prods.add(new ArrayList<>());
                found = xs.size() - 1;
            }
            prods.get(found).add(productKeys.get(i));
        }

        List<CycleBalancing<K>> balancings = new ArrayList<>();
        for (int b = 0; b < xs.size(); b++) {
            long[] x = xs.get(b);
            // net rate of every item and the input consumed of every cyclic item under x
            long[] net = new long[m];
            long[] seedIn = new long[m];
            for (int k = 0; k < m; k++)
                for (int i = 0; i < n; i++) {
                    net[k] = Math.addExact(net[k], Math.multiplyExact(s[k][i], x[i]));
                    if (cyclic[k]) seedIn[k] = Math.addExact(seedIn[k], Math.multiplyExact(in[k][i], x[i]));
                }

            List<CycleAmount<K>> netIn = new ArrayList<>();
            List<CycleAmount<K>> netOut = new ArrayList<>();
            List<CycleAmount<K>> surplus = new ArrayList<>();
            // Items with a negative net are external inputs. A positive net goes to outputs,
            // except for a cyclic item not marked output, whose positive net is surplus. Zero-net
            // items appear in none of the three lists.
            for (int k = 0; k < m; k++) {
                K key = items.get(k);
                if (net[k] < 0) netIn.add(new CycleAmount<>(key, -net[k]));
                else if (net[k] > 0) {
                    if (cyclic[k] && !set[k].output) surplus.add(new CycleAmount<>(key, net[k]));
                    else netOut.add(new CycleAmount<>(key, net[k]));
                }
            }

            // growth: patterns run under x that raise some cyclic item and lower none
            boolean[] growth = new boolean[n];
            // For example, with cyclic items A and B, a run changing A by +3 and B by 0 is growth,
            // while +3 and -1 is not. Patterns with no runs in x are never growth.
            for (int i = 0; i < n; i++) {
                if (x[i] <= 0) continue;
                boolean up = false, down = false;
                for (int k : cyc) {
                    if (s[k][i] > 0) up = true;
                    else if (s[k][i] < 0) down = true;
                }
                growth[i] = up && !down;
            }

            List<CycleAmount<K>> seeds = new ArrayList<>();
            List<CycleAmount<K>> start = new ArrayList<>();
            List<CycleAmount<K>> need = new ArrayList<>();
            List<CycleWarning<K>> balWarnings = new ArrayList<>();
            boolean publishable = true;
            for (int k : cyc) {
                // When net is negative, back subtracts the shortfall that comes from outside. For
                // example, seedIn 10 with net -1 gives 9, while a non-negative net leaves 10.
                long back = net[k] < 0 ? seedIn[k] + net[k] : seedIn[k];
                K key = items.get(k);
                // stock of the cyclic item that must be present before the first runs
                long gIn = 0;
                long gOut = 0;
                for (int i = 0; i < n; i++)
                    if (growth[i]) {
                        gIn = Math.addExact(gIn, Math.multiplyExact(in[k][i], x[i]));
                        gOut = Math.addExact(gOut, Math.multiplyExact(out[k][i], x[i]));
                    }
                // first takes the larger of what the growth runs consume and what the other runs
                // need beyond growth's output. For example, seedIn 10, gIn 2 and gOut 6 give
                // max(2, 4) = 4, and a net of -1 lowers this to 3; the result never goes below
                // zero.
                long first = Math.max(gIn, seedIn[k] - gOut);
                if (net[k] < 0) first = Math.max(0, first + net[k]);
                if (back > 0) seeds.add(new CycleAmount<>(key, back));
                if (first > 0) {
                    start.add(new CycleAmount<>(key, first));
                    long v;
                    try {
                        // For example, a start of 3 with multiplier 4 requests 12.
                        v = Math.multiplyExact(first, multiplier);
                    } catch (ArithmeticException e) {
                        // too large to request; the balancing is not published
                        v = Long.MAX_VALUE;
                        publishable = false;
                        balWarnings.add(new CycleWarning<>(
                                CycleWarning.Code.NEED_OVERFLOW,
                                key,
                                -1,
                                0L,
                                0L));
                    }
                    need.add(new CycleAmount<>(key, v));
                }
            }
            // The warning names the group's first product.
            if (netIn.isEmpty()) {
                // a balancing without external input is not published
                publishable = false;
                balWarnings.add(new CycleWarning<>(
                        CycleWarning.Code.NO_NET_INPUT,
                        prods.get(b).get(0),
                        -1,
                        0L,
                        0L));
            }
            // Compares each scaled need with the target of its cyclic item. An overflowed need of
            // Long.MAX_VALUE is compared as well, so it can add a second warning.
            for (CycleAmount<K> c : need)
                if (c.amount > set[index.get(c.key)].target) {
                    // the starting stock exceeds the item's target
                    publishable = false;
                    balWarnings.add(new CycleWarning<>(
                            CycleWarning.Code.SEED_OVER_TARGET,
                            c.key,
                            -1,
                            c.amount,
                            set[index.get(c.key)].target));
                }
            // Every balancing is recorded whether it is publishable or not, and its warnings are
            // appended to the shared list.
            warnings.addAll(balWarnings);
            balancings.add(new CycleBalancing<>(
                    x,
                    ids,
                    netIn,
                    netOut,
                    surplus,
                    seeds,
                    start,
                    need,
                    growth,
                    prods.get(b),
                    publishable));
        }

        // The effort count adds LP solves over all products and enumeration nodes over all
        // searches.
        result = new CycleAnalysis<>(
                items,
                cyclicKeys,
                productKeys,
                balancings,
                unsolved,
                warnings,
                solver.lpSolves + enumNodes,
                n);
        }
    }

    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    /**
     * bitLength ignores the sign, so -2^63 (bitLength 63) still converts, while 2^63 does not.
     */
    private static long[] toLongs(BigInteger[] x) {
        long[] r = new long[x.length];
        for (int i = 0; i < x.length; i++) {
            if (x[i].bitLength() > 63) return null; // does not fit in a long
            r[i] = x[i].longValue();
        }
        return r;
    }

    /**
     * Orders candidates by smaller seed total, then by larger net product, then by the run
     * vector compared coordinate by coordinate, so the result is deterministic.
     */
    static final class Candidate {
        /**
         * May be one snapshot shared by the candidates of several products from the same leaf. It
         * is only read afterwards, and copies are made when it is published.
         */
        final long[] x;
        final long seedTotal;
        final long netProduct;

        Candidate(long[] x, long seedTotal, long netProduct) {
            this.x = x;
            this.seedTotal = seedTotal;
            this.netProduct = netProduct;
        }

        /**
         * A full tie returns false, so an equal candidate never replaces the stored one. For
         * example, seed totals 4 and 6 decide for the first whatever the net products are.
         */
        boolean betterThan(Candidate o) {
            if (seedTotal != o.seedTotal) return seedTotal < o.seedTotal;
            if (netProduct != o.netProduct) return netProduct > o.netProduct;
            for (int i = 0; i < x.length; i++) if (x[i] != o.x[i]) return x[i] < o.x[i];
            return false;
        }
    }

    /**
     * Budget-bounded depth-first enumeration of every non-negative integer run vector x with the
     * given total, keeping for each wanted product the best candidate whose cyclic balances stay
     * within their settings. Nodes whose arithmetic overflows are skipped.
     */
    static final class Search {
        final int n, m;
        /**
         * posMax[k][j] is the largest per-run gain of cyclic item k over patterns j to n-1,
         * floored at zero by the zero last column. netAt[j] holds every item's net after x[0] to
         * x[j-1].
         */
        final long[][] in, out, s, posMax, netAt;
        final int[] cyc, products;
        final CycleItemSetting[] set;
        /**
         * x is the vector under construction. At depth j, remAt[j] is the number of runs left for
         * x[j] onward, and vAt[j] is the next value to try for x[j], counting down to -1.
         */
        final long[] x, remAt, vAt;
        final Candidate[] best;
        /**
         * Charges per tried branch value and per complete vector checked.
         */
        final long stepWork, leafWork;
        boolean[] wanted;
        /**
         * nodes counts the nodes entered, measured against maxNodes. layer is the required run
         * total.
         */
        long nodes, maxNodes, layer;
        int depth;
        /**
         * started marks that the root was entered, and finished ends the search. complete stays
         * true only when the node budget never ran out.
         */
        boolean started, finished, complete;

        Search(
                int n,
                int m,
                long[][] in,
                long[][] out,
                long[][] s,
                int[] cyc,
                int[] products,
                CycleItemSetting[] set
        ) {
            this.n = n;
            this.m = m;
            this.in = in;
            this.out = out;
            this.s = s;
            this.cyc = cyc;
            this.products = products;
            this.set = set;
            x = new long[n];
            remAt = new long[n];
            vAt = new long[n];
            netAt = new long[n + 1][m];
            best = new Candidate[products.length];
            posMax = new long[m][n + 1];
            // Filled from the last pattern backwards. For example, s = [-1, 3, 2] for item k gives
            // posMax[k] = [3, 3, 2, 0]. Rows of non-cyclic items stay zero.
            for (int k : cyc) for (int j = n - 1; j >= 0; j--) posMax[k][j] = Math.max(posMax[k][j + 1], s[k][j]);
            // stepWork covers one apply over m items plus one prune over cyc. leafWork covers the
            // tolerance and seed sums plus the loop over products.
            stepWork = m + cyc.length + 1;
            leafWork = (long) cyc.length * (n + 1) + products.length;
        }

        /**
         * Resets the per-group state. x, netAt, remAt and vAt are reused because enter and apply
         * write what a path needs before it is read.
         */
        void begin(long t, boolean[] wanted, long budget) {
            this.wanted = wanted;
            Arrays.fill(best, null);
            nodes = 0;
            maxNodes = budget;
            layer = t;
            started = false;
            finished = false;
            complete = true;
        }

        /**
         * Advances the enumeration by about room work units. The frontier is kept in
         * vAt/remAt/depth, so the next call resumes where this one stopped.
         */
        long run(long room) {
            long spent = 0;
            if (!started) {
                started = true;
                // depth -1 means no level is open. With n == 1 the root is itself the leaf and
                // depth stays -1, so the loop below finishes at once.
                depth = -1;
                spent += n == 1 ? 1 + leafWork : 1;
                if (!enter(0, layer)) return spent;
            }
            while (true) {
                // A level whose values are used up is popped; vAt reaches -1 after 0 has been
                // tried.
                if (depth >= 0 && vAt[depth] < 0) {
                    depth--;
                    continue;
                }
                if (depth < 0) {
                    finished = true;
                    return spent;
                }
                // The budget is checked between branch values, so a later call resumes with depth,
                // vAt and remAt unchanged.
                if (spent >= room) return spent;
                int j = depth;
                // Values are tried from remAt[j] down to 0. For example, a total of 2 over 3
                // patterns visits [2,0,0], [1,1,0], [1,0,1], [0,2,0], [0,1,1], [0,0,2] in that
                // order.
                long v = vAt[j]--;
                spent += stepWork;
                // A prefix whose net overflows is skipped together with its whole subtree.
                if (!apply(j, v)) continue;
                long rem = remAt[j] - v;
                if (prune(j + 1, rem)) continue;
                // Entering the last level also pays for a leaf check.
                spent += j + 2 == n ? 1 + leafWork : 1;
                if (!enter(j + 1, rem)) return spent;
            }
        }

        /** Returns false when the node budget ran out -- the search stops as incomplete. */
        private boolean enter(int j, long rem) {
            // Every entered node counts, leaves included.
            if (++nodes > maxNodes) {
                complete = false;
                finished = true;
                return false;
            }
            // The last coordinate takes all remaining runs, so every leaf sums exactly to layer.
            if (j == n - 1) {
                if (apply(j, rem)) leaf();
                return true;
            }
            // Opens level j with rem as both the remaining total and the first value to try.
            remAt[j] = rem;
            vAt[j] = rem;
            depth = j;
            return true;
        }

        /**
         * On overflow it returns false and leaves netAt[j+1] partly written. The caller then skips
         * this value, and the next apply at j rewrites that row.
         */
        boolean apply(int j, long v) {
            x[j] = v;
            // netAt[j] is the net of every item after x[0..j-1]; netAt[0] is never written and
            // stays zero.
            long[] from = netAt[j];
            long[] to = netAt[j + 1];
            try {
                for (int k = 0; k < m; k++) to[k] = Math.addExact(from[k], Math.multiplyExact(s[k][j], v));
                return true;
            } catch (ArithmeticException e) {
                return false;
            }
        }

        /**
         * Cuts the branch when a cyclic item that may not take input cannot end non-negative, even
         * if every remaining run gains the best later amount in posMax. For example, net -5 with 2
         * runs left and a best gain of 2 reaches only -1. Saturating arithmetic keeps this bound
         * from wrapping; a clamped value never prunes.
         */
        boolean prune(int next, long rem) {
            for (int k : cyc)
                if (!set[k].input && satAdd(netAt[next][k], satMul(rem, posMax[k][next])) < 0) return true;
            return false;
        }

        /**
         * Rejects the vector if any cyclic item that may not take input ends negative, or if any
         * cyclic item not marked output fails its tolerance. seedTotal is the cyclic input
         * consumed by all runs.
         */
        void leaf() {
            long[] net = netAt[n];
            for (int k : cyc) if (!set[k].input && net[k] < 0) return;
            // tolerance test: net * 100 <= tolerancePercent * produced; overflow rejects the run
            long seedTotal = 0;
            try {
                for (int k : cyc) if (!set[k].output) {
                    long produced = 0;
                    for (int i = 0; i < n; i++)
                        produced = Math.addExact(produced, Math.multiplyExact(out[k][i], x[i]));
                    if (!tolOk(net[k], produced, set[k].tolerancePercent)) return;
                }
                for (int k : cyc) for (int i = 0; i < n; i++)
                    seedTotal = Math.addExact(seedTotal, Math.multiplyExact(in[k][i], x[i]));
            } catch (ArithmeticException e) {
                return;
            }
            long[] snap = null;
            // Only products with a positive net under x can take this vector, and one copy of x is
            // shared by all of them.
            for (int pi = 0; pi < products.length; pi++) {
                if (!wanted[pi]) continue;
                long netProduct = net[products[pi]];
                if (netProduct > 0) {
                    if (snap == null) snap = x.clone();
                    Candidate c = new Candidate(snap, seedTotal, netProduct);
                    if (best[pi] == null || c.betterThan(best[pi])) best[pi] = c;
                }
            }
        }

    }

    /**
     * Overflow happened exactly when r has a different sign from both a and b, which means a and b
     * share a sign. The result then clamps toward that sign; for example, Long.MAX_VALUE + 1 gives
     * Long.MAX_VALUE.
     */
    static long satAdd(long a, long b) {
        long r = a + b;
        if (((a ^ r) & (b ^ r)) < 0) return a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        return r;
    }

    /**
     * Correct for non-negative operands, the only kind prune passes, since rem and posMax are
     * never negative. For example, 2^40 times 2^30 clamps to Long.MAX_VALUE.
     */
    static long satMul(long a, long b) {
        if (a == 0 || b == 0) return 0;
        return a > Long.MAX_VALUE / b ? Long.MAX_VALUE : a * b;
    }

    /** nk * 100 <= tol * produced, retried in BigInteger on overflow. */
    static boolean tolOk(long nk, long produced, int tol) {
        // A zero net always passes. For example, net 3 with produced 50 and tolerance 10 checks
        // 300 <= 500 and passes.
        if (nk == 0) return true;
        try {
            return Math.multiplyExact(nk, 100L) <= Math.multiplyExact(tol, produced);
        } catch (ArithmeticException e) {
            return BigInteger.valueOf(nk).multiply(Solver.HUNDRED)
                    .compareTo(BigInteger.valueOf(tol).multiply(BigInteger.valueOf(produced))) <= 0;
        }
    }

    /** Rows are the eq vectors (length n); returns an integer basis of {x | eq x = 0}. */
    static BigInteger[][] integerKernel(BigInteger[][] eq, int n) {
        int q = eq.length;
        BigInteger[][] mt = new BigInteger[n][q];
        BigInteger[][] u = new BigInteger[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < q; j++) mt[i][j] = eq[j][i];
            for (int j = 0; j < n; j++) u[i][j] = i == j ? BigInteger.ONE : BigInteger.ZERO;
        }
        int r = 0;
        // Works column by column with Euclid-style reduction: rows subtract integer multiples of
        // the smallest non-zero entry at or below row r until only that pivot is non-zero, and the
        // pivot row is then swapped to row r.
        for (int c = 0; c < q && r < n; c++) {
            for (; ; ) {
                // The strict < keeps the first row among entries of equal magnitude.
                int piv = -1;
                for (int i = r; i < n; i++)
                    if (mt[i][c].signum() != 0 && (piv < 0 || mt[i][c].abs().compareTo(mt[piv][c].abs()) < 0))
                        piv = i;
                // A column already zero from row r down adds no pivot, and r stays where it is.
                if (piv < 0) break;
                boolean rest = false;
                for (int i = r; i < n; i++) {
                    if (i == piv || mt[i][c].signum() == 0) continue;
                    // divide truncates toward zero, so each remainder is smaller in magnitude than
                    // the pivot and the repetition ends.
                    BigInteger f = mt[i][c].divide(mt[piv][c]);
                    for (int j = 0; j < q; j++) mt[i][j] = mt[i][j].subtract(f.multiply(mt[piv][j]));
                    for (int j = 0; j < n; j++) u[i][j] = u[i][j].subtract(f.multiply(u[piv][j]));
                    if (mt[i][c].signum() != 0) rest = true;
                }
                if (rest) continue;
                BigInteger[] tm = mt[r];
                mt[r] = mt[piv];
                mt[piv] = tm;
                BigInteger[] tu = u[r];
                u[r] = u[piv];
                u[piv] = tu;
                r++;
                break;
            }
        }
        // Rows r to n-1 of mt are zero in every column. For example, eq = [[1, -1]] turns row 1 of
        // u into [1, 1] and returns [[1, 1]]; when r reaches n the basis is empty.
        return Arrays.copyOfRange(u, r, n);
    }

    /** Smallest multiple of g >= num/den. */
    static BigInteger ceilMul(BigInteger num, BigInteger den, BigInteger g) {
        // Holds for non-negative num with positive den and g. For example, num 7, den 2, g 3 gives
        // (7 + 5) / 6 = 2, times 3 = 6, the smallest multiple of 3 at least 3.5.
        BigInteger dg = den.multiply(g);
        return num.add(dg).subtract(BigInteger.ONE).divide(dg).multiply(g);
    }

    /** True when den * g divides num; with g == 0 only num == 0 qualifies. */
    static boolean isMultiple(BigInteger num, BigInteger den, BigInteger g) {
        // mod needs a positive modulus, so den * g must be positive when g is non-zero. For
        // example, num 6, den 2, g 3 qualifies, since 6 mod 6 = 0, meaning num/den = 3 is a
        // multiple of 3.
        if (g.signum() == 0) return num.signum() == 0;
        return num.mod(den.multiply(g)).signum() == 0;
    }

    /**
     * Bounds per coordinate for a branch-and-bound node. A null entry means no bound on that side.
     */
    static final class Node {
        final BigInteger[] lo, hi;

        Node(int n) {
            lo = new BigInteger[n];
            hi = new BigInteger[n];
        }

        Node(BigInteger[] lo, BigInteger[] hi) {
            this.lo = lo;
            this.hi = hi;
        }

        /**
         * Copies both arrays, so sibling nodes never share bound arrays. For example, with(2,
         * true, 5) adds x[2] <= 5.
         */
        Node with(int i, boolean upper, BigInteger v) {
            BigInteger[] l = lo.clone(), h = hi.clone();
            if (upper) h[i] = v;
            else l[i] = v;
            return new Node(l, h);
        }
    }

    /**
     * Minimum-sum integer run vector for one product, found by LP-bounded branch-and-bound.
     * Each run advances in bounded steps and can be aborted when the work limit is reached.
     */
    static final class Solver {
        /**
         * x is the best vector found, or null. aborted is set when a limit stopped the run, even
         * if x is non-null.
         */
        static final class Result {
            BigInteger[] x;
            boolean aborted;
        }

        private static final BigInteger HUNDRED = BigInteger.valueOf(100);
        final int n;
        final long[][] s;
        final CycleLimits limits;
        /**
         * Constraint rows shared by every Run, each with bound zero.
         */
        final List<BigInteger[]> rows = new ArrayList<>();
        /**
         * Objective vector: the sum of all runs.
         */
        final BigInteger[] ones;
        /**
         * Every coordinate i of any solution on the lattice is a multiple of gVar[i], and its sum
         * is a multiple of gSum. Without equalities both are one.
         */
        final BigInteger[] gVar;
        final BigInteger gSum;
        /**
         * lattice is true when some equality rows exist. emptyKernel is true when only the zero
         * vector satisfies them.
         */
        final boolean lattice;
        final boolean emptyKernel;
        final long setupWork;
        /**
         * Counts LPs across all runs, so limits.maxLpSolves caps all products together.
         */
        int lpSolves;

        Solver(int n, long[][] out, long[][] s, int[] cyc, CycleItemSetting[] set, CycleLimits limits) {
            this.n = n;
            this.s = s;
            this.limits = limits;
            ones = new BigInteger[n];
            Arrays.fill(ones, BigInteger.ONE);
            List<BigInteger[]> eq = new ArrayList<>();
            // Each row r means r · x >= its bound, the same sense as the bound rows in Run. An
            // item that may not take input needs net >= 0. An item not marked output needs net <=
            // 0 at tolerance 0, needs 100 * net <= tol * produced below 100, and gets no row at
            // 100 or above.
            for (int k : cyc) {
                BigInteger[] sk = big(s[k]);
                if (!set[k].input) rows.add(sk);
                if (!set[k].output) {
                    int tol = set[k].tolerancePercent;
                    if (tol == 0) {
                        // Together with the s row added above, this pins the net to exactly zero,
                        // and eq lets the kernel lattice reflect it.
                        if (!set[k].input) eq.add(sk);
                        BigInteger[] neg = new BigInteger[n];
                        for (int i = 0; i < n; i++) neg[i] = sk[i].negate();
                        rows.add(neg);
                    } else if (tol < 100) {
                        // tol * output - 100 * net per pattern
                        BigInteger[] r = new BigInteger[n];
                        for (int i = 0; i < n; i++)
                            r[i] = BigInteger.valueOf(out[k][i]).multiply(BigInteger.valueOf(tol))
                                    .subtract(sk[i].multiply(HUNDRED));
                        rows.add(r);
                    }
                }
            }
            gVar = new BigInteger[n];
            if (eq.isEmpty()) {
                Arrays.fill(gVar, BigInteger.ONE);
                gSum = BigInteger.ONE;
                lattice = false;
                emptyKernel = false;
            } else {
                // gcd of each coordinate and of the coordinate sum over the integer kernel
                BigInteger[][] ker = integerKernel(eq.toArray(new BigInteger[0][]), n);
                lattice = true;
                emptyKernel = ker.length == 0;
                for (int i = 0; i < n; i++) {
                    BigInteger g = BigInteger.ZERO;
                    // gcd starts from ZERO, so the first value is taken as it is. A coordinate
                    // that is zero in every basis vector gets gVar 0, meaning it must be zero.
                    for (BigInteger[] v : ker) g = g.gcd(v[i]);
                    gVar[i] = g;
                }
                BigInteger gs = BigInteger.ZERO;
                for (BigInteger[] v : ker) {
                    BigInteger sum = BigInteger.ZERO;
                    for (BigInteger e : v) sum = sum.add(e);
                    gs = gs.gcd(sum);
                }
                // A zero gcd of the sums is replaced by 1, so ceilMul never divides by zero.
                gSum = gs.signum() == 0 ? BigInteger.ONE : gs;
            }
            // Estimate of the kernel computation, charged once in init.
            setupWork = (long) eq.size() * n * (eq.size() + n) * LP_CELL_WORK;
        }

        private static BigInteger[] big(long[] v) {
            BigInteger[] r = new BigInteger[v.length];
            for (int i = 0; i < v.length; i++) r[i] = BigInteger.valueOf(v[i]);
            return r;
        }

        /**
         * Branch-and-bound for one product, advanced one LP pivot at a time by step. stack holds
         * open nodes, best and bestObj hold the incumbent, and lp is the LP being pivoted, null
         * between LPs.
         */
        final class Run {
            final Result res;
            boolean done;
            private final List<BigInteger[]> a;
            private final List<BigInteger> b;
            private Deque<Node> stack;
            private BigInteger[] best;
            private BigInteger bestObj;
            private ExactLP lp;
            private Node node;

            Run(int p) {
                res = new Result();
                // Copies the shared rows and appends the product row s[p] with bound 1, requiring
                // at least one unit of net product.
                a = new ArrayList<>(rows);
                b = new ArrayList<>();
                // With only the zero vector on the lattice no vector can make the product, so the
                // run ends at once with no vector and without abort.
                if (emptyKernel) {
                    done = true;
                    return;
                }
                for (int i = 0; i < rows.size(); i++) b.add(BigInteger.ZERO);
                a.add(big(s[p]));
                b.add(BigInteger.ONE);
                // With gSum > 1, the first LP's optimum is rounded up to a multiple of gSum and
                // added as a bound on the sum before branching starts. For example, an optimum of
                // 7/2 with gSum 3 adds sum >= 6.
                if (lattice && gSum.compareTo(BigInteger.ONE) > 0) {
                    // a first LP gives a lower bound on the sum, rounded up to the lattice
                    if (lpSolves >= limits.maxLpSolves) {
                        res.aborted = true;
                        done = true;
                        return;
                    }
                    lp = new ExactLP(a, b, ones);
                    lpSolves++;
                } else {
                    stack = new ArrayDeque<>();
                    stack.push(new Node(n));
                }
            }

            long step() {
                if (lp == null) {
                    // An empty stack means the tree is exhausted, so best (possibly null) is final
                    // and the run is not aborted.
                    if (stack.isEmpty()) {
                        finish(false);
                        return 1;
                    }
                    if (lpSolves >= limits.maxLpSolves) {
                        finish(true);
                        return 1;
                    }
                    node = stack.pop();
                    // A node's LP is the run's rows plus x[i] >= lo[i] and -x[i] >= -hi[i] for
                    // each bound that is set.
                    List<BigInteger[]> na = new ArrayList<>(a);
                    List<BigInteger> nb = new ArrayList<>(b);
                    for (int i = 0; i < n; i++) {
                        if (node.lo[i] != null) {
                            BigInteger[] r = new BigInteger[n];
                            Arrays.fill(r, BigInteger.ZERO);
                            r[i] = BigInteger.ONE;
                            na.add(r);
                            nb.add(node.lo[i]);
                        }
                        if (node.hi[i] != null) {
                            BigInteger[] r = new BigInteger[n];
                            Arrays.fill(r, BigInteger.ZERO);
                            r[i] = BigInteger.ONE.negate();
                            na.add(r);
                            nb.add(node.hi[i].negate());
                        }
                    }
                    lp = new ExactLP(na, nb, ones);
                    lpSolves++;
                    // Building a node's LP is charged by its cell count as well.
                    return lp.cells() * LP_CELL_WORK;
                }
                // As the code uses the status: negative means keep pivoting, positive means an
                // optimum is available, and zero means this LP gives none.
                int st = lp.pivotStep();
                long cost = lp.cells() * LP_CELL_WORK;
                if (st < 0) return cost;
                ExactLP solved = lp;
                lp = null;
                // stack null marks the rounding LP from the constructor; if it has no optimum, the
                // product gets no vector.
                if (stack == null) {
                    if (st == 0) {
                        done = true;
                        return cost;
                    }
                    a.add(ones.clone());
                    b.add(ceilMul(solved.objNum(), solved.den(), gSum));
                    stack = new ArrayDeque<>();
                    stack.push(new Node(n));
                    return cost;
                }
                // At a node, a zero status just drops the node.
                if (st > 0) branch(solved);
                return cost;
            }

            private void branch(ExactLP solved) {
                BigInteger den = solved.den();
                BigInteger lb = ceilMul(solved.objNum(), den, gSum);
                // Nodes whose rounded bound cannot beat the incumbent are cut. Equal sums are cut
                // too, so the first vector found at the best sum stays.
                if (best != null && lb.compareTo(bestObj) >= 0) return;
                BigInteger[] xn = solved.xNum();
                int bi = -1;
                for (int i = 0; i < n; i++)
                    if (!isMultiple(xn[i], den, gVar[i])) {
                        bi = i;
                        break;
                    }
                // Every coordinate lies on the lattice, so the LP point is an integer vector, and
                // the bound check above ensures it improves on any earlier incumbent.
                if (bi < 0) {
                    best = new BigInteger[n];
                    bestObj = BigInteger.ZERO;
                    for (int i = 0; i < n; i++) {
                        best[i] = xn[i].divide(den);
                        bestObj = bestObj.add(best[i]);
                    }
                    return;
                }
                // split on the first coordinate off its lattice
                BigInteger g = gVar[bi].signum() == 0 ? BigInteger.ONE : gVar[bi];
                // lo is the largest multiple of g at or below the value. For example, 7/2 with g 3
                // (den * g = 6) gives lo 3, and the children are x <= 3 and x >= 6. The
                // upper-bound child is pushed last, so it is explored first.
                BigInteger lo = xn[bi].divide(den.multiply(g)).multiply(g);
                stack.push(node.with(bi, false, lo.add(g)));
                stack.push(node.with(bi, true, lo));
            }

            /**
             * Stops now, keeping any incumbent as the result with aborted set.
             */
            void abort() {
                finish(true);
            }

            /**
             * Moves the incumbent into res and clears lp, so no further pivot runs.
             */
            private void finish(boolean aborted) {
                res.aborted |= aborted;
                res.x = best;
                lp = null;
                done = true;
            }
        }
    }
}
