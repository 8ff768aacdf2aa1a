// Stand-in for ModularUI 2: GUI data of a block position and a side (an AE part).
package com.cleanroommc.modularui.factory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.common.util.ForgeDirection;

public class SidedPosGuiData extends PosGuiData {

    /**
     * The side is dropped in this stub, unlike ModularUI 2, which keeps it for getSide().
     */
    public SidedPosGuiData(EntityPlayer player, int x, int y, int z, ForgeDirection side) {
        super(player, x, y, z);
    }
}
