// Stand-in for ModularUI 2: a rectangle in screen coordinates.
package com.cleanroommc.modularui.widget.sizer;

public class Area {

    public int x, y, width, height;

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int w() {
        return width;
    }

    public int h() {
        return height;
    }
}
