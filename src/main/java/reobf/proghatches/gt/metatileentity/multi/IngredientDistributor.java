/*
 * A GregTech multiblock whose only requirement is a dual input hatch next to the controller. Each
 * check clears the hatch lists and then reuses the face scan of LargeProgrammingCircuitProvider to
 * refill them. Its build-preview hook does nothing.
 */
package reobf.proghatches.gt.metatileentity.multi;

import com.gtnewhorizon.structurelib.alignment.constructable.IConstructable;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;

import net.minecraft.item.ItemStack;

/**
 * The ingredient distributor, which sends each input slot of its dual input hatch to its own output.
 * Only its structure is here: the hatches on the controller's faces, no casings.
 */
public class IngredientDistributor extends MTEMultiBlockBase implements IConstructable {

    /**
     * MyMod uses this constructor once at startup to create the prototype under its meta id.
     */
    public IngredientDistributor(int id, String name, String nameRegional) {
        super(id, name, nameRegional);
    }

    public IngredientDistributor(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        // Makes a fresh instance for a placed tile, carrying over the prototype's mName.
        return new IngredientDistributor(mName);
    }

    /** Formed when a dual input hatch sits on a face of the controller; the hatches are collected. */
    @Override
    public boolean checkMachine(IGregTechTileEntity base, ItemStack stack) {
        // Clearing first keeps hatches found by earlier checks from piling up, because
        // collectFaceHatches only appends.
        clearHatches();
        // Any of the six neighbours counts; with none the machine is not formed.
        return LargeProgrammingCircuitProvider.collectFaceHatches(base, mDualInputHatches);
    }

    /** The structure has no casings and its hatches are placed by hand, so there is nothing to build. */
    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {}
}
