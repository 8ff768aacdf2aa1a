/*
 * Places a TileChanceController for every block and carries the tile's settings through item form.
 * When the block is broken, the tile's drop tag is written onto a new item of this block. When
 * that item is placed again, the tag is loaded into the new tile. A click opens the tile's screen
 * through TileEntityGuiFactory.
 */
package reobf.proghatches.ae;

import com.cleanroommc.modularui.factory.TileEntityGuiFactory;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * The block of {@link TileChanceController}. Its item keeps the controller's drop tag, and a click opens the
 * controller's screen.
 */
public class BlockChanceController extends Block {

    public BlockChanceController() {
        func_149663_c("proghatches.chance_controller");
    }

    /**
     * Answers true for every metadata, so every placed block gets a tile; createTileEntity returns
     * a new TileChanceController on each call.
     */
    @Override
    public boolean hasTileEntity(int metadata) {
        return true;
    }

    @Override
    public TileEntity createTileEntity(World world, int metadata) {
        return new TileChanceController();
    }

    /** The item is dropped in breakBlock, where the tile is still there. */
    @Override
    public int func_149745_a(Random random) {
        return 0;
    }

    @Override
    public void func_149749_a(World world, int x, int y, int z, Block block, int meta) {
        // The tile is looked up before the super call below. The tagged item is built only when
        // field_72995_K is false and the tile is a TileChanceController, so any other tile at this
        // spot yields no item.
        TileEntity te = world.func_147438_o(x, y, z);
        if (!world.field_72995_K && te instanceof TileChanceController) {
            ItemStack drop = new ItemStack(this);
            NBTTagCompound tag = ((TileChanceController) te).dropTag();
            // An empty drop tag leaves the item untagged, so func_149689_a later finds
            // func_77942_o false and the new tile keeps its defaults.
            if (!tag.func_150296_c().isEmpty()) drop.func_77982_d(tag);
            world.func_72838_d(new EntityItem(world, x + 0.5, y + 0.5, z + 0.5, drop));
        }
        super.func_149749_a(world, x, y, z, block, meta);
    }

    @Override
    public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {
        TileEntity te = world.func_147438_o(x, y, z);
        // An untagged stack, or a tile of another type, leaves the new tile untouched.
        if (te instanceof TileChanceController && stack.func_77942_o()) {
            ((TileChanceController) te).loadDropTag(stack.func_77978_p());
        }
    }

    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side, float hitX,
            float hitY, float hitZ) {
        // The screen opens only when field_72995_K is false, yet the method returns true on either
        // side, even when the tile is missing.
        if (!world.field_72995_K && world.func_147438_o(x, y, z) instanceof TileChanceController) {
            TileEntityGuiFactory.INSTANCE.open(player, x, y, z);
        }
        return true;
    }
}
