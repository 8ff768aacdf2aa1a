// Stand-in for Applied Energistics 2: a machine that takes pattern pushes.
package appeng.api.networking.crafting;

import net.minecraft.inventory.InventoryCrafting;

public interface ICraftingMedium {

    /** Takes the table's contents for one push of the pattern; false when refused. */
    boolean pushPattern(ICraftingPatternDetails details, InventoryCrafting table);

    boolean isBusy();
}
