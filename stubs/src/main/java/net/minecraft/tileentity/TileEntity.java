// Stand-in for Minecraft 1.7.10: a block entity with its world, position and NBT form.
package net.minecraft.tileentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class TileEntity {

    private static final Map<String, Class<? extends TileEntity>> BY_ID = new HashMap<>();
    private static final Map<Class<? extends TileEntity>, String> IDS = new HashMap<>();

    /** worldObj */
    public World field_145850_b;
    /** xCoord, yCoord, zCoord */
    public int field_145851_c, field_145848_d, field_145849_e;
    private boolean invalid;

    /** addMapping: the id written to NBT for a tile class. */
    public static void func_145826_a(Class<? extends TileEntity> c, String id) {
        // A duplicate id silently replaces the old mapping here, whereas Minecraft throws
        // IllegalArgumentException.
        BY_ID.put(id, c);
        IDS.put(c, id);
    }

    /** createAndLoadEntity: a tile of the class mapped to the tag's id, read from the tag; null if unknown. */
    public static TileEntity func_145827_c(NBTTagCompound nbt) {
        Class<? extends TileEntity> c = BY_ID.get(nbt.func_74779_i("id"));
        if (c == null) return null;
        try {
            TileEntity te = c.getDeclaredConstructor().newInstance();
            te.func_145839_a(nbt);
            return te;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** readFromNBT */
    public void func_145839_a(NBTTagCompound nbt) {
        field_145851_c = nbt.func_74762_e("x");
        field_145848_d = nbt.func_74762_e("y");
        field_145849_e = nbt.func_74762_e("z");
    }

    /** writeToNBT: id (when mapped) and position. */
    public void func_145841_b(NBTTagCompound nbt) {
        String id = IDS.get(getClass());
        // An unmapped class writes no id here, whereas Minecraft throws a RuntimeException for it.
        if (id != null) nbt.func_74778_a("id", id);
        nbt.func_74768_a("x", field_145851_c);
        nbt.func_74768_a("y", field_145848_d);
        nbt.func_74768_a("z", field_145849_e);
    }

    /** setWorldObj */
    public void func_145834_a(World world) {
        field_145850_b = world;
    }

    /** getWorldObj */
    public World func_145831_w() {
        return field_145850_b;
    }

    /** updateEntity: called once per world tick. */
    public void func_145845_h() {}

    /** markDirty */
    public void func_70296_d() {}

    /** invalidate */
    public void func_145843_s() {
        invalid = true;
    }

    /** isInvalid */
    public boolean func_145837_r() {
        return invalid;
    }

    /** validate */
    public void func_145829_t() {
        invalid = false;
    }
}
