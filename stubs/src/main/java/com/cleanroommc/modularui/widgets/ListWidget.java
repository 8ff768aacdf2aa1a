// Stand-in for ModularUI 2: a list whose enabled children are stacked top to bottom.
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.widget.AbstractParentWidget;

public class ListWidget<I extends IWidget, W extends ListWidget<I, W>> extends AbstractParentWidget<I, W> {

    private Alignment.CrossAxis crossAxisAlignment;

    /**
     * Only stored: this stub aligns no child by it, unlike ModularUI's list.
     */
    public W crossAxisAlignment(Alignment.CrossAxis alignment) {
        this.crossAxisAlignment = alignment;
        return getThis();
    }

    @Override
    protected boolean stacksChildren() {
        return true;
    }
}
