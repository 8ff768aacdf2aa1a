// Stand-in for ModularUI 2: opens a secondary panel, built on demand with its own sync manager.
package com.cleanroommc.modularui.value.sync;

import net.minecraft.network.PacketBuffer;

import com.cleanroommc.modularui.api.IPanelHandler;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.widget.WidgetTree;

public final class PanelSyncHandler extends SyncHandler<PanelSyncHandler> implements IPanelHandler {

    @FunctionalInterface
    public interface IPanelBuilder {

        ModularPanel build(PanelSyncManager syncManager, IPanelHandler panelHandler);
    }

    private final IPanelBuilder builder;
    /**
     * Never set back to false in this stub, so after the first openPanel isPanelOpen stays true
     * and later calls do nothing. ModularUI's panel handler can also close the panel.
     */
    private boolean open;

    PanelSyncHandler(IPanelBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean isPanelOpen() {
        return open;
    }

    /** Builds the panel, registers its manager under the panel's name and shows it on the GUI's screen. */
    @Override
    public void openPanel() {
        if (open) return;
        open = true;
        PanelSyncManager main = getSyncManager();
        PanelSyncManager sub = new PanelSyncManager(main.getModularSyncManager(), main.isClient());
        ModularPanel panel = builder.build(sub, this);
        sub.panelName = panel.getName();
        WidgetTree.collectSyncValues(sub, panel);
        ModularContainer container = main.getContainer();
        if (container != null && container.getScreen() != null) container.getScreen().getPanelManager().openPanel(panel);
        if (!sub.isClient()) sub.detectAndSendChanges(true);
    }

    /** Id 1 opens the panel. */
    @Override
    public void readOnClient(int id, PacketBuffer buffer) {
        if (id == 1) openPanel();
    }

    @Override
    public void readOnServer(int id, PacketBuffer buffer) {
        if (id == 1) openPanel();
    }
}
