// Stand-in for ModularUI 2: a texture by resource location, with an optional colour override (nothing is drawn).
package com.cleanroommc.modularui.drawable;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;

public class UITexture implements IDrawable {

    private final String location;
    private final int colorOverride;

    public UITexture(String location) {
        this(location, 0);
    }

    private UITexture(String location, int colorOverride) {
        this.location = location;
        this.colorOverride = colorOverride;
    }

    public UITexture withColorOverride(int color) {
        return new UITexture(location, color);
    }

    @Override
    public void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme) {}

    /**
     * The location string, with any suffix TabTexture adds, is all that shows; the colour override
     * does not.
     */
    @Override
    public String toString() {
        return location;
    }
}
