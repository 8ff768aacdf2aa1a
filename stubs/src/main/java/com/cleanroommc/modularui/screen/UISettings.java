// Stand-in for ModularUI 2: settings of one GUI.
package com.cleanroommc.modularui.screen;

public class UISettings {

    private String theme;

    /** Null means the default theme. */
    public String getTheme() {
        return theme;
    }
}
