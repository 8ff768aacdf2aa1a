// Stand-in for Forge: a tank holding one fluid up to its capacity.
package net.minecraftforge.fluids;

import net.minecraft.nbt.NBTTagCompound;

public class FluidTank implements IFluidTank {

    protected FluidStack fluid;
    protected int capacity;

    public FluidTank(FluidStack fluid, int capacity) {
        this.fluid = fluid;
        this.capacity = capacity;
    }

    public FluidTank readFromNBT(NBTTagCompound nbt) {
        fluid = nbt.func_74764_b("Empty") ? null : FluidStack.loadFluidStackFromNBT(nbt);
        return this;
    }

    /** The fluid's NBT, or an "Empty" marker. */
    public NBTTagCompound writeToNBT(NBTTagCompound nbt) {
        if (fluid != null) fluid.writeToNBT(nbt);
        else nbt.func_74778_a("Empty", "");
        return nbt;
    }

    @Override
    public FluidStack getFluid() {
        return fluid;
    }

    public void setFluid(FluidStack fluid) {
        this.fluid = fluid;
    }

    @Override
    public int getFluidAmount() {
        return fluid == null ? 0 : fluid.amount;
    }

    @Override
    public int getCapacity() {
        return capacity;
    }

    @Override
    public FluidTankInfo getInfo() {
        return new FluidTankInfo(fluid == null ? null : fluid.copy(), capacity);
    }

    @Override
    public int fill(FluidStack resource, boolean doFill) {
        if (resource == null || resource.amount <= 0) return 0;
        if (fluid != null && !fluid.isFluidEqual(resource)) return 0;
        int n = Math.min(capacity - getFluidAmount(), resource.amount);
        // No FluidEvent fires, unlike Forge's tank, which posts one when tied to a tile entity.
        if (doFill && n > 0) {
            if (fluid == null) fluid = new FluidStack(resource.getFluid(), 0, resource.tag);
            fluid.amount += n;
        }
        return n;
    }

    @Override
    public FluidStack drain(int maxDrain, boolean doDrain) {
        // A non-positive maxDrain gives null here; Forge's drain has no such check and returns a
        // zero-amount stack.
        if (fluid == null || maxDrain <= 0) return null;
        int n = Math.min(maxDrain, fluid.amount);
        FluidStack out = new FluidStack(fluid.getFluid(), n, fluid.tag);
        if (doDrain) {
            fluid.amount -= n;
            if (fluid.amount <= 0) fluid = null;
        }
        return out;
    }
}
