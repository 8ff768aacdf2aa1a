/*
 * Immutable record of one solution: run counts per member with their pattern ids, net flow and
 * seed lists as amounts, a growth flag per member, the products and a publishable flag. The
 * constructor clones the arrays and snapshots the lists, and the array getters clone again on each
 * call, so no caller can alter the stored state. hasGrowth reads runs at every index of growth, so
 * runs must be at least as long as growth.
 */
package reobf.proghatches.gt.metatileentity.cycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One solution: a vector of recipe runs with its net inputs, outputs and seeds.
 *
 * @param <K> key type
 */
public final class CycleBalancing<K> {

    private final long[] runs;
    private final int[] patternIds;
    private final long totalRuns;
    private final List<CycleAmount<K>> netInputs;
    private final List<CycleAmount<K>> netOutputs;
    private final List<CycleAmount<K>> surplus;
    private final List<CycleAmount<K>> seeds;
    private final List<CycleAmount<K>> start;
    private final List<CycleAmount<K>> seedNeed;
    /** Per-member growth flag. */
    private final boolean[] growth;

    private final List<K> products;
    private final boolean publishable;

    CycleBalancing(long[] runs, int[] patternIds, List<CycleAmount<K>> netInputs,
            List<CycleAmount<K>> netOutputs, List<CycleAmount<K>> surplus,
            List<CycleAmount<K>> seeds, List<CycleAmount<K>> start,
            List<CycleAmount<K>> seedNeed, boolean[] growth, List<K> products,
            boolean publishable) {
        this.runs = runs.clone();
        this.patternIds = patternIds.clone();
        // The total is computed once here with Math.addExact, so runs whose sum exceeds
        // Long.MAX_VALUE make the constructor throw ArithmeticException instead of storing a
        // wrapped value; runs {2, 3, 5} give 10.
        long sum = 0;
        for (long r : runs) {
            sum = Math.addExact(sum, r);
        }
        this.totalRuns = sum;
        this.netInputs = copy(netInputs);
        this.netOutputs = copy(netOutputs);
        this.surplus = copy(surplus);
        this.seeds = copy(seeds);
        this.start = copy(start);
        this.seedNeed = copy(seedNeed);
        this.growth = growth.clone();
        this.products = copy(products);
        this.publishable = publishable;
    }

    /**
     * Shared helper, also used by CycleAnalysis. It copies into a new ArrayList, so later edits to
     * the source list do not leak in, and wraps the copy read-only. A null list throws
     * NullPointerException.
     */
    static <T> List<T> copy(List<T> list) {
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    /** Recipe run counts; returns a copy. */
    public long[] getRuns() {
        return runs.clone();
    }

    /** Pattern ids of this balancing; returns a copy. */
    public int[] getPatternIds() {
        return patternIds.clone();
    }

    /** Sum of all recipe runs in this balancing. */
    public long getTotalRuns() {
        return totalRuns;
    }

    public List<CycleAmount<K>> getNetInputs() {
        return netInputs;
    }

    public List<CycleAmount<K>> getNetOutputs() {
        return netOutputs;
    }

    public List<CycleAmount<K>> getSurplus() {
        return surplus;
    }

    public List<CycleAmount<K>> getSeeds() {
        return seeds;
    }

    public List<CycleAmount<K>> getStart() {
        return start;
    }

    public List<CycleAmount<K>> getSeedNeed() {
        return seedNeed;
    }

    /** Whether member {@code member} is flagged as growth. */
    public boolean isGrowth(int member) {
        // member indexes the growth array directly, so an index outside it throws
        // ArrayIndexOutOfBoundsException.
        return growth[member];
    }

    /** Whether at least one member with positive runs is flagged as growth. */
    public boolean hasGrowth() {
        // A flag on a member with zero or negative runs does not count: growth {true, false} with
        // runs {0, 4} returns false.
        for (int i = 0; i < growth.length; i++) {
            if (growth[i] && runs[i] > 0) {
                return true;
            }
        }
        return false;
    }

    public List<K> getProducts() {
        return products;
    }

    public boolean isPublishable() {
        return publishable;
    }

    @Override
    public String toString() {
        // The suffix appears only for balancings that are not publishable; publishable ones print
        // nothing extra.
        return "runs=" + Arrays.toString(runs) + " products=" + products
                + " in=" + netInputs + " out=" + netOutputs + " surplus=" + surplus
                + " seeds=" + seeds + " start=" + start + " need=" + seedNeed
                + " growth=" + Arrays.toString(growth)
                + (publishable ? "" : " (unpublished)");
    }
}
