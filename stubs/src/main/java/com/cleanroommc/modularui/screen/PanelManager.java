// Stand-in for ModularUI 2: the open panels of a screen, bottom first.
package com.cleanroommc.modularui.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PanelManager {

    private final ModularScreen screen;
    private final List<ModularPanel> open = new ArrayList<>();

    PanelManager(ModularScreen screen) {
        this.screen = screen;
    }

    public List<ModularPanel> getOpenPanels() {
        return Collections.unmodifiableList(open);
    }

    /** Puts the panel on top, tells it, and lays it out. */
    public void openPanel(ModularPanel panel) {
        if (open.contains(panel)) return;
        open.add(panel);
        panel.onOpen(screen);
        screen.layout(panel);
    }

    public void closeAll() {
        open.clear();
    }

    public void dispose() {
        closeAll();
    }
}
