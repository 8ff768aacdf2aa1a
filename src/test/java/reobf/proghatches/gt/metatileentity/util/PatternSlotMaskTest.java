/*
 * Tests that restoring a saved page count caps it at 10 and raises it so every occupied slot's
 * page can be reached.
 */
package reobf.proghatches.gt.metatileentity.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PatternSlotMaskTest {

    @Test
    void restoreClampsTheSavedPagesAndUnlocksPagesForOccupiedSlots() {
        PatternSlotMask m = new PatternSlotMask();
        m.restore(15, i -> i == 100);
        assertEquals(10, m.pages());
        // Slot 100 lies on the third 36-slot page, so a saved 0 still becomes 3.
        m.restore(0, i -> i == 100);
        assertEquals(3, m.pages());
        assertEquals(100, m.nextOccupied(0));
        m.restore(1, i -> i < 72);
        assertEquals(3, m.pages(), "all of two full pages unlock a third");
    }
}
