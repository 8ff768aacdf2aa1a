// Stand-in for ModularUI 2: shows the item of a value.
package com.cleanroommc.modularui.widgets;

import net.minecraft.item.ItemStack;

import com.cleanroommc.modularui.value.ObjectValue;
import com.cleanroommc.modularui.widget.Widget;

public class ItemDisplayWidget extends Widget<ItemDisplayWidget> {

    private ObjectValue<ItemStack> item;

    public ItemDisplayWidget item(ObjectValue<ItemStack> item) {
        this.item = item;
        return this;
    }

    @Override
    public String toString() {
        ItemStack stack = item == null ? null : item.getValue();
        return super.toString() + "{" + stack + "}";
    }
}
