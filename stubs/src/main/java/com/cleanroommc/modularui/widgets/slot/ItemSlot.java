// Stand-in for ModularUI 2: the widget of a ModularSlot. Clicks on it are the container's slot clicks.
package com.cleanroommc.modularui.widgets.slot;

import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.widget.Widget;

public class ItemSlot extends Widget<ItemSlot> implements Interactable {

    private ModularSlot slot;

    public ItemSlot slot(ModularSlot slot) {
        this.slot = slot;
        this.syncHandler = slot.getSyncHandler();
        return this;
    }

    public ModularSlot getSlot() {
        return slot;
    }

    /** Whether the container handles clicks on it as on a vanilla slot. */
    public boolean handleAsVanillaSlot() {
        return true;
    }
}
