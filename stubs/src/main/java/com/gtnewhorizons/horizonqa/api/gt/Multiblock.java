// Stand-in for HorizonQA: a GregTech multiblock controller under test and the test recipes given for it.
package com.gtnewhorizons.horizonqa.api.gt;

import java.util.ArrayList;
import java.util.List;

import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.util.GTRecipeBuilder;

public final class Multiblock {

    private final MTEMultiBlockBase controller;
    final List<GTRecipeBuilder> testRecipes = new ArrayList<>();

    Multiblock(MTEMultiBlockBase controller) {
        this.controller = controller;
    }

    /** Runs the controller's structure check now and records whether it formed. */
    public boolean forceStructureCheck() {
        controller.mMachine = controller.checkMachine(controller.getBaseMetaTileEntity(), controller.func_70301_a(1));
        return controller.mMachine;
    }
}
