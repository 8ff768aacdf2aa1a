// Stand-in for ModularUI 2: vertex buffer handed to Platform.startDrawing; nothing is drawn.
package com.cleanroommc.modularui.drawable;

public class BufferBuilder {

    public BufferBuilder pos(double x, double y, double z) {
        return this;
    }

    public BufferBuilder color(int red, int green, int blue, int alpha) {
        return this;
    }

    public void endVertex() {}
}
