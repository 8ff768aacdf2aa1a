// Stand-in for ModularUI 2: mouse actions of a button, handed to callbacks (on the side that handles them).
package com.cleanroommc.modularui.value.sync;

import java.util.function.Consumer;

import net.minecraft.network.PacketBuffer;

import com.cleanroommc.modularui.utils.MouseData;

public class InteractionSyncHandler extends SyncHandler<InteractionSyncHandler> {

    private Consumer<MouseData> pressed, scrolled;

    public InteractionSyncHandler setOnMousePressed(Consumer<MouseData> pressed) {
        this.pressed = pressed;
        return this;
    }

    public InteractionSyncHandler setOnMouseScroll(Consumer<MouseData> scrolled) {
        this.scrolled = scrolled;
        return this;
    }

    public void onMousePressed(MouseData data) {
        if (pressed != null) pressed.accept(data);
    }

    public void onMouseScroll(MouseData data) {
        if (scrolled != null) scrolled.accept(data);
    }

    @Override
    public void readOnClient(int id, PacketBuffer buffer) {
        read(id, buffer, true);
    }

    @Override
    public void readOnServer(int id, PacketBuffer buffer) {
        read(id, buffer, false);
    }

    /** Id 0 is a press, 1 a scroll; the packet holds the button (or direction) as a VarInt and the shift flag. */
    private void read(int id, PacketBuffer buffer, boolean client) {
        MouseData data = new MouseData(client, buffer.func_150792_a(), buffer.readBoolean());
        if (id == 1) onMouseScroll(data);
        else onMousePressed(data);
    }
}
