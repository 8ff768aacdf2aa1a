// Stand-in for ModularUI 2: an item icon (nothing is drawn).
package com.cleanroommc.modularui.drawable;

import net.minecraft.item.ItemStack;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;

public class ItemDrawable implements IDrawable {

    private ItemStack item;

    public ItemDrawable() {}

    public ItemDrawable(ItemStack item) {
        this.item = item;
    }

    public ItemDrawable setItem(ItemStack item) {
        this.item = item;
        return this;
    }

    @Override
    public void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme) {
        // GuiDraw.drawItem draws nothing in this stub, so no item appears either way.
        if (item != null) GuiDraw.drawItem(item, x, y, width, height, 0);
    }
}
