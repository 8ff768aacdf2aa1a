// Stand-in for Minecraft 1.7.10: a player with a profile and an inventory.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase {

    /** inventory */
    public InventoryPlayer field_71071_by = new InventoryPlayer(this);

    public EntityPlayer(World world, GameProfile profile) {
        // The profile is dropped; Minecraft keeps it on the player.
        super(world);
    }
}
