// Stand-in for GregTech 5 Unofficial: recipe EU/t per tier, 15/16 of the tier voltage.
package gregtech.api.enums;

public class TierEU {

    public static final long RECIPE_LV = GTValues.V[1] * 15 / 16;
}
