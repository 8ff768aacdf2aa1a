// Stand-in for ModularUI 2: a fluid icon (nothing is drawn).
package com.cleanroommc.modularui.drawable;

import net.minecraftforge.fluids.FluidStack;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;

public class FluidDrawable implements IDrawable {

    /**
     * The fluid is kept but never read here.
     */
    private final FluidStack fluid;

    public FluidDrawable(FluidStack fluid) {
        this.fluid = fluid;
    }

    @Override
    public void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme) {}
}
