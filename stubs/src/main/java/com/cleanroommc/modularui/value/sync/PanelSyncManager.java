// Stand-in for ModularUI 2: the sync handlers, panel handlers and slot groups of one panel, by name.
package com.cleanroommc.modularui.value.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

import com.cleanroommc.modularui.api.IPanelHandler;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.widgets.slot.SlotGroup;

public class PanelSyncManager {

    private final ModularSyncManager modularSyncManager;
    private final boolean client;
    String panelName;
    private final Map<String, SyncHandler<?>> handlers = new LinkedHashMap<>();
    private final Map<String, SlotGroup> slotGroups = new HashMap<>();

    public PanelSyncManager(ModularSyncManager modularSyncManager, boolean client) {
        this.modularSyncManager = modularSyncManager;
        this.client = client;
        modularSyncManager.panels.add(this);
    }

    public boolean isClient() {
        return client;
    }

    /** Registers the handler under id 0 of the name, replacing an earlier one. */
    public PanelSyncManager syncValue(String name, SyncHandler<?> handler) {
        handlers.put(name + ":0", handler);
        handler.init(name + ":0", this);
        return this;
    }

    public SyncHandler<?> findSyncHandlerNullable(String name, int id) {
        return handlers.get(name + ":" + id);
    }

    /** Registers a secondary panel that the returned handler builds and opens. */
    public IPanelHandler panel(String name, PanelSyncHandler.IPanelBuilder builder) {
        PanelSyncHandler handler = new PanelSyncHandler(builder);
        syncValue(name, handler);
        return handler;
    }

    public IPanelHandler findPanelHandlerNullable(String name) {
        return findSyncHandlerNullable(name, 0) instanceof IPanelHandler handler ? handler : null;
    }

    public PanelSyncManager registerSlotGroup(String name, int rowSize, int shiftClickPriority) {
        slotGroups.put(name, new SlotGroup(name, rowSize, shiftClickPriority, true));
        return this;
    }

    public SlotGroup getSlotGroup(String name) {
        return slotGroups.get(name);
    }

    public ModularSyncManager getModularSyncManager() {
        return modularSyncManager;
    }

    public ModularContainer getContainer() {
        return modularSyncManager.getContainer();
    }

    public EntityPlayer getPlayer() {
        ModularContainer container = getContainer();
        return container == null ? null : container.getPlayer();
    }

    public ItemStack getCursorItem() {
        return getPlayer().field_71071_by.func_70445_o();
    }

    public void setCursorItem(ItemStack stack) {
        getPlayer().field_71071_by.func_70437_b(stack);
    }

    public void detectAndSendChanges(boolean init) {
        for (SyncHandler<?> handler : new ArrayList<>(handlers.values())) handler.detectAndSendChanges(init);
    }
}
