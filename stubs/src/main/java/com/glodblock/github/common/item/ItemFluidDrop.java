// Stand-in for AE2 Fluid Crafting: an item whose stack size is an amount of the fluid in its "Fluid" tag.
package com.glodblock.github.common.item;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.util.item.AEFluidStack;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public class ItemFluidDrop extends Item {

    /** The drop's fluid with the stack size as amount, or null when the stack is no drop. */
    public static FluidStack getFluidStack(ItemStack stack) {
        if (stack == null || !(stack.func_77973_b() instanceof ItemFluidDrop) || !stack.func_77942_o()) return null;
        FluidStack f = FluidStack.loadFluidStackFromNBT(stack.func_77978_p().func_74775_l("Fluid"));
        if (f != null) f.amount = stack.field_77994_a;
        return f;
    }

    public static boolean isFluidStack(IAEItemStack stack) {
        return stack != null && stack.getItem() instanceof ItemFluidDrop;
    }

    /** The fluid of an AE stack of drops, with the stack's long size. */
    public static IAEFluidStack getAeFluidStack(IAEItemStack stack) {
        AEFluidStack f = stack == null ? null : AEFluidStack.create(getFluidStack(stack.getItemStack()));
        return f == null ? null : f.setStackSize(stack.getStackSize());
    }
}
