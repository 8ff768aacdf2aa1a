// Stand-in for Minecraft 1.7.10: read access to blocks and tile entities.
package net.minecraft.world;

import net.minecraft.tileentity.TileEntity;

public interface IBlockAccess {

    /** getTileEntity */
    TileEntity func_147438_o(int x, int y, int z);
}
