/*
 * A Forge FluidTank that calls its IOnFillCallback after a real fill or after any setFluid;
 * setFluidDirect is the one way to change its contents silently.
 */
package reobf.proghatches.gt.metatileentity.util;

import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTank;

/** A tank that tells its owner when fluid is put in. */
public class ListeningFluidTank extends FluidTank {

    private final IOnFillCallback listener;

    public ListeningFluidTank(int capacity, IOnFillCallback listener) {
        super(null, capacity);
        this.listener = listener;
    }

    @Override
    public int fill(FluidStack resource, boolean doFill) {
        // Simulated fills, and fills that move nothing, leave the listener uncalled.
        int filled = super.fill(resource, doFill);
        if (doFill && filled > 0) listener.onFill();
        return filled;
    }

    @Override
    public void setFluid(FluidStack fluid) {
        super.setFluid(fluid);
        // Fires even when fluid is null, so emptying the tank through setFluid also notifies.
        listener.onFill();
    }

    /** Sets the contents without telling the listener. */
    public void setFluidDirect(FluidStack fluid) {
        // AEInputBuffer.refreshViews writes its views through this, so its refreshes are not taken
        // as fills.
        super.setFluid(fluid);
    }
}
