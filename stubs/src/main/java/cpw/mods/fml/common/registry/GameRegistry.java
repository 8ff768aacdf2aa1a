// Stand-in for FML (Forge Mod Loader): the registry of blocks, items and tile entities.
package cpw.mods.fml.common.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.tileentity.TileEntity;

public class GameRegistry {

    public static final Map<String, Item> ITEMS = new LinkedHashMap<>();
    public static final Map<String, Block> BLOCKS = new LinkedHashMap<>();
    public static final Map<String, Class<? extends TileEntity>> TILES = new LinkedHashMap<>();
    private static final Map<Item, UniqueIdentifier> NAMES = new LinkedHashMap<>();

    public static Item registerItem(Item item, String name, String modId) {
        ITEMS.put(modId + ":" + name, item);
        Item.field_150901_e.register(modId + ":" + name, item);
        NAMES.put(item, new UniqueIdentifier(modId + ":" + name));
        return item;
    }

    public static Block registerBlock(Block block, String name, String modId) {
        BLOCKS.put(modId + ":" + name, block);
        Block.field_149771_c.register(modId + ":" + name, block);
        ITEMS.put(modId + ":" + name, Item.func_150898_a(block));
        return block;
    }

    public static void registerTileEntity(Class<? extends TileEntity> tile, String id) {
        TILES.put(id, tile);
        TileEntity.func_145826_a(tile, id);
    }

    public static Item findItem(String modId, String name) {
        return ITEMS.get(modId + ":" + name);
    }

    public static Block findBlock(String modId, String name) {
        return BLOCKS.get(modId + ":" + name);
    }

    public static UniqueIdentifier findUniqueIdentifierFor(Item item) {
        return NAMES.get(item);
    }

    public static class UniqueIdentifier {

        public final String modId;
        public final String name;

        public UniqueIdentifier(String id) {
            int i = id.indexOf(':');
            modId = id.substring(0, i);
            name = id.substring(i + 1);
        }

        @Override
        public String toString() {
            return modId + ":" + name;
        }
    }
}
