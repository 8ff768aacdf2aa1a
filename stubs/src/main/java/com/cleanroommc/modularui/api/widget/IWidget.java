// Stand-in for ModularUI 2: a node of the widget tree.
package com.cleanroommc.modularui.api.widget;

import java.util.List;

import com.cleanroommc.modularui.widget.sizer.Area;

public interface IWidget {

    /** Absolute area, set by the last layout. */
    Area getArea();

    List<IWidget> getChildren();

    IWidget getParent();

    boolean isEnabled();

    boolean isHoveringFor(int ticks);

    /** False for a widget the mouse passes through to what lies below. */
    default boolean canHover() {
        return true;
    }
}
