// Stand-in for GregTech 5 Unofficial: a creative energy hatch with an endless EU store.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

public class MTEHatchEnergyDebug extends MTEHatch {

    public MTEHatchEnergyDebug(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, 0, aDescription, aTextures);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchEnergyDebug(mName, mTier, mDescriptionArray, mTextures);
    }

    /**
     * This and setAmperage do nothing in this stub; GregTech's hatch stores the values.
     */
    public void setVoltageTier(int tier) {}

    public void setAmperage(int amperage) {}

    @Override
    public int getCapacity() {
        return 0;
    }

    /** A creative source: the store has no limit. */
    @Override
    public long maxEUStore() {
        return Long.MAX_VALUE;
    }
}
