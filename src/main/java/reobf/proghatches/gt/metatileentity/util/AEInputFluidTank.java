/*
 * Exposes one tank of a buffered hatch's long fluid store through int-sized fill, drain, amount
 * and capacity calls. Every read first has the hatch sync its views. Every change writes the long
 * amount straight into the buffer, refreshes the views and marks the hatch dirty. The capacity
 * comes from the supplier on each call, so it can change while the tank exists.
 */
package reobf.proghatches.gt.metatileentity.util;

import appeng.api.storage.data.IAEFluidStack;

import java.util.function.LongSupplier;

import net.minecraftforge.fluids.FluidStack;

import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;

/**
 * One tank of a hatch's long input store as fluid containers see it. The int amount and room it
 * shows are each at most half the int range, so a tank above the int limit still shows room.
 */
public class AEInputFluidTank {

    /**
     * Integer.MAX_VALUE / 2 is 1,073,741,823, so the amount plus the room never exceeds the int
     * range.
     */
    private static final long WINDOW = Integer.MAX_VALUE / 2;

    private final BufferedDualInputHatch hatch;
    private final int tank;
    private final LongSupplier cap;

    public AEInputFluidTank(BufferedDualInputHatch hatch, int tank, LongSupplier cap) {
        this.hatch = hatch;
        this.tank = tank;
        this.cap = cap;
    }

    private IAEFluidStack stored() {
        // Syncing first takes in changes others made to the int tank view before the long amount
        // is read.
        hatch.syncInputViews();
        return hatch.inputs().fluids[tank];
    }

    private void set(FluidStack type, long amount) {
        // A non-positive amount empties the tank instead of storing a zero-size stack.
        hatch.inputs().fluids[tank] = amount > 0 ? LongStacks.fluid(type, amount) : null;
        hatch.inputs().refreshViews();
        // func_70296_d marks the tile as changed so that it is saved.
        hatch.func_70296_d();
    }

    /** The tank's full amount. */
    public long amount() {
        return LongStacks.amount(stored());
    }

    public int getFluidAmount() {
        return (int) Math.min(WINDOW, amount());
    }

    public int getCapacity() {
        // Example: with a cap of 10,000,000,000 and 5,000,000,000 stored, both parts clamp to
        // 1,073,741,823, so the capacity reads 2,147,483,646. A store at or above the cap shows no
        // room.
        return (int) (getFluidAmount() + Math.min(WINDOW, Math.max(0, cap.getAsLong() - amount())));
    }

    public int fill(FluidStack resource, boolean doFill) {
        if (resource == null || resource.amount <= 0) return 0;
        IAEFluidStack had = stored();
        // A different fluid is refused outright, while an empty tank takes any fluid.
        if (had != null && !LongStacks.sameFluid(had.getFluidStack(), resource)) return 0;
        long have = LongStacks.amount(had);
        // Fills at most the room below the cap. Example: with a cap of 1000 and 900 stored, an
        // offer of 500 fills 100; a store at or over the cap fills 0.
        int filled = (int) Math.max(0, Math.min(resource.amount, cap.getAsLong() - have));
        // A simulated fill reports the same amount without storing it.
        if (doFill && filled > 0) set(resource, have + filled);
        return filled;
    }

    public FluidStack drain(int maxDrain, boolean doDrain) {
        IAEFluidStack had = stored();
        if (had == null || maxDrain <= 0) return null;
        FluidStack out = had.getFluidStack();
        // The min with maxDrain keeps the drained part within int even when the tank holds more.
        out.amount = (int) Math.min(maxDrain, had.getStackSize());
        // Draining everything passes 0 to set, which empties the tank.
        if (doDrain) set(out, had.getStackSize() - out.amount);
        return out;
    }
}
