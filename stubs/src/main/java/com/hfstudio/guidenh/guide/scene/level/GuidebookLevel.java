// Stand-in for GuideNH: the block world shown in a scene, backed by the world it is given.
package com.hfstudio.guidenh.guide.scene.level;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public class GuidebookLevel {

    private final World world;

    public GuidebookLevel(World world) {
        this.world = world;
    }

    /** getTileEntity */
    public TileEntity func_147438_o(int x, int y, int z) {
        return world.func_147438_o(x, y, z);
    }

    public World getOrCreateFakeWorld() {
        return world;
    }
}
