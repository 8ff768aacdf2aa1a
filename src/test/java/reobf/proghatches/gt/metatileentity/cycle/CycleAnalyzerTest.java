/*
 * Tests the cycle analyzer on string keys. It sorts items into cyclic ones and products, finds run
 * counts that balance each cyclic item, and derives net inputs, net outputs and the seed needed to
 * start. It publishes a balancing only when the seed fits the item targets, and it warns on loops
 * with no product or on too many patterns. The stepped Job has to reach the same balancing as the
 * one-shot analyze.
 */
package reobf.proghatches.gt.metatileentity.cycle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CycleAnalyzerTest {

    static CycleAmount<String> a(String k, long n) {
        return new CycleAmount<>(k, n);
    }

    static final CycleLimits LIMITS = new CycleLimits(36, 16, 400, 2_000_000L, 2_000_000_000L);

    /**
     * Pattern 0 turns powder and enriched into salt and raw. Pattern 4 turns salt back into
     * powder. Pattern 8 turns powder and ammonia into enriched, closing the loop.
     */
    static List<CyclePattern<String>> palladium() {
        return List.of(
            new CyclePattern<>(0, List.of(a("powder", 9), a("enriched", 9000)), List.of(a("salt", 16), a("raw", 2))),
            new CyclePattern<>(4, List.of(a("salt", 16)), List.of(a("powder", 15))),
            new CyclePattern<>(8, List.of(a("powder", 1), a("ammonia", 1000)), List.of(a("enriched", 1000))));
    }

    static Map<String, CycleItemSetting> settings(long target) {
        Map<String, CycleItemSetting> s = new HashMap<>();
        s.put("salt", new CycleItemSetting(target, false, false, 0));
        s.put("enriched", new CycleItemSetting(target, false, true, 0));
        s.put("powder", new CycleItemSetting(target, false, 0));
        return s;
    }

    @Test
    void palladiumLineBalancesAndPublishesOnceTargetsAllow() {
        // Runs {1, 1, 6} balance the loop. Powder: 15 made, 9 + 6 used. Salt: 16 made and used.
        // Enriched: 6000 made against 9000 used, a net input of 3000. Ammonia: 6 × 1000 = 6000.
        // Raw: 2 out.
        CycleAnalysis<String> low = CycleAnalyzer.analyze(palladium(), settings(0), 1, LIMITS);
        assertEquals(List.of("powder", "enriched", "salt"), low.getCyclic());
        assertEquals(List.of("raw"), low.getProducts());
        CycleBalancing<String> b = low.getBalancings().get(0);
        assertArrayEquals(new long[] { 1, 1, 6 }, b.getRuns());
        assertEquals(List.of(a("enriched", 3000), a("ammonia", 6000)), b.getNetInputs());
        assertEquals(List.of(a("raw", 2)), b.getNetOutputs());
        assertEquals(List.of(a("powder", 15), a("enriched", 6000), a("salt", 16)), b.getSeedNeed());
        assertTrue(low.getPublishable().isEmpty());
        // With every target 0, each of the three cyclic items has a seed above its target, so
        // there are three warnings and nothing is published.
        assertEquals(3, low.getWarnings().stream().filter(w -> w.code == CycleWarning.Code.SEED_OVER_TARGET).count());

        // A target of 100,000 covers every seed need (15, 6000 and 16), so the balancing is
        // published.
        CycleAnalysis<String> high = CycleAnalyzer.analyze(palladium(), settings(100_000), 1, LIMITS);
        assertEquals(1, high.getPublishable().size());
    }

    @Test
    void steppedJobGivesTheSameResultAndFlagsGrowth() {
        List<CyclePattern<String>> growth = List.of(
            new CyclePattern<>(0, List.of(a("A", 1), a("B", 1)), List.of(a("A", 2))),
            new CyclePattern<>(1, List.of(a("A", 1), a("D", 1)), List.of(a("C", 1))));
        CycleAnalyzer.Job<String> job = new CycleAnalyzer.Job<>(growth, Map.of(), 1, LIMITS);
        int steps = 0;
        while (!job.step(10)) steps++;
        assertTrue(steps > 0);
        CycleBalancing<String> b = job.result().getBalancings().get(0);
        assertArrayEquals(new long[] { 1, 1 }, b.getRuns());
        assertTrue(b.isGrowth(0));
        assertFalse(b.isGrowth(1));
        assertEquals(List.of(a("A", 1)), b.getSeedNeed());
        // The string forms are compared to show that the stepped and one-shot paths agree.
        assertEquals(b.toString(), CycleAnalyzer.analyze(growth, Map.of(), 1, LIMITS).getBalancings().get(0).toString());
    }

    @Test
    void noProductAndTooManyPatternsAreWarned() {
        // A and B only turn into each other, so the loop makes nothing and gets the no-product
        // warning.
        List<CyclePattern<String>> loop = List.of(
            new CyclePattern<>(0, List.of(a("A", 1)), List.of(a("B", 1))),
            new CyclePattern<>(1, List.of(a("B", 1)), List.of(a("A", 1))));
        CycleAnalysis<String> r = CycleAnalyzer.analyze(loop, Map.of(), 1, LIMITS);
        assertTrue(r.getWarnings().stream().anyMatch(w -> w.code == CycleWarning.Code.NO_PRODUCT));
        CycleAnalysis<String> big = CycleAnalyzer.analyze(palladium(), settings(0), 1,
            new CycleLimits(2, 16, 400, 2_000_000L));
        assertTrue(big.getWarnings().stream().anyMatch(w -> w.code == CycleWarning.Code.TOO_MANY_PATTERNS));
        assertTrue(big.getBalancings().isEmpty());
    }
}
