/*
 * Tests the GUI item handler over a buffered hatch slot. Inserts are capped by a capacity read
 * from a supplier and accept only the slot's item type. The handler sees direct edits of the hatch
 * slot, shows amounts beyond the int range clamped to Integer.MAX_VALUE while keeping the long
 * amount, and applies a set-stack as the difference from the shown stack.
 */
package reobf.proghatches.gt.metatileentity.util;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

import org.junit.jupiter.api.Test;

import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;

class AEInputItemHandlerTest {

    static final ItemStack CLAY = new ItemStack(Blocks.field_150406_ce, 1, 3);

    static ItemStack sized(ItemStack type, int n) {
        ItemStack s = type.func_77946_l();
        s.field_77994_a = n;
        return s;
    }

    @Test
    void insertsUpToTheCapacityAndKeepsLongAmounts() {
        BufferedDualInputHatch hatch = new BufferedDualInputHatch("test", (byte) 4, 17, new String[0], null, true, 2);
        long[] cap = { 100 };
        // The capacity is read through the supplier each time, so changing cap[0] later takes
        // effect at once.
        AEInputItemHandler gui = new AEInputItemHandler(hatch, () -> cap[0]);
        assertNull(gui.insertItem(0, sized(CLAY, 40), false));
        // 40 + 64 = 104 exceeds the cap of 100, so 4 come back.
        assertEquals(4, gui.insertItem(0, sized(CLAY, 64), false).field_77994_a);
        assertEquals(100, gui.amount(0));
        assertNotNull(gui.insertItem(0, new ItemStack(Blocks.field_150348_b, 1), false), "another type is refused");
        assertEquals(100, gui.getSlotLimit(0));
        // Edits of the hatch's slot are seen without a sync.
        hatch.func_70301_a(0).field_77994_a -= 9;
        assertEquals(91, gui.amount(0));

        cap[0] = Long.MAX_VALUE;
        // 4,831,838,208 is beyond the int range. refreshViews brings the shown stack in line with
        // the new long contents.
        hatch.inputs().items[0] = LongStacks.item(CLAY, 4831838208L);
        hatch.inputs().refreshViews();
        assertEquals(Integer.MAX_VALUE, gui.getStackInSlot(0).field_77994_a);
        assertNull(gui.insertItem(0, sized(CLAY, 64), false));
        // After the 64 inserted, the amount is 4,831,838,272. A simulated extract returns 64 and
        // leaves it unchanged.
        assertEquals(64, gui.extractItem(0, 64, true).field_77994_a);
        assertEquals(4831838272L, gui.amount(0), "simulating takes nothing");
        assertEquals(64, gui.extractItem(0, 64, false).field_77994_a);
        assertEquals(4831838208L, gui.amount(0));
        // A stack taken from the shown one and put back changes the amount by the difference only.
        gui.setStackInSlot(0, sized(CLAY, Integer.MAX_VALUE - 8));
        assertEquals(4831838200L, gui.amount(0));
    }
}
