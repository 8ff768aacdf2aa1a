// Stand-in for Minecraft 1.7.10: a screen showing a container.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.inventory.Container;

public class GuiContainer extends GuiScreen {

    /**
     * The container is dropped, unlike Minecraft, which keeps it on the screen.
     */
    public GuiContainer(Container container) {}
}
