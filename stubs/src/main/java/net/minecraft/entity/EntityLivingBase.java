// Stand-in for Minecraft 1.7.10: a living entity (what places a block).
package net.minecraft.entity;

import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {

    public EntityLivingBase(World world) {
        super(world);
    }
}
