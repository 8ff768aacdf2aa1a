// Stand-in for ModularUI 2: mouse listeners a widget can register.
package com.cleanroommc.modularui.api.widget;

public interface IGuiAction {

    @FunctionalInterface
    interface MousePressed extends IGuiAction {

        boolean press(int mouseButton);
    }

    @FunctionalInterface
    interface MouseReleased extends IGuiAction {

        boolean release(int mouseButton);
    }
}
