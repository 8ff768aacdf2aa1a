// Stand-in for Applied Energistics 2: a machine that takes pattern pushes from a side.
package appeng.api.implementations.tiles;

import appeng.api.networking.crafting.ICraftingPatternDetails;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraftforge.common.util.ForgeDirection;

public interface ICraftingMachine {

    boolean pushPattern(ICraftingPatternDetails patternDetails, InventoryCrafting table,
            ForgeDirection ejectionDirection);

    boolean acceptsPlans();
}
