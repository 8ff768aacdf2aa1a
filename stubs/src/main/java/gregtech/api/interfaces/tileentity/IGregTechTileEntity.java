// Stand-in for GregTech 5 Unofficial: the tile that carries a MetaTileEntity.
package gregtech.api.interfaces.tileentity;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import net.minecraft.nbt.NBTTagCompound;

public interface IGregTechTileEntity
        extends IHasWorldObjectAndCoords, IBasicEnergyContainer, IMachineProgress, ITurnable {

    IMetaTileEntity getMetaTileEntity();

    int getMetaTileID();

    /** Makes the tile carry a fresh copy of the machine registered under id, loaded from nbt if given. */
    void setInitialValuesAsNBT(NBTTagCompound nbt, short id);
}
