// Stand-in for GregTech 5 Unofficial: a tile with a front side.
package gregtech.api.interfaces.tileentity;

import net.minecraftforge.common.util.ForgeDirection;

public interface ITurnable {

    void setFrontFacing(ForgeDirection side);
}
