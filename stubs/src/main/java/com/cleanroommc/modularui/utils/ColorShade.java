// Stand-in for ModularUI 2: a named colour.
package com.cleanroommc.modularui.utils;

public class ColorShade {

    public final int main;

    public ColorShade(int main) {
        this.main = main;
    }
}
