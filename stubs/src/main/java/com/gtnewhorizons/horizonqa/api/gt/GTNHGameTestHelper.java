// Stand-in for HorizonQA: GregTech lookups at test positions.
package com.gtnewhorizons.horizonqa.api.gt;

import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.util.GTRecipeBuilder;

public class GTNHGameTestHelper {

    private final GameTestHelper helper;

    public GTNHGameTestHelper(GameTestHelper helper) {
        this.helper = helper;
    }

    public IGregTechTileEntity gtTile(TestPos pos) {
        TestPos abs = helper.absolute(pos);
        return helper.assertInstanceOf(IGregTechTileEntity.class,
            helper.getWorld().func_147438_o(abs.x(), abs.y(), abs.z()), "GregTech tile at " + pos);
    }

    /** The machine at the position, as the type the caller expects. */
    @SuppressWarnings("unchecked")
    public <T extends IMetaTileEntity> T metaTileEntity(TestPos pos) {
        return (T) gtTile(pos).getMetaTileEntity();
    }

    public MTEMultiBlockBase multiBlockController(TestPos pos) {
        return helper.assertInstanceOf(MTEMultiBlockBase.class, metaTileEntity(pos), "Multiblock controller at " + pos);
    }

    public Multiblock multiblock(TestPos pos) {
        return new Multiblock(multiBlockController(pos));
    }

    /** Keeps the recipe for the multiblock while the test runs. */
    public void withTestRecipe(Multiblock multiblock, GTRecipeBuilder recipe) {
        multiblock.testRecipes.add(recipe);
    }
}
