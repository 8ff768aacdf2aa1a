/*
 * Immutable solver bounds: caps on pattern and item counts, LP solves, enumeration nodes and work.
 */
package reobf.proghatches.gt.metatileentity.cycle;

/**
 * Solver limits; every limit must be at least 1.
 */
public final class CycleLimits {

    public static final CycleLimits DEFAULT = new CycleLimits(6, 16, 400, 2_000_000L);

    public final int maxPatterns;
    public final int maxItems;
    public final int maxLpSolves;
    public final long maxEnumNodes;
    public final long maxWork;

    /**
     * The four-argument form, which DEFAULT also uses, sets maxWork to Long.MAX_VALUE.
     */
    public CycleLimits(int maxPatterns, int maxItems, int maxLpSolves, long maxEnumNodes) {
        this(maxPatterns, maxItems, maxLpSolves, maxEnumNodes, Long.MAX_VALUE);
    }

    public CycleLimits(int maxPatterns, int maxItems, int maxLpSolves, long maxEnumNodes,
            long maxWork) {
        // Any limit of zero or below is rejected with IllegalArgumentException before any field is
        // set.
        if (maxPatterns < 1 || maxItems < 1 || maxLpSolves < 1 || maxEnumNodes < 1 ||
                maxWork < 1) {
            throw new IllegalArgumentException("limits must be >= 1");
        }
        this.maxPatterns = maxPatterns;
        this.maxItems = maxItems;
        this.maxLpSolves = maxLpSolves;
        this.maxEnumNodes = maxEnumNodes;
        this.maxWork = maxWork;
    }
}
