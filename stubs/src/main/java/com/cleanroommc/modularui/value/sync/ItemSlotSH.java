// Stand-in for ModularUI 2: syncs the stack of a ModularSlot.
package com.cleanroommc.modularui.value.sync;

import net.minecraft.network.PacketBuffer;

import com.cleanroommc.modularui.network.NetworkUtils;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;

public class ItemSlotSH extends SyncHandler<ItemSlotSH> {

    private final ModularSlot slot;

    public ItemSlotSH(ModularSlot slot) {
        this.slot = slot;
    }

    /** Sends the slot's stack even when unchanged. */
    public void forceSyncItem() {
        syncToClient(0, buffer -> NetworkUtils.writeItemStack(buffer, slot.func_75211_c()));
    }

    @Override
    public void readOnClient(int id, PacketBuffer buffer) {
        slot.func_75215_d(NetworkUtils.readItemStack(buffer));
    }

    /** Slot changes reach the server through the container's slot clicks, not through this handler. */
    @Override
    public void readOnServer(int id, PacketBuffer buffer) {}
}
