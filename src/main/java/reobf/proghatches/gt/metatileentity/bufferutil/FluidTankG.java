/*
 * Stores a fluid type and a separate long amount, so amounts past the int limit survive. The
 * FluidStack it hands out is always a fresh copy clamped to int. NBT keeps the full long under its
 * own key, next to the clamped stack.
 */
package reobf.proghatches.gt.metatileentity.bufferutil;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

/** A tank holding one fluid type with a long amount; it has no capacity. */
public class FluidTankG {

    private FluidStack type;
    private long amount;

    public FluidTankG() {}

    /** Sets the type and the amount of {@code fluid}; null empties the tank. */
    public void setFluid(FluidStack fluid) {
        // Copying keeps later edits to the caller's stack from changing the tank's type.
        type = fluid == null ? null : fluid.copy();
        amount = fluid == null ? 0 : fluid.amount;
    }

    public void amountAcc(long by) {
        // Adds with no clamp, so a negative by takes fluid away, and the type stays set whatever
        // the result.
        amount += by;
    }

    public long getFluidAmount() {
        // An untyped tank reports 0 even if amountAcc moved the stored amount.
        return type == null ? 0 : amount;
    }

    /** A copy of the fluid with its amount saturated at Integer.MAX_VALUE, or null when empty of type. */
    public FluidStack getFluid() {
        if (type == null) return null;
        FluidStack view = type.copy();
        view.amount = (int) Math.min(Integer.MAX_VALUE, amount);
        return view;
    }

    public NBTTagCompound writeToNBT(NBTTagCompound tag) {
        if (type != null) {
            getFluid().writeToNBT(tag);
            tag.func_74772_a("longAmount", amount);
        }
        return tag;
    }

    public FluidTankG readFromNBT(NBTTagCompound tag) {
        type = FluidStack.loadFluidStackFromNBT(tag);
        // Without a readable fluid, the long amount is ignored and set to 0; otherwise the long
        // key overrides the clamped amount the stack carried.
        amount = type == null ? 0 : tag.func_74763_f("longAmount");
        return this;
    }
}
