// Stand-in for Forge: a snapshot of a tank's contents and capacity.
package net.minecraftforge.fluids;

public class FluidTankInfo {

    public final FluidStack fluid;
    public final int capacity;

    public FluidTankInfo(FluidStack fluid, int capacity) {
        this.fluid = fluid;
        this.capacity = capacity;
    }
}
