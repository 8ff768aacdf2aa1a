// Stand-in for Forge: a fluid container with a capacity.
package net.minecraftforge.fluids;

public interface IFluidTank {

    FluidStack getFluid();

    int getFluidAmount();

    int getCapacity();

    FluidTankInfo getInfo();

    /** Returns the amount filled (or that would be, when doFill is false). */
    int fill(FluidStack resource, boolean doFill);

    FluidStack drain(int maxDrain, boolean doDrain);
}
