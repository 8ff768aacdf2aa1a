// Stand-in for GT++: a material with a molten fluid, registered on first use.
package gtPlusPlus.core.material;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public class Material {

    private final String fluidName;

    public Material(String name) {
        fluidName = "molten." + name.toLowerCase();
    }

    public FluidStack getFluidStack(int amount) {
        if (!FluidRegistry.isFluidRegistered(fluidName)) FluidRegistry.registerFluid(new Fluid(fluidName));
        return new FluidStack(FluidRegistry.getFluid(fluidName), amount);
    }
}
