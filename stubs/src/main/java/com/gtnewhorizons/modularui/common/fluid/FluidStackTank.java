// Stand-in for ModularUI 1: a tank whose fluid is read and written through functions.
package com.gtnewhorizons.modularui.common.fluid;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;
import net.minecraftforge.fluids.IFluidTank;

public class FluidStackTank implements IFluidTank {

    private final Supplier<FluidStack> getter;
    private final Consumer<FluidStack> setter;
    private final int capacity;

    public FluidStackTank(Supplier<FluidStack> getter, Consumer<FluidStack> setter, int capacity) {
        this.getter = getter;
        this.setter = setter;
        this.capacity = capacity;
    }

    @Override
    public FluidStack getFluid() {
        return getter.get();
    }

    @Override
    public int getFluidAmount() {
        FluidStack f = getter.get();
        return f == null ? 0 : f.amount;
    }

    @Override
    public int getCapacity() {
        return capacity;
    }

    @Override
    public FluidTankInfo getInfo() {
        return new FluidTankInfo(getFluid(), capacity);
    }

    @Override
    public int fill(FluidStack resource, boolean doFill) {
        FluidStack current = getter.get();
        if (resource == null || current != null && !current.isFluidEqual(resource)) return 0;
        int n = Math.min(capacity - getFluidAmount(), resource.amount);
        if (n <= 0) return 0;
        if (doFill) {
            FluidStack next = (current == null ? resource : current).copy();
            next.amount = getFluidAmount() + n;
            setter.accept(next);
        }
        return n;
    }

    @Override
    public FluidStack drain(int maxDrain, boolean doDrain) {
        FluidStack current = getter.get();
        if (current == null || maxDrain <= 0) return null;
        int n = Math.min(maxDrain, current.amount);
        FluidStack out = current.copy();
        out.amount = n;
        if (doDrain) {
            FluidStack rest = current.copy();
            rest.amount -= n;
            setter.accept(rest.amount > 0 ? rest : null);
        }
        return out;
    }
}
