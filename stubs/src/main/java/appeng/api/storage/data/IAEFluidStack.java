// Stand-in for Applied Energistics 2: a fluid stack with a long amount.
package appeng.api.storage.data;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

public interface IAEFluidStack extends IAEStack<IAEFluidStack> {

    /** A new FluidStack of this type, its amount saturated at Integer.MAX_VALUE. */
    FluidStack getFluidStack();

    Fluid getFluid();
}
