// Stand-in for ModularUI 2: shows one of its pages, the one its controller selects.
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.widget.ParentWidget;

public class PagedWidget<W extends PagedWidget<W>> extends ParentWidget<W> {

    private Controller controller = new Controller();

    public W controller(Controller controller) {
        this.controller = controller;
        return getThis();
    }

    public W addPage(IWidget page) {
        return child(page);
    }

    @Override
    protected boolean isShown(IWidget child) {
        return getChildren().indexOf(child) == controller.page;
    }

    public static class Controller {

        int page;

        public void setPage(int page) {
            this.page = page;
        }
    }
}
