// Stand-in for Forge: fluids by name and id.
package net.minecraftforge.fluids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FluidRegistry {

    private static final Map<String, Fluid> BY_NAME = new HashMap<>();
    private static final List<Fluid> BY_ID = new ArrayList<>();

    public static final Fluid WATER = new Fluid("water");
    public static final Fluid LAVA = new Fluid("lava");

    static {
        registerFluid(WATER);
        registerFluid(LAVA);
    }

    /** False when a fluid of that name is registered already. */
    public static boolean registerFluid(Fluid fluid) {
        if (BY_NAME.containsKey(fluid.getName())) return false;
        BY_NAME.put(fluid.getName(), fluid);
        // Ids count from 0 here (water 0, lava 1); Forge starts at 1, so water is 1 and lava 2.
        BY_ID.add(fluid);
        return true;
    }

    public static Fluid getFluid(String name) {
        return BY_NAME.get(name);
    }

    public static int getFluidID(String name) {
        return BY_ID.indexOf(BY_NAME.get(name));
    }

    public static boolean isFluidRegistered(String name) {
        return BY_NAME.containsKey(name);
    }
}
