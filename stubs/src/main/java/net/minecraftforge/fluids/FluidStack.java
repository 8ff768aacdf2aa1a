// Stand-in for Forge: an amount (mB) of a fluid with an optional NBT tag.
package net.minecraftforge.fluids;

import java.util.Objects;

import net.minecraft.nbt.NBTTagCompound;

/**
 * There is no equals or hashCode override, so stacks compare by identity; Forge's equals compares
 * fluid and tag.
 */
public class FluidStack {

    private final Fluid fluid;
    public int amount;
    public NBTTagCompound tag;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public FluidStack(Fluid fluid, int amount, NBTTagCompound tag) {
        this(fluid, amount);
        if (tag != null) this.tag = (NBTTagCompound) tag.func_74737_b();
    }

    /** Null when the tag names no registered fluid. */
    public static FluidStack loadFluidStackFromNBT(NBTTagCompound nbt) {
        if (nbt == null) return null;
        Fluid f = FluidRegistry.getFluid(nbt.func_74779_i("FluidName"));
        if (f == null) return null;
        return new FluidStack(f, nbt.func_74762_e("Amount"), nbt.func_74764_b("Tag") ? nbt.func_74775_l("Tag") : null);
    }

    public NBTTagCompound writeToNBT(NBTTagCompound nbt) {
        nbt.func_74778_a("FluidName", fluid.getName());
        nbt.func_74768_a("Amount", amount);
        if (tag != null) nbt.func_74782_a("Tag", tag.func_74737_b());
        return nbt;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public int getFluidID() {
        return fluid.getID();
    }

    public String getLocalizedName() {
        return fluid.getLocalizedName(this);
    }

    public FluidStack copy() {
        return new FluidStack(fluid, amount, tag);
    }

    /** Same fluid and tag. */
    public boolean isFluidEqual(FluidStack o) {
        return o != null && o.fluid == fluid && Objects.equals(o.tag, tag);
    }

    /** Same fluid, tag and amount. */
    public boolean isFluidStackIdentical(FluidStack o) {
        return isFluidEqual(o) && o.amount == amount;
    }

    @Override
    public String toString() {
        return amount + "x" + fluid.getName();
    }
}
