// Stand-in for ModularUI 2: a widget with children, laid out at their own positions, or stacked top to bottom.
package com.cleanroommc.modularui.widget;

import java.util.ArrayList;
import java.util.List;

import com.cleanroommc.modularui.api.widget.IWidget;

public abstract class AbstractParentWidget<I extends IWidget, W extends AbstractParentWidget<I, W>> extends Widget<W> {

    private final List<IWidget> children = new ArrayList<>();

    public W child(I child) {
        children.add(child);
        if (child instanceof Widget<?> w) w.parent = this;
        return getThis();
    }

    @Override
    public List<IWidget> getChildren() {
        return children;
    }

    protected boolean isShown(IWidget child) {
        return true;
    }

    /** Whether enabled children are stacked top to bottom. */
    protected boolean stacksChildren() {
        return false;
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        for (IWidget child : new ArrayList<>(children)) if (child instanceof Widget<?> w) w.onUpdate();
    }

    @Override
    public void layout(int originX, int originY) {
        super.layout(originX, originY);
        int ax = getArea().x, ay = getArea().y, offset = 0, right = 0, bottom = 0;
        for (IWidget child : children) {
            if (!(child instanceof Widget<?> w)) continue;
            if (stacksChildren() && !w.isEnabled()) continue;
            w.layout(ax, ay + (stacksChildren() ? offset : 0));
            offset += w.getArea().height;
            right = Math.max(right, w.getArea().x + w.getArea().width - ax);
            bottom = Math.max(bottom, w.getArea().y + w.getArea().height - ay);
        }
        if (coverChildren) {
            getArea().width = right;
            getArea().height = bottom;
        }
    }
}
