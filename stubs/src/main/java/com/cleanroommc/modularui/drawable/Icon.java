// Stand-in for ModularUI 2: a drawable with a fixed size.
package com.cleanroommc.modularui.drawable;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;

public class Icon implements IDrawable {

    private final IDrawable drawable;
    private int width, height;

    public Icon(IDrawable drawable) {
        this.drawable = drawable;
    }

    public Icon size(int size) {
        return size(size, size);
    }

    public Icon size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** Drawn at its own size, centred in the given box; without a size it fills the box. */
    @Override
    public void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme) {
        int w = this.width > 0 ? this.width : width, h = this.height > 0 ? this.height : height;
        drawable.draw(context, x + (width - w) / 2, y + (height - h) / 2, w, h, widgetTheme);
    }
}
