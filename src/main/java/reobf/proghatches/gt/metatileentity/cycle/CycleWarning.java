/*
 * Immutable warning value made of a Code, a severity copied from that code, an optional key, a
 * pattern id and two free long parameters. Equality and hashing use code, key, patternId, a and b.
 * Severity is left out of both because it always follows from code.
 */
package reobf.proghatches.gt.metatileentity.cycle;

import java.util.Objects;

/**
 * A warning emitted by the analysis, identified by its {@link Code}.
 *
 * @param <K> key type
 */
public final class CycleWarning<K> {

    public enum Severity {
        RED,
        YELLOW
    }

    /**
     * Each code carries one fixed severity, passed to its constructor. Of the sixteen codes, eight
     * are RED and eight are YELLOW.
     */
    public enum Code {
        TOO_MANY_PATTERNS(Severity.RED),
        TOO_MANY_ITEMS(Severity.RED),
        NO_PRODUCT(Severity.YELLOW),
        NO_BALANCING(Severity.RED),
        SEARCH_LIMIT(Severity.RED),
        NOT_MINIMAL(Severity.YELLOW),
        OVERFLOW(Severity.YELLOW),
        NO_NET_INPUT(Severity.RED),
        SEED_OVER_TARGET(Severity.RED),
        NEED_OVERFLOW(Severity.RED),
        INVALID_PATTERN(Severity.YELLOW),
        SUBSTITUTION(Severity.YELLOW),
        TOO_LARGE_TO_STAGE(Severity.YELLOW),
        STOCK_LOW(Severity.YELLOW),
        ROWS_HIDDEN(Severity.YELLOW),
        LANE_UNBOUND(Severity.RED);

        public final Severity severity;

        Code(Severity s) {
            this.severity = s;
        }
    }

    public final Code code;
    public final Severity severity;
    /** The key the warning is about, or {@code null}. */
    public final K key;
    public final int patternId;
    /** Free parameter (meaning defined by {@link #code}). */
    public final long a;
    /** Free parameter (meaning defined by {@link #code}). */
    public final long b;

    public CycleWarning(Code code, K key, int patternId, long a, long b) {
        // Only code is null-checked. key may be null, and equals and hashCode go through Objects,
        // so a null key compares and hashes without error.
        if (code == null) {
            throw new NullPointerException("code");
        }
        this.code = code;
        // Taking severity from the code means no warning can be built whose severity disagrees
        // with its code.
        this.severity = code.severity;
        this.key = key;
        this.patternId = patternId;
        this.a = a;
        this.b = b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CycleWarning)) return false;
        CycleWarning<?> w = (CycleWarning<?>) o;
        return code == w.code && patternId == w.patternId && a == w.a && b == w.b &&
                Objects.equals(key, w.key);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal warnings always hash alike.
        return Objects.hash(code, key, patternId, a, b);
    }

    @Override
    public String toString() {
        return code + "(key=" + key + ", pattern=" + patternId + ", a=" + a + ", b=" +
                b + ")";
    }
}
