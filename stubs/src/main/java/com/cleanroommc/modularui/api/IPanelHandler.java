// Stand-in for ModularUI 2: opens and tracks a secondary panel.
package com.cleanroommc.modularui.api;

public interface IPanelHandler {

    boolean isPanelOpen();

    void openPanel();
}
