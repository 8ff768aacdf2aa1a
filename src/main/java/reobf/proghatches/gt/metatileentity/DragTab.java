/*
 * A ModularUI widget that lets the user drag its enclosing panel around the screen. A press
 * records where the mouse and the panel are, each drag moves the panel by the mouse offset since
 * then, and a release ends the drag.
 */
package reobf.proghatches.gt.metatileentity;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.widget.Widget;

/** A tab that moves its panel with the mouse while dragged. */
public class DragTab extends Widget<DragTab> implements Interactable {

    private boolean dragging;
    /**
     * These are set when the mouse is pressed, and every drag step measures from them rather than
     * from the last step.
     */
    private int mouseX, mouseY, panelX, panelY;

    @Override
    public Result onMousePressed(int mouseButton) {
        ModularGuiContext c = getContext();
        ModularPanel p = panel();
        // With no context or enclosing panel the press is ignored, so dragging stays false and
        // later drags do nothing.
        if (c == null || p == null) return Result.IGNORE;
        dragging = true;
        mouseX = c.getMouseX();
        mouseY = c.getMouseY();
        panelX = p.getArea().x;
        panelY = p.getArea().y;
        return Result.SUCCESS;
    }

    @Override
    public void onMouseDrag(int mouseButton, long timeSinceClick) {
        ModularGuiContext c = getContext();
        ModularPanel p = panel();
        if (!dragging || c == null || p == null) return;
        // With a press at mouse (100, 50) on a panel at (20, 10), a mouse at (110, 45) moves the
        // panel to (30, 5).
        p.left(panelX + c.getMouseX() - mouseX).top(panelY + c.getMouseY() - mouseY);
        // The resize is scheduled so that the new position gets laid out.
        p.scheduleResize();
    }

    @Override
    public boolean onMouseRelease(int mouseButton) {
        boolean was = dragging;
        dragging = false;
        // Returns true only when this tab had started a drag.
        return was;
    }

    private ModularPanel panel() {
        IWidget w = this;
        while (w != null && !(w instanceof ModularPanel)) w = w.getParent();
        return (ModularPanel) w;
    }
}
