package reobf.proghatches.gt.metatileentity.multi;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.common.tileentities.machines.IDualInputHatch;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;

/** The multiblock circuit provider; only its structure check and power draw are here. */
public class LargeProgrammingCircuitProvider extends MTEMultiBlockBase {

    /** EU/t drawn for each dual input hatch the provider serves. */
    static final long EU_PER_HATCH = 30;

    public LargeProgrammingCircuitProvider(int id, String name, String nameRegional) {
        super(id, name, nameRegional);
    }

    public LargeProgrammingCircuitProvider(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new LargeProgrammingCircuitProvider(mName);
    }

    /** Formed when dual input hatches sit on the controller's faces; they are collected. */
    @Override
    public boolean checkMachine(IGregTechTileEntity base, ItemStack stack) {
        return collectFaceHatches(base, mDualInputHatches);
    }

    /** Adds the dual input hatches on the faces of base to into; whether there is any. */
    static boolean collectFaceHatches(IGregTechTileEntity base, List<IDualInputHatch> into) {
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            if (base.getTileEntityAtSide(side) instanceof IGregTechTileEntity te
                && te.getMetaTileEntity() instanceof IDualInputHatch hatch) into.add(hatch);
        }
        return !into.isEmpty();
    }

    /** EU/t the formed machine draws. */
    public long getConsumption() {
        return EU_PER_HATCH * mDualInputHatches.size();
    }
}
