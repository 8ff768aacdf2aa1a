// Stand-in for Minecraft 1.7.10: blocks, metadata, tile entities and entities by position, and a tick counter.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;

public class World {

    /** isRemote */
    public boolean field_72995_K;
    /** provider */
    public WorldProvider field_73011_w = new WorldProvider();
    private final Map<Long, Block> blocks = new HashMap<>();
    private final Map<Long, Integer> metas = new HashMap<>();
    private final Map<Long, TileEntity> tiles = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long time;

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    /** blockExists: every position of height 0..255 is loaded. */
    public boolean func_72899_e(int x, int y, int z) {
        // Every column counts as loaded, while Minecraft also requires the chunk to be loaded.
        return y >= 0 && y < 256;
    }

    /** getBlock: null for air. */
    public Block func_147439_a(int x, int y, int z) {
        return blocks.get(key(x, y, z));
    }

    /** getBlockMetadata */
    public int func_72805_g(int x, int y, int z) {
        return metas.getOrDefault(key(x, y, z), 0);
    }

    /** setBlock: a new block there drops the old tile entity; null is air. */
    public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
        // The flags argument is ignored, so no neighbour updates or client sync happen, unlike
        // Minecraft.
        if (!func_72899_e(x, y, z)) return false;
        long k = key(x, y, z);
        if (blocks.get(k) != block) {
            TileEntity old = tiles.remove(k);
            if (old != null) old.func_145843_s();
        }
        if (block == null) {
            blocks.remove(k);
            metas.remove(k);
        } else {
            blocks.put(k, block);
            metas.put(k, meta);
        }
        return true;
    }

    /** getTileEntity */
    public TileEntity func_147438_o(int x, int y, int z) {
        return tiles.get(key(x, y, z));
    }

    /** setTileEntity: places the tile at the position, replacing (and invalidating) the one there. */
    public void func_147455_a(int x, int y, int z, TileEntity te) {
        TileEntity old = te == null ? tiles.remove(key(x, y, z)) : tiles.put(key(x, y, z), te);
        if (old != null && old != te) old.func_145843_s();
        if (te == null) return;
        te.func_145834_a(this);
        te.field_145851_c = x;
        te.field_145848_d = y;
        te.field_145849_e = z;
        te.func_145829_t();
    }

    /** spawnEntityInWorld */
    public boolean func_72838_d(Entity e) {
        e.field_70170_p = this;
        return entities.add(e);
    }

    /** getEntitiesWithinAABB: entities of the class whose position lies in the box. */
    public List func_72872_a(Class<?> type, AxisAlignedBB box) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities)
            if (type.isInstance(e) && box.contains(e.field_70165_t, e.field_70163_u, e.field_70161_v)) out.add(e);
        return out;
    }

    /** getTotalWorldTime */
    public long func_82737_E() {
        return time;
    }

    /** tick: advances the world time and updates every valid tile entity once. */
    public void func_72835_b() {
        time++;
        for (TileEntity te : new ArrayList<>(tiles.values())) if (!te.func_145837_r()) te.func_145845_h();
    }
}
