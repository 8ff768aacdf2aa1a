// Stand-in for GregTech 5 Unofficial: the recipe adder behind GTValues.RA.
package gregtech.api.interfaces.internal;

import gregtech.api.util.GTRecipeBuilder;

public interface IGTRecipeAdder {

    GTRecipeBuilder stdBuilder();
}
