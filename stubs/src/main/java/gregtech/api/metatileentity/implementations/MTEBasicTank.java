// Stand-in for GregTech 5 Unofficial: a machine with one fluid tank.
package gregtech.api.metatileentity.implementations;

import gregtech.api.metatileentity.MetaTileEntity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

public abstract class MTEBasicTank extends MetaTileEntity {

    public FluidStack mFluid;

    public MTEBasicTank(int aID, String aName, String aNameRegional, int aInvSlotCount) {
        super(aID, aName, aNameRegional, aInvSlotCount);
    }

    public MTEBasicTank(String aName, int aInvSlotCount) {
        super(aName, aInvSlotCount);
    }

    public abstract int getCapacity();

    /** Whether fluid may come in from outside (pipes, other blocks). */
    public boolean canTankBeFilled() {
        return true;
    }

    public FluidStack getFluid() {
        return mFluid;
    }

    public int getFluidAmount() {
        return mFluid == null ? 0 : mFluid.amount;
    }

    /** Fills with the same fluid up to the capacity; returns the amount taken. */
    public int fill(FluidStack fluid, boolean doFill) {
        if (fluid == null || fluid.amount <= 0 || (mFluid != null && !mFluid.isFluidEqual(fluid))) return 0;
        int n = Math.min(fluid.amount, getCapacity() - getFluidAmount());
        if (n <= 0) return 0;
        if (doFill) {
            if (mFluid == null) {
                mFluid = fluid.copy();
                mFluid.amount = n;
            } else mFluid.amount += n;
            func_70296_d();
        }
        return n;
    }

    public int fill(ForgeDirection side, FluidStack fluid, boolean doFill) {
        return canTankBeFilled() ? fill(fluid, doFill) : 0;
    }

    @Override
    public void saveNBTData(NBTTagCompound nbt) {
        super.saveNBTData(nbt);
        if (mFluid != null) nbt.func_74782_a("mFluid", mFluid.writeToNBT(new NBTTagCompound()));
    }

    @Override
    public void loadNBTData(NBTTagCompound nbt) {
        super.loadNBTData(nbt);
        mFluid = nbt.func_74764_b("mFluid") ? FluidStack.loadFluidStackFromNBT(nbt.func_74775_l("mFluid")) : null;
    }
}
