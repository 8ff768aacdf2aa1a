// Stand-in for ModularUI 2: the Minecraft GUI screen that shows a ModularScreen.
package com.cleanroommc.modularui.screen;

import net.minecraft.client.gui.inventory.GuiContainer;

public class GuiContainerWrapper extends GuiContainer {

    private final ModularScreen screen;

    public GuiContainerWrapper(ModularContainer container, ModularScreen screen) {
        super(container);
        this.screen = screen;
        container.screen = screen;
    }
}
