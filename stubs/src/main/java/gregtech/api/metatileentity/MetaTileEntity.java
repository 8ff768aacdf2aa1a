// Stand-in for GregTech 5 Unofficial: the base of all machine logic, with its slots and its tile.
package gregtech.api.metatileentity;

import com.cleanroommc.modularui.utils.item.IItemHandlerModifiable;
import com.cleanroommc.modularui.utils.item.ItemStackHandler;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

public abstract class MetaTileEntity implements IMetaTileEntity {

    public final String mName;
    public final ItemStack[] mInventory;
    private final int mID;
    private IGregTechTileEntity mBaseMetaTileEntity;

    /** Registers this instance as the prototype of machine id. */
    public MetaTileEntity(int aID, String aBasicName, String aRegionalName, int aInvSlotCount) {
        mID = aID;
        mName = aBasicName;
        mInventory = new ItemStack[aInvSlotCount];
        // This stub overwrites a machine already registered under aID; GregTech throws an
        // IllegalArgumentException when the id is taken.
        GregTechAPI.METATILEENTITIES[aID] = this;
    }

    /** For the copies made by newMetaEntity. */
    public MetaTileEntity(String aName, int aInvSlotCount) {
        mID = -1;
        mName = aName;
        mInventory = new ItemStack[aInvSlotCount];
    }

    public IGregTechTileEntity getBaseMetaTileEntity() {
        return mBaseMetaTileEntity;
    }

    @Override
    public void setBaseMetaTileEntity(IGregTechTileEntity tile) {
        mBaseMetaTileEntity = tile;
    }

    @Override
    public byte getTileEntityBaseType() {
        return 0;
    }

    /** The machine block item with this machine's id as damage. */
    public ItemStack getStackForm(long amount) {
        // A prototype has no tile in this stub, so the id it was registered under is used; in
        // GregTech the prototype's constructor gives it a tile carrying that id.
        int id = mBaseMetaTileEntity != null ? mBaseMetaTileEntity.getMetaTileID() : mID;
        return new ItemStack(GregTechAPI.sBlockMachines, (int) amount, id);
    }

    @Override
    public IItemHandlerModifiable getInventoryHandler() {
        return new ItemStackHandler(mInventory);
    }

    @Override
    public long maxEUStore() {
        return 0;
    }

    /** Sets the EU stored in this machine's tile. */
    public void setEUVar(long eu) {
        if (mBaseMetaTileEntity instanceof BaseMetaTileEntity b) b.mStoredEnergy = eu;
    }

    /** The inventory is saved by the tile; subclasses add their own data. */
    @Override
    public void saveNBTData(NBTTagCompound nbt) {}

    @Override
    public void loadNBTData(NBTTagCompound nbt) {}

    @Override
    public void onFirstTick(IGregTechTileEntity tile) {}

    @Override
    public void onPostTick(IGregTechTileEntity tile, long tick) {}

    /** A player's right-click on the machine; true when the machine handled it. */
    public boolean onRightclick(IGregTechTileEntity tile, EntityPlayer player, ForgeDirection side, float x, float y,
        float z) {
        return false;
    }

    @Override
    public void onRemoval() {}

    @Override
    public void onUnload() {}

    @Override
    public void onBlockDestroyed() {}

    @Override
    public int func_70302_i_() {
        return mInventory.length;
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return slot >= 0 && slot < mInventory.length ? mInventory[slot] : null;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        if (slot < 0 || slot >= mInventory.length) return;
        mInventory[slot] = stack;
        func_70296_d();
    }

    @Override
    public ItemStack func_70298_a(int slot, int n) {
        ItemStack s = func_70301_a(slot);
        if (s == null) return null;
        if (s.field_77994_a <= n) {
            func_70299_a(slot, null);
            return s;
        }
        ItemStack taken = s.func_77979_a(n);
        func_70296_d();
        return taken;
    }

    /** Machine slots are kept when a GUI closes. */
    @Override
    public ItemStack func_70304_b(int slot) {
        return null;
    }

    @Override
    public int func_70297_j_() {
        return 64;
    }

    @Override
    public void func_70296_d() {
        if (mBaseMetaTileEntity instanceof TileEntity te) te.func_70296_d();
    }

    @Override
    public boolean func_94041_b(int slot, ItemStack stack) {
        return slot >= 0 && slot < mInventory.length;
    }
}
