// Stand-in for GregTech 5 Unofficial: a fluid output hatch, filled by its machine only.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

public class MTEHatchOutput extends MTEHatch {

    public MTEHatchOutput(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, 0, aDescription, aTextures);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchOutput(mName, mTier, mDescriptionArray, mTextures);
    }

    /** 8000 mB per tier, starting with 8000 at tier 0. */
    @Override
    public int getCapacity() {
        // Linear here (tier 2: 24000 mB); GregTech doubles per tier, 8000 << tier (32000).
        return 8000 * (mTier + 1);
    }

    @Override
    public boolean canTankBeFilled() {
        return false;
    }
}
