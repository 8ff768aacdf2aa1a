// Stand-in for ModularUI 2: the library's own textures.
package com.cleanroommc.modularui.drawable;

public interface GuiTextures {

    UITexture SLOT_ITEM = new UITexture("modularui:gui/slot/item");
    TabTexture TAB_RIGHT = new TabTexture("modularui:gui/tab/tabs_right");
}
