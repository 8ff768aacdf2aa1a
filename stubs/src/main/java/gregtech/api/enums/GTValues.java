// Stand-in for GregTech 5 Unofficial: the recipe adder and the tier voltages.
package gregtech.api.enums;

import gregtech.api.interfaces.internal.IGTRecipeAdder;
import gregtech.api.util.GTRecipeBuilder;

public class GTValues {

    /** Voltage per tier, 8 EU/t at tier 0 and four times more each tier, fifteen tiers. */
    public static final long[] V = new long[15];

    static {
        for (int i = 0; i < V.length; i++) V[i] = 8L << (2 * i);
    }

    public static IGTRecipeAdder RA = GTRecipeBuilder::new;
}
