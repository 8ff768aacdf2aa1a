// Stand-in for Minecraft 1.7.10: the dimension of a world.
package net.minecraft.world;

public class WorldProvider {

    /** dimensionId */
    public int field_76574_g;
}
