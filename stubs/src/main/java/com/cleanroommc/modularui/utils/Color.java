// Stand-in for ModularUI 2: ARGB colour helpers and named shades.
package com.cleanroommc.modularui.utils;

public class Color {

    public static final ColorShade WHITE = new ColorShade(0xFFFFFFFF);
    public static final ColorShade RED = new ColorShade(0xFFFF0000);

    public static int getAlpha(int argb) {
        return argb >>> 24;
    }

    public static int getRed(int argb) {
        return argb >> 16 & 0xFF;
    }

    public static int getGreen(int argb) {
        return argb >> 8 & 0xFF;
    }

    public static int getBlue(int argb) {
        return argb & 0xFF;
    }
}
