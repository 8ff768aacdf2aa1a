// Stand-in for Minecraft 1.7.10: a server-side world.
package net.minecraft.world;

public class WorldServer extends World {}
