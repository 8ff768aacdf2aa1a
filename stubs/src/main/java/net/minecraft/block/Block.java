// Stand-in for Minecraft 1.7.10: a block type with an unlocalized name, found by registry name.
package net.minecraft.block;

import java.util.Random;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.world.World;

public class Block {

    /** blockRegistry */
    public static final RegistryNamespaced field_149771_c = new RegistryNamespaced();

    private String unlocalizedName = "";

    /** getBlockFromItem: the block of an item block, else null. */
    public static Block func_149634_a(Item item) {
        return item instanceof ItemBlock b ? b.field_150939_a : null;
    }

    /** getBlockFromName */
    public static Block func_149684_b(String name) {
        return (Block) field_149771_c.func_82594_a(name);
    }

    /** setBlockName */
    public Block func_149663_c(String name) {
        unlocalizedName = name;
        return this;
    }

    /** getUnlocalizedName */
    public String func_149739_a() {
        return "tile." + unlocalizedName;
    }

    /** Forge: whether the block at this metadata has a tile entity. */
    public boolean hasTileEntity(int metadata) {
        return false;
    }

    /** Forge: the tile entity for a block just placed. */
    public TileEntity createTileEntity(World world, int metadata) {
        return null;
    }

    /** quantityDropped */
    public int func_149745_a(Random random) {
        return 1;
    }

    /** breakBlock: the block at the position is being replaced; its tile entity is still there. */
    public void func_149749_a(World world, int x, int y, int z, Block block, int meta) {}

    /** onBlockPlacedBy */
    public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {}

    /** onBlockActivated: true when the click was used. */
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side, float hitX,
            float hitY, float hitZ) {
        return false;
    }
}
