// Stand-in for ModularUI 2: the screen of a GUI: its panels, context and size. Nothing is drawn.
package com.cleanroommc.modularui.screen;

import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;

public class ModularScreen {

    private final ModularPanel mainPanel;
    private final PanelManager panelManager = new PanelManager(this);
    private final ModularGuiContext context = new ModularGuiContext(this);
    private int width, height;
    private boolean darkBackground = true;
    private String theme;

    public ModularScreen(ModularPanel mainPanel) {
        this.mainPanel = mainPanel;
        panelManager.openPanel(mainPanel);
    }

    public ModularScreen drawDarkBackground(boolean draw) {
        this.darkBackground = draw;
        return this;
    }

    public void useTheme(String theme) {
        this.theme = theme;
    }

    public ModularPanel getMainPanel() {
        return mainPanel;
    }

    public PanelManager getPanelManager() {
        return panelManager;
    }

    public ModularGuiContext getContext() {
        return context;
    }

    public void onResize(int width, int height) {
        this.width = width;
        this.height = height;
        context.updateScreenArea(width, height);
        onFrameUpdate();
    }

    /** Runs the update listeners of every widget of the open panels. */
    public void onUpdate() {
        for (ModularPanel panel : panelManager.getOpenPanels()) panel.onUpdate();
    }

    /** Lays the open panels out again. */
    public void onFrameUpdate() {
        for (ModularPanel panel : panelManager.getOpenPanels()) layout(panel);
    }

    void layout(ModularPanel panel) {
        panel.layoutOn(width, height);
    }

    public void drawScreen() {}
}
