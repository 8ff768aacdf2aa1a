/*
 * Immutable settings for one item: a target amount, output and input flags, and a tolerance
 * percentage. Values are normalized at construction, so two settings that normalize to the same
 * values compare and hash equal.
 */
package reobf.proghatches.gt.metatileentity.cycle;

/**
 * User-facing settings for one cyclic item.
 */
public final class CycleItemSetting {

    public static final CycleItemSetting DEFAULT = new CycleItemSetting(0L, false, false, 0);

    /** Target amount, never negative. */
    public final long target;
    public final boolean output;
    public final boolean input;
    /** Tolerance in percent, clamped to 0..100. */
    public final int tolerancePercent;

    /**
     * The three-argument form always leaves input false.
     */
    public CycleItemSetting(long target, boolean output, int tolerancePercent) {
        this(target, output, false, tolerancePercent);
    }

    public CycleItemSetting(long target, boolean output, boolean input, int tolerancePercent) {
        // Out-of-range values are clamped rather than rejected: a target of -5 becomes 0, a
        // tolerance of 150 becomes 100 and a tolerance of -3 becomes 0.
        this.target = Math.max(0, target);
        this.output = output;
        this.input = input;
        this.tolerancePercent = Math.max(0, Math.min(100, tolerancePercent));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CycleItemSetting)) return false;
        CycleItemSetting other = (CycleItemSetting) o;
        return target == other.target && output == other.output && input ==
                other.input && tolerancePercent == other.tolerancePercent;
    }

    @Override
    public int hashCode() {
        return ((Long.hashCode(target) * 31 + (output ? 1 : 0)) * 31 + (input ? 1 : 0)) *
                31 + tolerancePercent;
    }

    @Override
    public String toString() {
        return "target=" + target + (output ? ", output" : "") +
                (input ? ", input" : "") + ", tol=" + tolerancePercent + "%";
    }
}
