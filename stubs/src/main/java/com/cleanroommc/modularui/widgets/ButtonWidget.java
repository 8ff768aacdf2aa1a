// Stand-in for ModularUI 2: a button. A press runs its callback and its interaction handler (with the side of the
// handler's sync manager), then the click sound when either took it.
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.api.widget.IGuiAction;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.utils.MouseData;
import com.cleanroommc.modularui.value.sync.InteractionSyncHandler;
import com.cleanroommc.modularui.widget.Widget;

public class ButtonWidget<W extends ButtonWidget<W>> extends Widget<W> implements Interactable {

    private IGuiAction.MousePressed onMousePressed;
    private Runnable clickSound;
    private boolean playClickSound = true;

    public W onMousePressed(IGuiAction.MousePressed onMousePressed) {
        this.onMousePressed = onMousePressed;
        return getThis();
    }

    public W syncHandler(InteractionSyncHandler syncHandler) {
        this.syncHandler = syncHandler;
        return getThis();
    }

    public W playClickSound(boolean play) {
        this.playClickSound = play;
        return getThis();
    }

    public W clickSound(Runnable clickSound) {
        this.clickSound = clickSound;
        return getThis();
    }

    @Override
    public Result onMousePressed(int mouseButton) {
        boolean taken = onMousePressed != null && onMousePressed.press(mouseButton);
        if (syncHandler instanceof InteractionSyncHandler handler) {
            boolean client = handler.getSyncManager() != null && handler.getSyncManager().isClient();
            handler.onMousePressed(new MouseData(client, mouseButton, Interactable.hasShiftDown()));
            taken = true;
        }
        // No sound plays in this stub unless a clickSound was set, while ModularUI plays its
        // button click by default.
        if (taken && playClickSound && clickSound != null) clickSound.run();
        return taken ? Result.SUCCESS : Result.IGNORE;
    }
}
