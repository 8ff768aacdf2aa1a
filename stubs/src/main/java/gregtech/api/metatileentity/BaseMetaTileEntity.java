// Stand-in for GregTech 5 Unofficial: the tile of a GregTech machine block; holds the MetaTileEntity,
// its stored EU, facing and work switch, and saves the machine's slots.
package gregtech.api.metatileentity;

import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

public class BaseMetaTileEntity extends TileEntity implements IGregTechTileEntity, IActionHost {

    private IMetaTileEntity mMetaTileEntity;
    private int mID;
    long mStoredEnergy;
    private boolean mWorks = true;
    private ForgeDirection mFacing = ForgeDirection.DOWN;
    private long mTimer;

    @Override
    public IMetaTileEntity getMetaTileEntity() {
        return mMetaTileEntity;
    }

    /** The node of a machine that is on a grid. */
    @Override
    public IGridNode getGridNode(ForgeDirection dir) {
        return mMetaTileEntity instanceof IGridHost h ? h.getGridNode(dir) : null;
    }

    @Override
    public int getMetaTileID() {
        return mID;
    }

    @Override
    public void setInitialValuesAsNBT(NBTTagCompound nbt, short id) {
        mID = id;
        createMetaTileEntity();
        if (mMetaTileEntity != null && nbt != null) mMetaTileEntity.loadNBTData(nbt);
    }

    private void createMetaTileEntity() {
        IMetaTileEntity proto = mID > 0 && mID < GregTechAPI.METATILEENTITIES.length
                ? GregTechAPI.METATILEENTITIES[mID]
                : null;
        mMetaTileEntity = proto == null ? null : proto.newMetaEntity(this);
        if (mMetaTileEntity != null) mMetaTileEntity.setBaseMetaTileEntity(this);
    }

    /** One tick: the first runs onFirstTick, every one runs onPostTick with the tick count. */
    @Override
    public void func_145845_h() {
        if (mMetaTileEntity == null) return;
        if (mTimer == 0) mMetaTileEntity.onFirstTick(this);
        mTimer++;
        mMetaTileEntity.onPostTick(this, mTimer);
    }

    /** Removing the tile removes its machine. */
    @Override
    public void func_145843_s() {
        boolean was = func_145837_r();
        super.func_145843_s();
        if (!was && mMetaTileEntity != null) mMetaTileEntity.onRemoval();
    }

    @Override
    public void func_145841_b(NBTTagCompound nbt) {
        super.func_145841_b(nbt);
        nbt.func_74768_a("mID", mID);
        nbt.func_74772_a("mStoredEnergy", mStoredEnergy);
        nbt.func_74757_a("mWorks", mWorks);
        nbt.func_74768_a("mFacing", mFacing.ordinal());
        if (mMetaTileEntity == null) return;
        if (mMetaTileEntity instanceof MetaTileEntity m) {
            NBTTagList inv = new NBTTagList();
            for (int i = 0; i < m.mInventory.length; i++) {
                ItemStack s = m.mInventory[i];
                if (s == null) continue;
                NBTTagCompound e = s.func_77955_b(new NBTTagCompound());
                e.func_74768_a("IntSlot", i);
                inv.func_74742_a(e);
            }
            nbt.func_74782_a("Inventory", inv);
        }
        mMetaTileEntity.saveNBTData(nbt);
    }

    @Override
    public void func_145839_a(NBTTagCompound nbt) {
        super.func_145839_a(nbt);
        mID = nbt.func_74762_e("mID");
        mStoredEnergy = nbt.func_74763_f("mStoredEnergy");
        mWorks = !nbt.func_74764_b("mWorks") || nbt.func_74767_n("mWorks");
        mFacing = ForgeDirection.getOrientation(nbt.func_74762_e("mFacing"));
        createMetaTileEntity();
        if (mMetaTileEntity == null) return;
        // The slots are filled before loadNBTData runs, straight into the array.
        if (mMetaTileEntity instanceof MetaTileEntity m) {
            NBTTagList inv = nbt.func_150295_c("Inventory", 10);
            for (int i = 0; i < inv.func_74745_c(); i++) {
                NBTTagCompound e = inv.func_150305_b(i);
                int slot = e.func_74762_e("IntSlot");
                if (slot >= 0 && slot < m.mInventory.length) m.mInventory[slot] = ItemStack.func_77949_a(e);
            }
        }
        mMetaTileEntity.loadNBTData(nbt);
    }

    @Override
    public void writeToNBT(NBTTagCompound nbt) {
        func_145841_b(nbt);
    }

    @Override
    public World getWorld() {
        return field_145850_b;
    }

    @Override
    public int getXCoord() {
        return field_145851_c;
    }

    @Override
    public short getYCoord() {
        return (short) field_145848_d;
    }

    @Override
    public int getZCoord() {
        return field_145849_e;
    }

    @Override
    public boolean isServerSide() {
        return field_145850_b == null || !field_145850_b.field_72995_K;
    }

    @Override
    public TileEntity getTileEntityAtSide(ForgeDirection side) {
        if (field_145850_b == null) return null;
        return field_145850_b.func_147438_o(field_145851_c + side.offsetX, field_145848_d + side.offsetY,
                field_145849_e + side.offsetZ);
    }

    @Override
    public long getEUCapacity() {
        return mMetaTileEntity == null ? 0 : mMetaTileEntity.maxEUStore();
    }

    @Override
    public long getStoredEU() {
        return mStoredEnergy;
    }

    @Override
    public boolean increaseStoredEnergyUnits(long amount, boolean ignoreTooMuch) {
        // This stub refuses any amount that would go past the capacity; GregTech's tile accepts
        // any amount while the store is not yet full.
        if (!ignoreTooMuch && mStoredEnergy + amount > getEUCapacity()) return false;
        mStoredEnergy += amount;
        return true;
    }

    @Override
    public void disableWorking() {
        mWorks = false;
    }

    @Override
    public void enableWorking() {
        mWorks = true;
    }

    @Override
    public void setFrontFacing(ForgeDirection side) {
        mFacing = side;
    }
}
