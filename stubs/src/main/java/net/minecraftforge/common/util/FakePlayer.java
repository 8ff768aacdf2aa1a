// Stand-in for Forge: a server player that no client controls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;

public class FakePlayer extends EntityPlayerMP {

    public FakePlayer(WorldServer world, GameProfile profile) {
        super(world, profile);
    }
}
