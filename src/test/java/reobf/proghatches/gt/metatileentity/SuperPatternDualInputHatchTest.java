/*
 * Tests the paged pattern hatch. Its pattern inventory grows a page of 36 slots at a time as
 * earlier pages fill. Its size, slots and multipliers survive a save and load through NBT. Its
 * pattern window offers three pages and batch buttons that act only on occupied slots. An edit
 * made inside a stored pattern stack is picked up once the inventory is marked dirty.
 */
package reobf.proghatches.gt.metatileentity;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.storage.data.IAEStack;
import appeng.util.item.AEItemStack;

import com.cleanroommc.modularui.api.IPanelHandler;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.utils.MouseData;
import com.cleanroommc.modularui.value.sync.InteractionSyncHandler;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widgets.PagedWidget;
import com.glodblock.github.util.FluidPatternDetails;

import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import org.junit.jupiter.api.Test;

class SuperPatternDualInputHatchTest {

    static SuperPatternDualInputHatch hatch() {
        // The constructed object serves as a prototype. newMetaEntity builds the working instance
        // used in the tests.
        return (SuperPatternDualInputHatch) new SuperPatternDualInputHatch(30000, "test", "test").newMetaEntity(null);
    }

    static ItemStack pattern() {
        return PatternDualInputHatchTest.pattern(new ItemStack(Blocks.field_150348_b), 1, false);
    }

    @Test
    void pagesUnlockAsTheyFillAndSurviveNbt() {
        SuperPatternDualInputHatch h = hatch();
        IInventory inv = h.getPatterns();
        // Only the first page of 36 slots is open, so slot 36 is out of range until every slot on
        // it is filled.
        assertEquals(36, inv.func_70302_i_());
        assertThrows(IndexOutOfBoundsException.class, () -> inv.func_70299_a(36, pattern()));
        for (int k = 0; k < 36; k++) inv.func_70299_a(k, pattern());
        assertEquals(72, inv.func_70302_i_());
        inv.func_70299_a(40, pattern());
        h.setPatternMultiplier(40, 5);
        // 36 patterns on the first page plus slot 40 gives 37 offers.
        assertEquals(37, PatternDualInputHatchTest.offered(h).size());

        NBTTagCompound tag = new NBTTagCompound();
        h.saveNBTData(tag);
        SuperPatternDualInputHatch loaded = hatch();
        loaded.loadNBTData(tag);
        assertEquals(72, loaded.getPatterns().func_70302_i_());
        assertNotNull(loaded.getPatterns().func_70301_a(40));
        assertEquals(5, loaded.multiplier[40]);
        // The multiplier array reaches at least index 359. Slots never set load back with the
        // default of 1.
        assertEquals(1, loaded.multiplier[359]);
    }

    @Test
    void theWindowHasThreePagesAndBatchActionsOnOccupiedSlots() {
        SuperPatternDualInputHatch h = hatch();
        h.getPatterns().func_70299_a(0, pattern());
        h.setPatternMultiplier(0, 1_500_000_000);
        PanelSyncManager sm = new PanelSyncManager(new ModularSyncManager(false), false);
        // Building the window registers its sync handlers in sm, and press later finds them there
        // by name.
        ModularPanel panel = h.createPatternWindow2(sm, new IPanelHandler() {

            @Override
            public boolean isPanelOpen() {
                return true;
            }

            @Override
            public void openPanel() {}
        });
        PagedWidget<?> paged = null;
        // The pages live in the single PagedWidget among the panel's direct children.
        for (IWidget w : panel.getChildren()) if (w instanceof PagedWidget<?> p) paged = p;
        assertEquals(3, paged.getChildren().size());

        // 1,500,000,000 × 2 exceeds the int range, so the result is clamped to Integer.MAX_VALUE
        // rather than wrapping.
        press(sm, "super_x2");
        assertEquals(Integer.MAX_VALUE, h.multiplier[0], "multiplying saturates");
        assertEquals(1, h.multiplier[1], "empty slots keep their multiplier");
        // batchFactor is the value that super_setn writes into every occupied slot.
        h.batchFactor = 7;
        press(sm, "super_setn");
        assertEquals(7, h.multiplier[0]);
        // The offered pattern is rebuilt with the new multiplier, not left with the old one.
        assertEquals(7, ((PatternDualInputHatch.MultipliedPattern) PatternDualInputHatchTest.offered(h).get(0)).multiplier);
    }

    @Test
    void anInPlaceEditIsOfferedAfterMarkDirty() {
        SuperPatternDualInputHatch h = hatch();
        ItemStack p = pattern();
        h.getPatterns().func_70299_a(0, p);
        assertEquals(1, PatternDualInputHatchTest.input(h));
        // Changes the stored stack's own tag in place, with no slot write, so the hatch sees
        // nothing until markDirty is called.
        p.func_77978_p().func_74782_a("Inputs", FluidPatternDetails
            .writeStackArray(new IAEStack<?>[] { AEItemStack.create(new ItemStack(Blocks.field_150348_b, 3)) }));
        h.getPatterns().func_70296_d();
        assertEquals(3, PatternDualInputHatchTest.input(h));
    }

    private static void press(PanelSyncManager sm, String name) {
        ((InteractionSyncHandler) sm.findSyncHandlerNullable(name, 0)).onMousePressed(new MouseData(false, 0, false));
    }
}
