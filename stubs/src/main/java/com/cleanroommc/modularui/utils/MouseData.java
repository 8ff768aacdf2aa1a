// Stand-in for ModularUI 2: a mouse press (or scroll, whose direction is in mouseButton) and the side it is handled on.
package com.cleanroommc.modularui.utils;

public class MouseData {

    public final int mouseButton;
    public final boolean shift;
    private final boolean client;

    public MouseData(boolean client, int mouseButton, boolean shift) {
        this.client = client;
        this.mouseButton = mouseButton;
        this.shift = shift;
    }

    public boolean isClient() {
        return client;
    }
}
