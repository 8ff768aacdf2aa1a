// Stand-in for ModularUI 2: context of a screen; finds the widget under the mouse and keeps the focused one.
package com.cleanroommc.modularui.screen.viewport;

import java.util.List;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.widget.sizer.Area;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;

public class ModularGuiContext extends GuiContext {

    private final ModularScreen screen;
    private UISettings settings;
    private IWidget hovered, focused;
    private int hoverStart;

    public ModularGuiContext(ModularScreen screen) {
        this.screen = screen;
    }

    public void setSettings(UISettings settings) {
        this.settings = settings;
    }

    @Override
    public void updateState(int mouseX, int mouseY, float partialTicks) {
        super.updateState(mouseX, mouseY, partialTicks);
        IWidget now = null;
        List<ModularPanel> panels = screen.getPanelManager().getOpenPanels();
        for (int i = panels.size() - 1; i >= 0 && now == null; i--) now = hit(panels.get(i));
        // Hover time restarts whenever the top widget changes, and it counts calls to tick(), not
        // frames.
        if (now != hovered) hoverStart = ticks;
        hovered = now;
    }

    /** The deepest enabled widget under the mouse; later children lie on top. */
    private IWidget hit(IWidget widget) {
        Area a = widget.getArea();
        if (!widget.isEnabled() || mouseX < a.x || mouseY < a.y || mouseX >= a.x + a.width || mouseY >= a.y + a.height)
            return null;
        List<IWidget> children = widget.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            IWidget h = hit(children.get(i));
            if (h != null) return h;
        }
        // A widget that cannot hover yields null, so the search goes on to lower siblings and then
        // the parent.
        return widget.canHover() ? widget : null;
    }

    public IWidget getTopHovered() {
        return hovered;
    }

    public boolean isHoveringFor(IWidget widget, int ticks) {
        return widget == hovered && this.ticks - hoverStart >= ticks;
    }

    public void focus(IWidget widget) {
        removeFocus();
        focused = widget;
    }

    /** A text field losing focus takes its text. */
    public void removeFocus() {
        IWidget was = focused;
        focused = null;
        if (was instanceof TextFieldWidget field) field.onRemoveFocus(this);
    }
}
