/*
 * Extends IDualInputHatch with paired start and end recipe-processing calls; the end call takes
 * the multiblock controller and returns a recipe check result.
 */
package reobf.proghatches.gt.metatileentity.util;

import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.common.tileentities.machines.IDualInputHatch;

public interface IRecipeProcessingAwareDualHatch extends IDualInputHatch {

    void startRecipeProcessing();

    CheckRecipeResult endRecipeProcessing(MTEMultiBlockBase controller);

    /**
     * The two ME methods take no arguments and return nothing.
     */
    void trunOffME();

    void trunONME();
}
