package reobf.proghatches.gt.metatileentity.util;

import java.util.BitSet;
import java.util.function.IntPredicate;

/**
 * Tracks which pattern slots are occupied and how many pages of slots are unlocked. A further page
 * is unlocked whenever every unlocked slot is occupied, up to {@link #MAX_PAGES}. No internal locking.
 */
@SuppressWarnings("WeakerAccess")
public final class PatternSlotMask {

    public static final int PAGE_SIZE = 36;
    public static final int MAX_PAGES = 10;
    /** Maximum total pattern slots: {@code PAGE_SIZE * MAX_PAGES} == 360. */
    public static final int CAPACITY = PAGE_SIZE * MAX_PAGES;

    /** Occupied-pattern mask. */
    private final BitSet occupied = new BitSet(CAPACITY);

    /**
     * Must always equal occupied.cardinality(); growIfFull compares it against the unlocked slot
     * count.
     */
    private int occupiedCount;

    /**
     * Never drops below 1 and never shrinks when slots are cleared.
     */
    private int pages = 1;

    public PatternSlotMask() {}

    /**
     * Total unlocked pattern slots, derived from {@link #pages} and {@link #PAGE_SIZE}.
     */
    public int unlockedSlots() {
        return pages * PAGE_SIZE;
    }

    /** Current unlocked page count. */
    public int pages() {
        return pages;
    }

    /**
     * Next occupied slot at or after {@code fromIndex}, or {@code -1} if none.
     */
    public int nextOccupied(int fromIndex) {
        return occupied.nextSetBit(fromIndex);
    }

    /**
     * Sets or clears one slot's occupied bit and re-evaluates page growth. The occupied count only
     * changes when the bit actually flips.
     *
     * @throws IndexOutOfBoundsException if {@code slot} is outside {@code [0, unlockedSlots())}
     */
    public void update(int slot, boolean present) {
        if (slot < 0 || slot >= unlockedSlots()) throw new IndexOutOfBoundsException(lockedSlotMessage(slot));
        // Counting only real flips keeps repeated set or clear calls from skewing occupiedCount.
        if (occupied.get(slot) != present) {
            occupied.set(slot, present);
            occupiedCount += present ? 1 : -1;
        }
        growIfFull();
    }

    /**
     * Replaces the state from an occupied-slot predicate over {@code [0, CAPACITY)}. The saved page
     * count is clamped to {@code [1, MAX_PAGES]} and raised as needed so every occupied slot lies on
     * an unlocked page.
     */
    public void restore(int savedPages, IntPredicate occupiedSlot) {
        // Clamps the saved page count, for example 0 to 1 and 15 to 10.
        pages = Math.max(1, Math.min(MAX_PAGES, savedPages));
        occupied.clear();
        occupiedCount = 0;
        // Only slots below CAPACITY are tested; any slot past that is dropped.
        for (int i = 0; i < CAPACITY; i++) {
            if (occupiedSlot.test(i)) {
                occupied.set(i);
                occupiedCount++;
                // Unlock enough pages to reach this slot.
                pages = Math.max(pages, i / PAGE_SIZE + 1);
            }
        }
        // Grows by at most one page, for example from 2 to 3 when all 72 slots are occupied.
        growIfFull();
    }

    /**
     * Unlocks another page when all unlocked slots are occupied and pages remain below MAX.
     */
    private void growIfFull() {
        // With 36 of 36 slots occupied on one page, this unlocks a second page; at MAX_PAGES
        // nothing changes.
        if (pages < MAX_PAGES && occupiedCount == unlockedSlots()) {
            pages++;
        }
    }

    private static String lockedSlotMessage(int slot) {
        return "Locked pattern slot: " + slot;
    }
}
