// Stand-in for ModularUI 2: GUI data of a block position.
package com.cleanroommc.modularui.factory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;

public class PosGuiData extends GuiData {

    private final int x, y, z;

    public PosGuiData(EntityPlayer player, int x, int y, int z) {
        super(player);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The tile at the position in the player's world. */
    public TileEntity getTileEntity() {
        return getPlayer().field_70170_p.func_147438_o(x, y, z);
    }
}
