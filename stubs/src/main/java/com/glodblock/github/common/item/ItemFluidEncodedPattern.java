// Stand-in for AE2 Fluid Crafting: an encoded pattern item; its stacks decode into FluidPatternDetails.
package com.glodblock.github.common.item;

import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.crafting.ICraftingPatternDetails;

import com.glodblock.github.util.FluidPatternDetails;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class ItemFluidEncodedPattern extends Item implements ICraftingPatternItem {

    /** null when the stack has no inputs or no outputs. */
    @Override
    public ICraftingPatternDetails getPatternForItem(ItemStack is, World w) {
        if (is == null || !is.func_77942_o()) return null;
        FluidPatternDetails d = new FluidPatternDetails(is);
        return d.getCondensedAEInputs().length == 0 || d.getCondensedAEOutputs().length == 0 ? null : d;
    }
}
