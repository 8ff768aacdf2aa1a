// Stand-in for ModularUI 2: children stacked top to bottom.
package com.cleanroommc.modularui.widgets.layout;

import com.cleanroommc.modularui.widget.ParentWidget;

public class Column extends ParentWidget<Column> {

    @Override
    protected boolean stacksChildren() {
        return true;
    }
}
