/*
 * Holds the immutable outcome of one cycle analysis: item lists, every balancing found, the
 * unsolved keys, warnings and two counters. The constructor copies each list into an unmodifiable
 * snapshot through CycleBalancing.copy, so later changes to the caller's lists never show here. It
 * also derives the publishable list once, by filtering the balancings on isPublishable while
 * keeping their original order.
 */
package reobf.proghatches.gt.metatileentity.cycle;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a cycle analysis. All lists are unmodifiable copies.
 *
 * @param <K> key type
 */
public final class CycleAnalysis<K> {

    private final List<K> items;
    private final List<K> cyclic;
    private final List<K> products;
    private final List<CycleBalancing<K>> balancings;
    /** The balancings with {@link CycleBalancing#isPublishable()} (convenience view). */
    private final List<CycleBalancing<K>> publishable;
    private final List<K> unsolved;
    private final List<CycleWarning<K>> warnings;
    private final long nodesVisited;
    private final int patternCount;

    /**
     * Package-private, so only code in this package builds results. A null list argument fails
     * with NullPointerException inside the copy.
     */
    CycleAnalysis(List<K> items, List<K> cyclic, List<K> products,
            List<CycleBalancing<K>> balancings, List<K> unsolved,
            List<CycleWarning<K>> warnings, long nodesVisited, int patternCount) {
        this.items = CycleBalancing.copy(items);
        this.cyclic = CycleBalancing.copy(cyclic);
        this.products = CycleBalancing.copy(products);
        this.balancings = CycleBalancing.copy(balancings);
        List<CycleBalancing<K>> pub = new ArrayList<>();
        // Iterates the caller's list rather than the copy; both hold the same elements in the same
        // order, so publishable is always an ordered subsequence of balancings.
        for (CycleBalancing<K> b : balancings) {
            if (b.isPublishable()) {
                pub.add(b);
            }
        }
        this.publishable = CycleBalancing.copy(pub);
        this.unsolved = CycleBalancing.copy(unsolved);
        this.warnings = CycleBalancing.copy(warnings);
        this.nodesVisited = nodesVisited;
        this.patternCount = patternCount;
    }

    public List<K> getItems() {
        return items;
    }

    public List<K> getCyclic() {
        return cyclic;
    }

    public List<K> getProducts() {
        return products;
    }

    /** All balancings, publishable and not. */
    public List<CycleBalancing<K>> getBalancings() {
        return balancings;
    }

    /** The publishable balancings only. */
    public List<CycleBalancing<K>> getPublishable() {
        return publishable;
    }

    public List<K> getUnsolved() {
        return unsolved;
    }

    public List<CycleWarning<K>> getWarnings() {
        return warnings;
    }

    public long getNodesVisited() {
        return nodesVisited;
    }

    public int getPatternCount() {
        return patternCount;
    }
}
