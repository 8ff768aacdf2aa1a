// Stand-in for ModularUI 2: tab backgrounds, one per tab location and selection state.
package com.cleanroommc.modularui.drawable;

public class TabTexture {

    private final String location;

    public TabTexture(String location) {
        this.location = location;
    }

    /** location: -1 first tab, 0 middle, 1 last. */
    public UITexture get(int location, boolean selected) {
        return new UITexture(this.location + "#" + location + (selected ? ":selected" : ""));
    }
}
