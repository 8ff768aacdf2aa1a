// Stand-in for GregTech 5 Unofficial: a creative energy hatch with a settable voltage tier and amperage.
package gregtech.api.metatileentity.implementations;

import gregtech.api.enums.GTValues;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

public class MTEHatchEnergyDebug extends MTEHatch {

    private int voltageTier, amperage = 1;

    public MTEHatchEnergyDebug(int aID, String aName, String aNameRegional, int aTier) {
        super(aID, aName, aNameRegional, aTier, 0, new String[0]);
    }

    public MTEHatchEnergyDebug(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, 0, aDescription, aTextures);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchEnergyDebug(mName, mTier, mDescriptionArray, mTextures);
    }

    public void setVoltageTier(int tier) {
        voltageTier = Math.max(0, Math.min(GTValues.V.length - 1, tier));
    }

    public void setAmperage(int amperage) {
        this.amperage = amperage;
    }

    /** EU/t per amp, the voltage of the set tier. */
    public long maxEUInput() {
        return GTValues.V[voltageTier];
    }

    public long maxAmperesIn() {
        return amperage;
    }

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
