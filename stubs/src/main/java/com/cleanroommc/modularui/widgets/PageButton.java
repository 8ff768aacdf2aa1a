// Stand-in for ModularUI 2: a tab that selects a page of a paged widget; it has a background per selection state.
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.drawable.TabTexture;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;

public class PageButton extends ButtonWidget<PageButton> {

    private final int index;
    private final PagedWidget.Controller controller;
    private IDrawable selectedBackground;

    public PageButton(int index, PagedWidget.Controller controller) {
        this.index = index;
        this.controller = controller;
    }

    public int getIndex() {
        return index;
    }

    public PagedWidget.Controller getController() {
        return controller;
    }

    public boolean isActive() {
        return controller.page == index;
    }

    public PageButton background(boolean selected, IDrawable... background) {
        if (selected) selectedBackground = layers(background);
        else background(background);
        return this;
    }

    /** location: -1 first tab, 0 middle, 1 last. */
    public PageButton tab(TabTexture texture, int location) {
        return background(true, texture.get(location, true)).background(false, texture.get(location, false));
    }

    @Override
    public IDrawable getCurrentBackground(WidgetThemeEntry<?> widgetTheme) {
        return isActive() && selectedBackground != null ? selectedBackground : super.getCurrentBackground(widgetTheme);
    }

    @Override
    public Result onMousePressed(int mouseButton) {
        controller.setPage(index);
        super.onMousePressed(mouseButton);
        return Result.SUCCESS;
    }
}
