// Stand-in for ModularUI 2: screen size, mouse position and a tick counter.
package com.cleanroommc.modularui.screen.viewport;

public class GuiContext {

    protected int screenWidth, screenHeight, mouseX, mouseY, ticks;
    protected float partialTicks;

    public void updateScreenArea(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public void updateState(int mouseX, int mouseY, float partialTicks) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.partialTicks = partialTicks;
    }

    public int getMouseX() {
        return mouseX;
    }

    public int getMouseY() {
        return mouseY;
    }

    public void tick() {
        ticks++;
    }
}
