// Stand-in for GregTech 5 Unofficial: a tile that knows its world and position.
package gregtech.api.interfaces.tileentity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

public interface IHasWorldObjectAndCoords {

    World getWorld();

    int getXCoord();

    short getYCoord();

    int getZCoord();

    boolean isServerSide();

    TileEntity getTileEntityAtSide(ForgeDirection side);

    void writeToNBT(NBTTagCompound nbt);
}
