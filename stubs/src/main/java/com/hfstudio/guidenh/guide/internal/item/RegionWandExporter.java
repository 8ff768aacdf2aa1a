// Stand-in for GuideNH: exports a box of a world as structure SNBT:
// {size:[I;sx,sy,sz],palette:[{Name:"mod:block"}..],blocks:[{pos:[I;x,y,z],state:i,meta:m,nbt:{tile}}..]}
// with positions relative to the box's corner; air is left out, meta only when not 0.
package com.hfstudio.guidenh.guide.internal.item;

import java.util.ArrayList;
import java.util.List;

import com.hfstudio.guidenh.guide.internal.structure.GuideTextNbtCodec;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.WorldServer;

public final class RegionWandExporter {

    private RegionWandExporter() {}

    public static String exportRegionAsStructureSnbt(WorldServer world, int x, int y, int z, int sx, int sy, int sz) {
        List<String> names = new ArrayList<>();
        NBTTagList palette = new NBTTagList();
        NBTTagList blocks = new NBTTagList();
        for (int dy = 0; dy < sy; dy++) for (int dz = 0; dz < sz; dz++) for (int dx = 0; dx < sx; dx++) {
            Block block = world.func_147439_a(x + dx, y + dy, z + dz);
            if (block == null) continue;
            String name = Block.field_149771_c.func_148750_c(block);
            int state = names.indexOf(name);
            if (state < 0) {
                state = names.size();
                names.add(name);
                NBTTagCompound paletteEntry = new NBTTagCompound();
                paletteEntry.func_74778_a("Name", String.valueOf(name));
                palette.func_74742_a(paletteEntry);
            }
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74782_a("pos", new NBTTagIntArray(new int[] { dx, dy, dz }));
            entry.func_74768_a("state", state);
            int meta = world.func_72805_g(x + dx, y + dy, z + dz);
            if (meta != 0) entry.func_74768_a("meta", meta);
            TileEntity tile = world.func_147438_o(x + dx, y + dy, z + dz);
            if (tile != null) {
                NBTTagCompound nbt = new NBTTagCompound();
                tile.func_145841_b(nbt);
                entry.func_74782_a("nbt", nbt);
            }
            blocks.func_74742_a(entry);
        }
        NBTTagCompound structure = new NBTTagCompound();
        structure.func_74782_a("size", new NBTTagIntArray(new int[] { sx, sy, sz }));
        structure.func_74782_a("palette", palette);
        structure.func_74782_a("blocks", blocks);
        return GuideTextNbtCodec.writeStructureSnbt(structure);
    }
}
