// Stand-in for AE2 Fluid Crafting: an item standing for a fluid amount; the fluid is in its "FluidStack" tag.
package com.glodblock.github.common.item;

import appeng.api.storage.data.IAEFluidStack;
import appeng.util.item.AEFluidStack;

import com.glodblock.github.loader.ItemAndBlockHolder;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

public class ItemFluidPacket extends Item {

    /** A packet of the fluid, its amount saturated at Integer.MAX_VALUE; null for null. */
    public static ItemStack newStack(IAEFluidStack fluid) {
        if (fluid == null) return null;
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("FluidStack", fluid.getFluidStack().writeToNBT(new NBTTagCompound()));
        ItemStack stack = new ItemStack(ItemAndBlockHolder.PACKET);
        stack.func_77982_d(tag);
        return stack;
    }

    /** The packet's fluid, or null when the stack is no packet. */
    public static FluidStack getFluidStack(ItemStack stack) {
        if (stack == null || !(stack.func_77973_b() instanceof ItemFluidPacket) || !stack.func_77942_o()) return null;
        return FluidStack.loadFluidStackFromNBT(stack.func_77978_p().func_74775_l("FluidStack"));
    }

    public static int getFluidAmount(ItemStack stack) {
        FluidStack f = getFluidStack(stack);
        return f == null ? 0 : f.amount;
    }

    public static IAEFluidStack getFluidAEStack(ItemStack stack) {
        return AEFluidStack.create(getFluidStack(stack));
    }

    /** A packet only shown in a GUI (tag "DisplayOnly"). */
    public static boolean isDisplay(ItemStack stack) {
        return stack != null && stack.func_77942_o() && stack.func_77978_p().func_74767_n("DisplayOnly");
    }
}
