// Stand-in for ModularUI 2: walks of the widget tree.
package com.cleanroommc.modularui.widget;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;

public class WidgetTree {

    /** Depth first, the parent itself included. */
    public static IWidget findFirstWithNameNullable(IWidget parent, String name) {
        if (parent instanceof Widget<?> w && name.equals(w.getName())) return parent;
        for (IWidget child : parent.getChildren()) {
            IWidget found = findFirstWithNameNullable(child, name);
            if (found != null) return found;
        }
        return null;
    }

    /** Registers the sync handlers that widgets hold but nobody registered, as "widget:<n>". */
    public static void collectSyncValues(PanelSyncManager syncManager, ModularPanel panel) {
        collect(syncManager, panel, new int[1]);
    }

    private static void collect(PanelSyncManager syncManager, IWidget widget, int[] n) {
        if (widget instanceof Widget<?> w && w.syncHandler != null && w.syncHandler.getSyncManager() == null)
            syncManager.syncValue("widget:" + n[0]++, w.syncHandler);
        for (IWidget child : widget.getChildren()) collect(syncManager, child, n);
    }
}
