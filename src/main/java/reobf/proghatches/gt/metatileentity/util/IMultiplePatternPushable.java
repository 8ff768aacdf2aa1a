package reobf.proghatches.gt.metatileentity.util;

import appeng.api.networking.crafting.ICraftingPatternDetails;

import net.minecraft.inventory.InventoryCrafting;

/**
 * Declares one push method taking AE pattern details, a crafting inventory and a repeat count, and
 * returning an int array.
 */
public interface IMultiplePatternPushable {

    int[] pushPatternMulti(ICraftingPatternDetails src, InventoryCrafting table, int times);

}
