/*
 * Prepares a LargeProgrammingCircuitProvider model for a guide GUI preview. It recognises the
 * model, reruns its structure check and sets its power draw before state is synced. It then zeroes
 * the startupCheck sync value and names the popup that a click target opens.
 */
package reobf.proghatches.client.guide;

import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.SyncHandler;

import reobf.proghatches.gt.metatileentity.multi.LargeProgrammingCircuitProvider;

/** Prepares a Large Programming Circuit Provider's structure check, power use and startup state for guide previews. */
public final class LargeProviderGuiAdapter implements Mui2PreviewAdapter {

    @Override
    public boolean accepts(Object model) {
        return model instanceof LargeProgrammingCircuitProvider;
    }

    @Override
    public void fillSyncedState(Object model) {
        var machine = (LargeProgrammingCircuitProvider) model;
        machine.clearHatches();
        // Hatches are cleared before the check, and the result is stored as the machine's formed
        // flag; mEUt is set to the negated consumption.
        machine.mMachine = machine.checkMachine(machine.getBaseMetaTileEntity(), machine.func_70301_a(1));
        machine.mEUt = -(int) machine.getConsumption();
    }

    @Override
    public void initialize(Object model, PanelSyncManager sync) {
        SyncHandler handler = sync.findSyncHandlerNullable("startupCheck", 0);
        // The startupCheck sync value is set to 0 only when the panel has a handler of that name
        // and it holds an int.
        if (handler instanceof IntSyncValue value) value.setIntValue(0, false, false);
    }

    @Override
    public String popupOpenedBy(String target) {
        // Only the lpcp_open_parallel target opens a popup, lpcp_parallel; every other target
        // returns null.
        return target.equals("lpcp_open_parallel") ? "lpcp_parallel" : null;
    }
}
