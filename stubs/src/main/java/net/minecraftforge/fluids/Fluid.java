// Stand-in for Forge: a fluid type, named and numbered by FluidRegistry.
package net.minecraftforge.fluids;

import net.minecraft.util.StatCollector;

public class Fluid {

    protected final String fluidName;

    public Fluid(String name) {
        fluidName = name.toLowerCase();
    }

    public String getName() {
        return fluidName;
    }

    /** The registry id, -1 while unregistered. */
    public int getID() {
        return FluidRegistry.getFluidID(fluidName);
    }

    public String getUnlocalizedName() {
        return "fluid." + fluidName;
    }

    public String getLocalizedName(FluidStack stack) {
        return StatCollector.func_74838_a(getUnlocalizedName());
    }
}
