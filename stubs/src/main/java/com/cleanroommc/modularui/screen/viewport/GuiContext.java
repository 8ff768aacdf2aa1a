// Stand-in for ModularUI 2: the mouse position and a tick counter.
package com.cleanroommc.modularui.screen.viewport;

public class GuiContext {

    protected int mouseX, mouseY, ticks;

    /** Nothing is placed by the screen size here, so it is not kept. */
    public void updateScreenArea(int width, int height) {}

    public void updateState(int mouseX, int mouseY, float partialTicks) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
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
