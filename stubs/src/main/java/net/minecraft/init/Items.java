// Stand-in for Minecraft 1.7.10: the vanilla items the project names, registered under "minecraft:".
package net.minecraft.init;

import net.minecraft.item.Item;

public class Items {

    public static final Item field_151014_N = item("field_151014_N");
    public static final Item field_151042_j = item("iron_ingot");
    public static final Item field_151043_k = item("gold_ingot");
    public static final Item field_151055_y = item("stick");
    public static final Item field_151145_ak = item("flint");

    /**
     * Unlocalized name is the registry name; vanilla iron ingot's is ingotIron.
     */
    private static Item item(String name) {
        Item i = new Item().func_77655_b(name);
        Item.field_150901_e.register(name, i);
        return i;
    }
}
