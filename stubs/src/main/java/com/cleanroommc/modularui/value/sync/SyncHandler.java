// Stand-in for ModularUI 2: a handler registered in a panel's sync manager. There is no network: packets a handler
// sends are written (so their encoding runs) and dropped; readOnClient/readOnServer take packets handed in directly.
package com.cleanroommc.modularui.value.sync;

import java.io.IOException;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.network.PacketBuffer;

public abstract class SyncHandler<S extends SyncHandler<S>> {

    private PanelSyncManager syncManager;
    private String key;
    boolean allowC2S;

    /** Lets the client change the value on the server. */
    @SuppressWarnings("unchecked")
    public S allowC2S() {
        this.allowC2S = true;
        return (S) this;
    }

    void init(String key, PanelSyncManager syncManager) {
        this.key = key;
        this.syncManager = syncManager;
    }

    /** Null until registered. */
    public PanelSyncManager getSyncManager() {
        return syncManager;
    }

    boolean isClient() {
        return syncManager != null && syncManager.isClient();
    }

    /** Server side: sends what changed (everything when init). */
    public void detectAndSendChanges(boolean init) {}

    public abstract void readOnClient(int id, PacketBuffer buffer) throws IOException;

    public abstract void readOnServer(int id, PacketBuffer buffer) throws IOException;

    public final void syncToClient(int id, Consumer<PacketBuffer> data) {
        send(data);
    }

    public final void syncToServer(int id, Consumer<PacketBuffer> data) {
        send(data);
    }

    private static void send(Consumer<PacketBuffer> data) {
        PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
        try {
            data.accept(buffer);
        } finally {
            buffer.release();
        }
    }
}
