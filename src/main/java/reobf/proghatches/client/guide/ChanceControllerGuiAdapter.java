/*
 * Lets a guide preview show a TileChanceController's screen. It claims only that tile type, then
 * writes the tile's recorded snapshot into the panel's "screen" sync value, so the widgets draw
 * the stored state without a grid.
 */
package reobf.proghatches.client.guide;

import com.cleanroommc.modularui.value.sync.GenericSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;

import net.minecraft.nbt.NBTTagCompound;

import reobf.proghatches.ae.TileChanceController;
import reobf.proghatches.gt.metatileentity.chance.ChanceView;
import reobf.proghatches.gt.metatileentity.chance.ChanceViewNbt;

/** Shows the chance controller's screen as its guide snapshot recorded it, since a preview has no grid. */
public final class ChanceControllerGuiAdapter implements Mui2PreviewAdapter {

    @Override
    public boolean accepts(Object model) {
        return model instanceof TileChanceController;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Object model, PanelSyncManager sync) {
        NBTTagCompound snapshot = ((TileChanceController) model).guideSnapshot();
        // An empty snapshot leaves the sync value as the panel built it.
        if (snapshot.func_150296_c().isEmpty()) return;
        // Nothing is written unless the handler registered as "screen" with id 0 is a
        // GenericSyncValue. The cast assumes it carries a ChanceView.Screen, which
        // ChanceViewNbt.read builds from the snapshot.
        if (sync.findSyncHandlerNullable("screen", 0) instanceof GenericSyncValue<?, ?> screen) {
            ((GenericSyncValue<ChanceView.Screen, ?>) screen).setValue(ChanceViewNbt.read(snapshot), true, false);
        }
    }
}
