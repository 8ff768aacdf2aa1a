// Stand-in for GregTech 5 Unofficial: materials with a gas and a molten fluid, registered on first use.
package gregtech.api.enums;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public class Materials {

    public static final Materials Ammonia = new Materials(0, "Ammonia");
    public static final Materials Argon = new Materials(1, "Argon");
    public static final Materials Creon = new Materials(2, "Creon");
    public static final Materials Iron = new Materials(3, "Iron");
    public static final Materials Nitrogen = new Materials(4, "Nitrogen");

    /** The damage of this material's prefixed items. */
    public final int mMetaItemSubID;
    public final String mName;

    private Materials(int id, String name) {
        mMetaItemSubID = id;
        mName = name;
    }

    public FluidStack getGas(long amount) {
        return new FluidStack(fluid(mName.toLowerCase()), (int) amount);
    }

    public FluidStack getMolten(long amount) {
        return new FluidStack(fluid("molten." + mName.toLowerCase()), (int) amount);
    }

    /**
     * Registers the fluid on first request, so getGas and getMolten never give null here;
     * GregTech's give null when the material has no such fluid.
     */
    private static Fluid fluid(String name) {
        if (!FluidRegistry.isFluidRegistered(name)) FluidRegistry.registerFluid(new Fluid(name));
        return FluidRegistry.getFluid(name);
    }
}
