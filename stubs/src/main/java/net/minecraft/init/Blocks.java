// Stand-in for Minecraft 1.7.10: the vanilla blocks the project names, registered under "minecraft:".
package net.minecraft.init;

import net.minecraft.block.Block;

public class Blocks {

    public static final Block field_150348_b = block("stone");
    public static final Block field_150351_n = block("gravel");
    public static final Block field_150359_w = block("glass");
    public static final Block field_150368_y = block("field_150368_y");
    public static final Block field_150325_L = block("wool");
    public static final Block field_150399_cn = block("stained_glass");
    public static final Block field_150406_ce = block("stained_hardened_clay");

    /**
     * Uses the registry name as unlocalized name; vanilla wool gives tile.cloth instead.
     */
    private static Block block(String name) {
        Block b = new Block().func_149663_c(name);
        Block.field_149771_c.register(name, b);
        return b;
    }
}
