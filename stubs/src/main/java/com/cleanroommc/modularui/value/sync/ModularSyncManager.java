// Stand-in for ModularUI 2: the sync managers of all panels of one open GUI.
package com.cleanroommc.modularui.value.sync;

import java.util.ArrayList;
import java.util.List;

import com.cleanroommc.modularui.screen.ModularContainer;

public class ModularSyncManager {

    private final boolean client;
    final List<PanelSyncManager> panels = new ArrayList<>();
    private ModularContainer container;
    private boolean open;

    public ModularSyncManager(boolean client) {
        this.client = client;
    }

    /** Binds the container and names the main panel's manager (the first one created). */
    public void construct(ModularContainer container, String mainPanelName) {
        this.container = container;
        if (!panels.isEmpty()) panels.get(0).panelName = mainPanelName;
    }

    public ModularContainer getContainer() {
        return container;
    }

    public PanelSyncManager getPanelSyncManager(String panelName) {
        for (PanelSyncManager p : panels) if (panelName.equals(p.panelName)) return p;
        return null;
    }

    public void onOpen() {
        open = true;
        if (!client) detectAndSendChanges(true);
    }

    public void onClose() {
        open = false;
    }

    /** Server side, while open. */
    public void detectAndSendChanges(boolean init) {
        if (!open || client) return;
        for (PanelSyncManager p : new ArrayList<>(panels)) p.detectAndSendChanges(init);
    }

    public void dispose() {
        panels.clear();
    }
}
