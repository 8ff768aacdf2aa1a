// Stand-in for Applied Energistics 2: a fluid type (fluid, tag) with a long amount.
package appeng.util.item;

import java.util.Objects;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

public final class AEFluidStack extends AEStack<IAEFluidStack> implements IAEFluidStack {

    /** The type, held as a private copy of amount 1. */
    private final FluidStack type;

    private AEFluidStack(FluidStack type, long size) {
        super(size);
        this.type = type;
    }

    /** The fluid's type with its amount; null for null. */
    public static AEFluidStack create(FluidStack fluid) {
        if (fluid == null || fluid.getFluid() == null) return null;
        FluidStack type = fluid.copy();
        type.amount = 1;
        return new AEFluidStack(type, fluid.amount);
    }

    /** Reads what writeToNBT wrote; null when no fluid can be read. */
    public static AEFluidStack loadFluidStackFromNBT(NBTTagCompound tag) {
        return withSizeFromNBT(create(FluidStack.loadFluidStackFromNBT(tag)), tag);
    }

    @Override
    public void writeToNBT(NBTTagCompound tag) {
        type.writeToNBT(tag);
        tag.func_74772_a("Cnt", getStackSize());
    }

    @Override
    public FluidStack getFluidStack() {
        FluidStack f = type.copy();
        f.amount = intSize();
        return f;
    }

    @Override
    public Fluid getFluid() {
        return type.getFluid();
    }

    @Override
    public boolean isSameType(IAEStack<?> other) {
        return other instanceof AEFluidStack && type.isFluidEqual(((AEFluidStack) other).type);
    }

    @Override
    public IAEFluidStack copy() {
        return new AEFluidStack(type, getStackSize());
    }

    @Override
    public boolean isItem() {
        return false;
    }

    @Override
    public boolean isFluid() {
        return true;
    }

    @Override
    public IAEStackType<IAEFluidStack> getStackType() {
        return AEFluidStackType.FLUID_STACK_TYPE;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type.getFluid(), type.tag);
    }

    @Override
    public String toString() {
        return getStackSize() + "x" + type.getFluid().getName();
    }
}
