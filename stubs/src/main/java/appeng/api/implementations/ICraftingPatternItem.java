// Stand-in for Applied Energistics 2: an item that encodes a pattern.
package appeng.api.implementations;

import appeng.api.networking.crafting.ICraftingPatternDetails;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public interface ICraftingPatternItem {

    /** The pattern the stack encodes, or null when it encodes none. */
    ICraftingPatternDetails getPatternForItem(ItemStack is, World w);
}
