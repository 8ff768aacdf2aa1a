// Stand-in for ModularUI 2: something that builds a GUI panel from its GUI data.
package com.cleanroommc.modularui.api;

import com.cleanroommc.modularui.factory.GuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;

public interface IGuiHolder<T> {

    ModularPanel buildUI(T data, PanelSyncManager syncManager, UISettings settings);

    /** Callers holding only a GuiData of the holder's kind build through this; the data is handed on as T. */
    @SuppressWarnings("unchecked")
    default ModularPanel buildUI(GuiData data, PanelSyncManager syncManager, UISettings settings) {
        return buildUI((T) data, syncManager, settings);
    }

    default ModularScreen createScreen(GuiData data, ModularPanel mainPanel) {
        return new ModularScreen(mainPanel);
    }
}
