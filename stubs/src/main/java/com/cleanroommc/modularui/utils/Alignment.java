// Stand-in for ModularUI 2: where content sits inside a box, as fractions of the free space.
package com.cleanroommc.modularui.utils;

public class Alignment {

    public static final Alignment Center = new Alignment(0.5f, 0.5f);
    public static final Alignment CenterRight = new Alignment(1f, 0.5f);

    /**
     * x and y are dropped in this stub, unlike ModularUI 2, whose Alignment keeps them as its x
     * and y fields.
     */
    public Alignment(float x, float y) {}

    public enum CrossAxis {
        START
    }
}
