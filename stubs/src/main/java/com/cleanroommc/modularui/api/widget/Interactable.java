// Stand-in for ModularUI 2: a widget that takes mouse input.
package com.cleanroommc.modularui.api.widget;

import org.lwjgl.input.Keyboard;

public interface Interactable {

    enum Result {
        IGNORE,
        SUCCESS
    }

    default Result onMousePressed(int mouseButton) {
        return Result.IGNORE;
    }

    default boolean onMouseRelease(int mouseButton) {
        return false;
    }

    default void onMouseDrag(int mouseButton, long timeSinceClick) {}

    /** False when no keyboard exists, as on a server. */
    static boolean hasShiftDown() {
        return Keyboard.isCreated() && (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT));
    }
}
