package reobf.proghatches.gt.metatileentity.cycle;

import java.math.BigInteger;
import java.util.List;

/**
 * Exact simplex tableau on BigInteger arrays. The cells stay integral through
 * the fraction-free Bareiss update; all values share the common denominator
 * {@link #den()}. The start basis is the slack basis (slack i belongs to row i),
 * and ties are broken by smallest index, so the run is deterministic.
 */
final class ExactLP {

    /**
     * Pivot cap across the life of the tableau; passing it throws IllegalStateException.
     */
    private static final int MAX_PIVOTS = 100_000;

    private final int n;
    private final int m;
    /**
     * Index of the right-hand-side column, and the count of variable ids (n variables plus m
     * slacks).
     */
    private final int rhs;
    // [i][j] for variable ids 0..n-1 (x), n..rhs-1 (slacks), [i][rhs] = -b_i;
    // row m is the objective row [j] = -c_j.
    private final BigInteger[][] t;
    private final int[] basis; // [row] = basic variable id
    private final int[] rowOf; // [var id] = row it is basic in, or -1
    private BigInteger d = BigInteger.ONE; // Bareiss divisor: the previous pivot
    int pivots;

    /**
     * Each coefficient row needs at least n entries, and bounds must have one entry per row.
     */
    ExactLP(List<BigInteger[]> coefficients, List<BigInteger> bounds, BigInteger[] objective) {
        n = objective.length;
        m = coefficients.size();
        rhs = n + m;
        t = new BigInteger[m + 1][rhs + 1];
        basis = new int[m];
        rowOf = new int[rhs];
        for (int i = 0; i < m; i++) {
            BigInteger[] ai = coefficients.get(i);
            BigInteger[] ti = t[i];
            for (int j = 0; j < n; j++) {
                ti[j] = ai[j].negate();
            }
            for (int j = n; j < rhs; j++) {
                ti[j] = BigInteger.ZERO;
            }
            // Slack n+i has coefficient 1 only in row i, giving the identity start basis.
            ti[n + i] = BigInteger.ONE;
            ti[rhs] = bounds.get(i).negate();
            basis[i] = n + i;
        }
        for (int j = 0; j < n; j++) {
            t[m][j] = objective[j].negate();
            rowOf[j] = -1;
        }
        for (int j = n; j <= rhs; j++) {
            t[m][j] = BigInteger.ZERO;
        }
        for (int i = 0; i < m; i++) {
            rowOf[n + i] = i;
        }
    }

    /** Pivot until done; false means no pivot column was found. */
    boolean solve() {
        int st;
        // Repeats until pivotStep stops returning negative; MAX_PIVOTS bounds the loop.
        while ((st = pivotStep()) < 0) {
        }
        // True once no rhs cell is negative; false when an infeasible row has no negative entry to
        // pivot on.
        return st > 0;
    }

    /**
     * One simplex step: picks the row with negative rhs and the smallest basic
     * variable id, then pivots. Returns positive when no row has a negative
     * rhs, 0 when the chosen row has no usable pivot column, negative after a
     * pivot.
     */
    int pivotStep() {
        int r = -1;
        for (int i = 0; i < m; i++) {
            // Choosing the smallest basic id on ties keeps the pivot sequence the same on every
            // run.
            if (t[i][rhs].signum() < 0 && (r < 0 || basis[i] < basis[r])) {
                r = i; // leaving: smallest variable id among the infeasible rows
            }
        }
        if (r < 0) {
            return 1;
        }
        BigInteger[] tr = t[r];
        BigInteger[] tm = t[m];
        int p = -1;
        for (int j = 0; j < rhs; j++) {
            if (tr[j].signum() >= 0) {
                continue;
            }
            // exact ratio comparison, cross-multiplied
            if (p < 0 || tm[j].multiply(tr[p]).compareTo(tm[p].multiply(tr[j])) < 0) {
                p = j;
            }
        }
        if (p < 0) {
            return 0;
        }
        // pivots is never reset, so repeated solve calls share one budget.
        if (++pivots > MAX_PIVOTS) {
            throw new IllegalStateException("simplex does not terminate");
        }
        pivot(r, p);
        return -1;
    }

    /** Size of the whole tableau. */
    long cells() {
        // Computed in long so that large m and n do not overflow int.
        return (long) (m + 1) * (rhs + 1);
    }

    private void pivot(int r, int p) {
        BigInteger[] tr = t[r];
        // Only columns with a negative entry in row r can be chosen in pivotStep.
        final BigInteger piv = tr[p]; // negative here
        // The pivot row is skipped: over the new denominator piv its cells already hold the row
        // divided by the pivot.
        for (int i = 0; i <= m; i++) {
            if (i == r) {
                continue;
            }
            BigInteger[] ti = t[i];
            BigInteger f = ti[p];
            if (f.signum() == 0) {
                for (int j = 0; j <= rhs; j++) {
                    // With f zero the row is only rescaled from denominator d to piv; the division
                    // is exact.
                    ti[j] = ti[j].multiply(piv).divide(d);
                }
            } else {
                // Bareiss update: piv*ti - f*tr is exactly divisible by the
                // previous pivot
                for (int j = 0; j <= rhs; j++) {
                    ti[j] = ti[j].multiply(piv).subtract(f.multiply(tr[j])).divide(d);
                }
            }
        }
        // The leaving variable becomes non-basic before the entering one takes its row.
        rowOf[basis[r]] = -1;
        rowOf[p] = r;
        basis[r] = p;
        d = piv;
        // Negating every cell leaves each value cell/d unchanged; a pivot of -3 gives d = 3 and
        // all cells negated.
        if (d.signum() < 0) { // keep the common denominator positive
            d = d.negate();
            for (BigInteger[] ti : t) {
                for (int j = 0; j <= rhs; j++) {
                    ti[j] = ti[j].negate();
                }
            }
        }
    }

    /** Common denominator of {@link #objNum} and {@link #xNum} (positive). */
    BigInteger den() {
        return d;
    }

    /** The rational objective is {@code objNum/den}. */
    BigInteger objNum() {
        // The objective row's rhs cell; the objective value is this over den().
        return t[m][rhs];
    }

    /** Variable values over the common denominator {@link #den()}; [j] = 0 when non-basic. */
    BigInteger[] xNum() {
        BigInteger[] x = new BigInteger[n];
        for (int j = 0; j < n; j++) {
            // Non-basic variables are zero; a basic one's numerator is the rhs cell of its row.
            x[j] = rowOf[j] < 0 ? BigInteger.ZERO : t[rowOf[j]][rhs];
        }
        return x;
    }
}
