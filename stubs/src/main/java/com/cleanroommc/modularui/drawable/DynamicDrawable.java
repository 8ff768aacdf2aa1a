// Stand-in for ModularUI 2: draws whatever drawable the supplier gives at draw time (null draws nothing).
package com.cleanroommc.modularui.drawable;

import java.util.function.Supplier;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;

public class DynamicDrawable implements IDrawable {

    private final Supplier<IDrawable> drawable;

    public DynamicDrawable(Supplier<IDrawable> drawable) {
        this.drawable = drawable;
    }

    @Override
    public void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme) {
        IDrawable d = drawable.get();
        if (d != null) d.draw(context, x, y, width, height, widgetTheme);
    }
}
