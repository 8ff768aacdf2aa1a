// Stand-in for ModularUI 2: something drawn into a rectangle (nothing is drawn here).
package com.cleanroommc.modularui.api.drawable;

import com.cleanroommc.modularui.drawable.Icon;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;
import com.cleanroommc.modularui.widget.Widget;

@FunctionalInterface
public interface IDrawable {

    IDrawable EMPTY = (context, x, y, width, height, theme) -> {};

    void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme);

    default Icon asIcon() {
        return new Icon(this);
    }

    /** A plain widget with this drawable as its background. */
    default Widget<?> asWidget() {
        return new Widget<>().background(this);
    }

    /** Draws the layers in order, skipping null ones. */
    static IDrawable of(IDrawable... layers) {
        return (context, x, y, width, height, theme) -> {
            for (IDrawable d : layers) if (d != null) d.draw(context, x, y, width, height, theme);
        };
    }
}
