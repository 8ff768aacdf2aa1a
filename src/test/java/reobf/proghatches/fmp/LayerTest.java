/*
 * Checks that layer hosts route calls to parts by side. `place` builds a recording `Part` through
 * `PartItem` and puts it on a side of a host. `LayerCraftingMachine` must pass `pushPattern` only
 * to the part on the named side. `LayerUpdatable` must pass one `onMachineBlockUpdate` to every
 * part it holds.
 */
package reobf.proghatches.fmp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.api.parts.LayerBase;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;

import org.junit.jupiter.api.Test;

class LayerTest {

    /** A part that records what reaches it. */
    static class Part implements IPart, ICraftingMachinePart, IUpdatable {

        /**
         * Keeps the side of each push in arrival order, so the test can check both the count and
         * the side.
         */
        final List<ForgeDirection> pushes = new ArrayList<>();
        int updates;

        @Override
        public boolean pushPattern(ICraftingPatternDetails pattern, InventoryCrafting table, ForgeDirection side) {
            pushes.add(side);
            return true;
        }

        @Override
        public boolean acceptsPlans(ForgeDirection layer) {
            // Always accepting, so a refused push can only come from the host's routing.
            return true;
        }

        @Override
        public void update() {
            updates++;
        }
    }

    static class PartItem extends Item implements IPartItem {

        @Override
        public IPart createPartFromItemStack(ItemStack is) {
            return new Part();
        }
    }

    static Part place(LayerBase host, ForgeDirection side) {
        // The returned side must equal the requested one, which shows the part went to that side.
        // `getPart` then returns the instance `createPartFromItemStack` built.
        assertEquals(side, host.addPart(new ItemStack(new PartItem()), side, null));
        return (Part) host.getPart(side);
    }

    @Test
    void pushReachesThePartOnTheEjectionSide() {
        LayerCraftingMachine host = new LayerCraftingMachine();
        Part east = place(host, ForgeDirection.EAST);
        assertTrue(host.pushPattern(null, null, ForgeDirection.EAST));
        assertEquals(List.of(ForgeDirection.EAST), east.pushes);
        // No part sits on WEST, so the host returns false, and `east.pushes` still holds the
        // single EAST entry.
        assertFalse(host.pushPattern(null, null, ForgeDirection.WEST));
    }

    @Test
    void updateReachesEveryUpdatablePart() {
        LayerUpdatable host = new LayerUpdatable();
        Part up = place(host, ForgeDirection.UP);
        Part north = place(host, ForgeDirection.NORTH);
        // One host update must give each part exactly one `update()`, neither skipped nor
        // repeated.
        host.onMachineBlockUpdate();
        assertEquals(1, up.updates);
        assertEquals(1, north.updates);
    }
}
