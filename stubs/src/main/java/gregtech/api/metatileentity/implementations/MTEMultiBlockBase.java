// Stand-in for GregTech 5 Unofficial: a multiblock controller with its hatches, progress, outputs and
// maintenance flags. Structure checks belong to each machine.
package gregtech.api.metatileentity.implementations;

import java.util.ArrayList;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;
import gregtech.common.tileentities.machines.IDualInputHatch;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public abstract class MTEMultiBlockBase extends MetaTileEntity {

    public boolean mMachine;
    public boolean mWrench, mScrewdriver, mSoftMallet, mHardHammer, mSolderingTool, mCrowbar;
    public int mMaxProgresstime, mEUt;
    /** What the running recipe will output. */
    public ItemStack[] mOutputItems;
    public FluidStack[] mOutputFluids;
    public final ArrayList<MTEHatchInputBus> mInputBusses = new ArrayList<>();
    public final ArrayList<IDualInputHatch> mDualInputHatches = new ArrayList<>();

    /** Two slots; slot 1 is the stack handed to checkMachine. */
    public MTEMultiBlockBase(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional, 2);
    }

    public MTEMultiBlockBase(String aName) {
        super(aName, 2);
    }

    /** Whether the structure around the controller is complete; fills the hatch lists. */
    public abstract boolean checkMachine(IGregTechTileEntity base, ItemStack stack);

    public void clearHatches() {
        mInputBusses.clear();
        mDualInputHatches.clear();
    }
}
