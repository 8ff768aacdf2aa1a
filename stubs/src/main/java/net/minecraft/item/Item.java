// Stand-in for Minecraft 1.7.10: an item type with a stack limit and an unlocalized name.
package net.minecraft.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.util.StatCollector;

public class Item {

    /** itemRegistry */
    public static final RegistryNamespaced field_150901_e = new RegistryNamespaced();
    private static final Map<Block, ItemBlock> BLOCK_ITEMS = new HashMap<>();

    private int maxStackSize = 64;
    private String unlocalizedName = "";

    /** getItemFromBlock: the block's item, made on first use and registered under the block's name. */
    public static Item func_150898_a(Block block) {
        if (block == null) return null;
        // The ItemBlock is made on demand; Minecraft only looks up the item registered for the
        // block and may return null.
        Item item = BLOCK_ITEMS.computeIfAbsent(block, ItemBlock::new);
        String name = Block.field_149771_c.func_148750_c(block);
        if (name != null && field_150901_e.func_148750_c(item) == null) field_150901_e.register(name, item);
        return item;
    }

    /** setMaxStackSize */
    public Item func_77625_d(int size) {
        maxStackSize = size;
        return this;
    }

    /** getItemStackLimit */
    public int func_77639_j() {
        return maxStackSize;
    }

    /** setUnlocalizedName */
    public Item func_77655_b(String name) {
        unlocalizedName = name;
        return this;
    }

    /** getUnlocalizedName(ItemStack) */
    public String func_77667_c(ItemStack stack) {
        return "item." + unlocalizedName;
    }

    /** getItemStackDisplayName: the translated unlocalized name. */
    public String func_77653_i(ItemStack stack) {
        return StatCollector.func_74838_a(func_77667_c(stack) + ".name").trim();
    }
}
