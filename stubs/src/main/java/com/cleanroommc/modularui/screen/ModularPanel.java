// Stand-in for ModularUI 2: a panel (root widget) of a screen; centred on the screen unless positioned.
package com.cleanroommc.modularui.screen;

import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.widget.ParentWidget;

public class ModularPanel extends ParentWidget<ModularPanel> {

    private final String name;
    private ModularScreen screen;

    public ModularPanel(String name) {
        this.name = name;
    }

    public static ModularPanel defaultPanel(String name, int width, int height) {
        return new ModularPanel(name).size(width, height);
    }

    public String getName() {
        return name;
    }

    public void onOpen(ModularScreen screen) {
        this.screen = screen;
    }

    @Override
    public ModularGuiContext getContext() {
        return screen == null ? null : screen.getContext();
    }

    /**
     * Lays out at once in this stub instead of at a later frame, and does nothing before the panel
     * is opened.
     */
    public void scheduleResize() {
        if (screen != null) screen.layout(this);
    }

    void layoutOn(int screenWidth, int screenHeight) {
        if (positioned) layout(0, 0);
        else layout((screenWidth - width) / 2, (screenHeight - height) / 2);
    }
}
