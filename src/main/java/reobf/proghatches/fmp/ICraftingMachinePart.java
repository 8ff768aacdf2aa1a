/*
 * Contract for multipart parts that take AE crafting patterns from a side: pushPattern hands over
 * a pattern with its grid, and acceptsPlans answers per side.
 */
package reobf.proghatches.fmp;

import appeng.api.networking.crafting.ICraftingPatternDetails;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraftforge.common.util.ForgeDirection;

public interface ICraftingMachinePart {
    boolean pushPattern(
            final ICraftingPatternDetails pattern,
            final InventoryCrafting table,
            ForgeDirection ejectionDirection);
    boolean acceptsPlans(ForgeDirection side);
}
