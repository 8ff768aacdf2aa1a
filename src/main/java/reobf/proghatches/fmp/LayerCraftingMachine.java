/*
 * Makes a multipart block act as a single AE crafting machine by forwarding each call to the part
 * on the relevant side. pushPattern picks the part by the ejection direction. acceptsPlans takes
 * no side, so it reads the static StateHolder.state, which every layer instance shares and which
 * starts as UNKNOWN. A side without an ICraftingMachinePart gives false.
 */
package reobf.proghatches.fmp;

import appeng.api.implementations.tiles.ICraftingMachine;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.parts.IPart;
import appeng.api.parts.LayerBase;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraftforge.common.util.ForgeDirection;

public class LayerCraftingMachine extends LayerBase implements ICraftingMachine {

    @Override
    public boolean pushPattern(ICraftingPatternDetails pattern, InventoryCrafting table,
            ForgeDirection ejectionDirection) {
        IPart p = getPart(ejectionDirection);
        if (p instanceof ICraftingMachinePart) {
            return ((ICraftingMachinePart) p).pushPattern(pattern, table, ejectionDirection);
        }
        return false;
    }

    public static class StateHolder {

        public static ForgeDirection state = ForgeDirection.UNKNOWN;
    }

    @Override
    public boolean acceptsPlans() {
        IPart p = getPart(StateHolder.state);
        if (p instanceof ICraftingMachinePart) {

            return ((ICraftingMachinePart) p).acceptsPlans(StateHolder.state);
        }
        return false;
    }

}
