/*
 * A GregTech multiblock whose structure is the set of dual input hatches touching its controller.
 * On its twentieth server tick, onPostTick runs the structure check once. collectFaceHatches fills
 * mDualInputHatches, and that list then sets the power draw and the rows of the hatch popup. The
 * screen syncs the formed flag, mEUt and the startup counter to the client through ModularUI sync
 * values, and the widgets read those values.
 */
package reobf.proghatches.gt.metatileentity.multi;

import com.cleanroommc.modularui.api.IGuiHolder;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.BooleanSyncValue;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.common.tileentities.machines.IDualInputHatch;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;

import reobf.proghatches.gt.metatileentity.DualInputHatch;

/** The multiblock circuit provider; only its structure check, power draw and screen are here. */
public class LargeProgrammingCircuitProvider extends MTEMultiBlockBase implements IGuiHolder<PosGuiData> {

    /** EU/t drawn for each dual input hatch the provider serves. */
    static final long EU_PER_HATCH = 30;

    /** Server ticks left before the first structure check. */
    public int startupCheck = 20;

    public LargeProgrammingCircuitProvider(int id, String name, String nameRegional) {
        super(id, name, nameRegional);
    }

    public LargeProgrammingCircuitProvider(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        // Makes a fresh instance for a placed tile, carrying over the prototype's mName.
        return new LargeProgrammingCircuitProvider(mName);
    }

    /** Counts down to the first structure check and runs it. */
    @Override
    public void onPostTick(IGregTechTileEntity tile, long tick) {
        // Base ticking runs first; the structure check follows only on the server.
        super.onPostTick(tile, tick);
        // The pre-decrement runs the check on the tick the counter drops from 1 to 0. After that
        // startupCheck stays 0, and the first test stops any further decrement. Client ticks never
        // touch the counter.
        if (tile.isServerSide() && startupCheck > 0 && --startupCheck == 0) {
            // checkMachine here doesn't clear the lists itself, so they are emptied before it
            // appends.
            clearHatches();
            // The stack in inventory slot 1 is passed along, but checkMachine ignores it.
            mMachine = checkMachine(tile, func_70301_a(1));
        }
    }

    /** Formed when dual input hatches sit on the controller's faces; they are collected. */
    @Override
    public boolean checkMachine(IGregTechTileEntity base, ItemStack stack) {
        // Appends to mDualInputHatches without clearing it, so a caller clears the hatch lists
        // first, as onPostTick does.
        return collectFaceHatches(base, mDualInputHatches);
    }

    /** Adds the dual input hatches on the faces of base to into; whether there is any. */
    static boolean collectFaceHatches(IGregTechTileEntity base, List<IDualInputHatch> into) {
        // VALID_DIRECTIONS holds the six real faces, leaving out UNKNOWN.
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            // Both patterns must match: the neighbour must be a GregTech tile whose meta tile
            // entity is a dual input hatch. Any other block is skipped.
            if (base.getTileEntityAtSide(side) instanceof IGregTechTileEntity te
                && te.getMetaTileEntity() instanceof IDualInputHatch hatch) into.add(hatch);
        }
        // Judges the list after the scan, so entries already in into also count as found.
        return !into.isEmpty();
    }

    /** EU/t the formed machine draws. */
    public long getConsumption() {
        // Example: three hatches give 3 * 30 = 90 EU/t, and none gives 0.
        return EU_PER_HATCH * mDualInputHatches.size();
    }

    /** Whether it is formed, its power draw and its startup check; a button opens the served hatches. */
    @Override
    public ModularPanel buildUI(PosGuiData data, PanelSyncManager sm, UISettings settings) {
        // Each sync value is given a getter and a setter on the machine's own fields, so the
        // server's values reach the client copy that the widgets read.
        BooleanSyncValue formed = new BooleanSyncValue(() -> mMachine, v -> mMachine = v);
        IntSyncValue eut = new IntSyncValue(() -> mEUt, v -> mEUt = v);
        IntSyncValue startup = new IntSyncValue(() -> startupCheck, v -> startupCheck = v);
        // The keys must be unique within this panel's sync manager.
        sm.syncValue("lpcp_formed", formed).syncValue("lpcp_eut", eut).syncValue("startupCheck", startup);
        // Lines step 12 pixels down from y 7. The EU line shows mEUt with its sign flipped, and
        // the startup line is blank once the counter reaches 0. The button opens parallelPanel as
        // a popup under the two keys given.
        return ModularPanel.defaultPanel("large_programming_circuit_provider", 176, 166)
            .child(IKey.dynamic(() -> IKey.lang(formed.getValue() ? "proghatches.lpcp.formed"
                : "proghatches.lpcp.incomplete").get()).asWidget().pos(7, 7))
            .child(IKey.lang("proghatches.lpcp.eut", () -> new Object[] { -eut.getIntValue() }).asWidget().pos(7, 19))
            .child(IKey.dynamic(() -> startup.getIntValue() > 0
                ? IKey.lang("proghatches.lpcp.startup", startup.getIntValue()).get() : "").asWidget().pos(7, 31))
            .child(DualInputHatch.popupButton(sm, "lpcp_open_parallel", "lpcp_parallel", (s, h) -> parallelPanel())
                .overlay(IKey.lang("proghatches.lpcp.parallel")).pos(7, 43).size(54, 18));
    }

    /** One line for each dual input hatch the structure check found. */
    ModularPanel parallelPanel() {
        // The height grows 12 pixels per hatch over a 14-pixel base; for example, two hatches make
        // 14 + 24 = 38.
        ModularPanel panel = new ModularPanel("lpcp_parallel").size(176, 14 + 12 * mDualInputHatches.size());
        for (int k = 0; k < mDualInputHatches.size(); k++) {
            // The cast assumes each collected hatch is a MetaTileEntity, which gives access to its
            // base tile and coordinates.
            IGregTechTileEntity te = ((MetaTileEntity) mDualInputHatches.get(k)).getBaseMetaTileEntity();
            // Rows are numbered from 1 and take the hatch's block coordinates as lang arguments.
            panel.child(IKey.lang("proghatches.lpcp.hatch", k + 1, te.getXCoord(), te.getYCoord(), te.getZCoord())
                .asWidget().pos(7, 7 + 12 * k));
        }
        return panel;
    }
}
