/*
 * Tests the chance ledger. A push books a pattern's outputs as debt. Consumption records the input
 * used per run. Settling pays the debt from returned outputs and hands back any surplus. Refill
 * amounts are derived from the recorded per-run use. Patterns are built as proxies that answer
 * only the two condensed getters, so the ledger is shown to need nothing else from a pattern. The
 * ledger's state also survives a tag round trip.
 */
package reobf.proghatches.gt.metatileentity.chance;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEStack;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.junit.jupiter.api.Test;

import reobf.proghatches.main.MyMod;

class ChanceDataTest {

    /**
     * Registered once at class load under test names. ChanceViewTest reuses the item helper, so
     * each name must be unique.
     */
    static final Item GRAVEL = item("gravel"), FLINT = item("flint"), CIRCUIT = item("circuit");

    static Item item(String name) {
        Item item = new Item();
        Item.field_150901_e.register("test:" + name, item);
        return item;
    }

    static IAEStack<?> ae(Item item, long n) {
        // Wraps a one-item stack and then sets the long size, so amounts beyond the int range can
        // be given.
        return ChanceData.of(new ItemStack(item, 1, 0)).setStackSize(n);
    }

    static ChanceData ledger(IAEStack<?>[] in, IAEStack<?>[] out) {
        // Every method except the two condensed getters returns null. This only works if
        // ChanceData.of reads nothing else from the pattern.
        ICraftingPatternDetails d = (ICraftingPatternDetails) Proxy.newProxyInstance(ChanceDataTest.class.getClassLoader(),
            new Class<?>[] { ICraftingPatternDetails.class },
            (p, m, a) -> m.getName().equals("getCondensedAEInputs") ? in
                : m.getName().equals("getCondensedAEOutputs") ? out : null);
        return ChanceData.of(d);
    }

    static List<IAEStack<?>> list(IAEStack<?>... s) {
        return new ArrayList<>(List.of(s));
    }

    @Test
    void ledgerOwesPushedOutputsAndRefillsTheShortfall() {
        ChanceData c = ledger(new IAEStack<?>[] { ae(GRAVEL, 1) }, new IAEStack<?>[] { ae(FLINT, 4) });
        // One run pushed makes the debt equal one run's output of 4 flint.
        c.onPush(1);
        assertArrayEquals(new long[] { 4 }, c.debt);
        c.onConsumed(list(ae(GRAVEL, 1)), 1);
        assertArrayEquals(new long[] { 1 }, c.unit);
        // 3 flint pays 3 of the 4 owed. Nothing is surplus, and 1 stays owed.
        assertTrue(c.settle(list(ae(FLINT, 3))).isEmpty());
        assertArrayEquals(new long[] { 1 }, c.debt);
        // With the debt still open, an empty buffer needs a refill. One run's worth of gravel is
        // enough.
        assertTrue(c.needsRefill(list()));
        assertFalse(c.needsRefill(list(ae(GRAVEL, 1))));
        List<IAEStack<?>> refill = c.refillAmounts(1);
        assertEquals(1, refill.size());
        assertTrue(ChanceData.same(ae(GRAVEL, 1), refill.get(0)));
        assertEquals(1L, refill.get(0).getStackSize());

        ChanceData back = ChanceData.fromTag(c.toTag());
        assertArrayEquals(c.debt, back.debt);
        assertArrayEquals(c.unit, back.unit);
        assertEquals(c.toTag(), back.toTag());
    }

    @Test
    void settlementReturnsWhatExceedsTheDebt() {
        ChanceData c = ledger(new IAEStack<?>[] { ae(GRAVEL, 1) }, new IAEStack<?>[] { ae(FLINT, 4) });
        c.onPush(1);
        // 7 flint against a debt of 4 leaves 3 surplus. The gravel is not an output and does not
        // appear in the surplus.
        List<IAEStack<?>> surplus = c.settle(list(ae(FLINT, 7), ae(GRAVEL, 2)));
        assertEquals(1, surplus.size());
        assertEquals(3L, surplus.get(0).getStackSize());
        assertFalse(c.owed());
    }

    @Test
    void circuitDrawsNothingBeforeCalibrationAndRefillsAreCappedAtOneRound() {
        // The circuit is swapped back afterwards, so later test classes see the one they set.
        Item old = MyMod.progcircuit;
        MyMod.progcircuit = CIRCUIT;
        try {
            ChanceData c = ledger(new IAEStack<?>[] { ae(GRAVEL, 64), ae(CIRCUIT, 1) },
                new IAEStack<?>[] { ae(FLINT, 4) });
            // The circuit input is left out when counting runs. 130 gravel at 64 per run gives 2
            // whole runs.
            assertEquals(2L, c.runsIn(list(ae(GRAVEL, 130))));
            // 64 gravel used over 4 runs means one copy of the input feeds 4 runs.
            c.onConsumed(list(ae(GRAVEL, 64)), 4);
            assertEquals(4L, c.runsPerCopy());
            // A debt of Long.MAX_VALUE is kept as is, without overflowing.
            c.onPush(Long.MAX_VALUE);
            assertEquals(Long.MAX_VALUE, c.debt[0]);
            // The shortfall is not the whole debt. It is capped at one round of 64 × 4 = 256 runs.
            // The refill is 16 gravel per run (64 / 4) × 256 = 4096.
            assertEquals(64L * 4, c.runsShort(list()));
            assertEquals(16L * 256, c.refillAmounts(c.runsShort(list())).get(0).getStackSize());
        } finally {
            MyMod.progcircuit = old;
        }
    }
}
