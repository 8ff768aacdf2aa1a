// Stand-in for ModularUI 2: opens the GUI of a tile entity that is a GUI holder, on the server side: builds its
// main panel with a new sync manager and binds it to a container for the player. Nothing is sent or drawn.
package com.cleanroommc.modularui.factory;

import net.minecraft.entity.player.EntityPlayer;

import com.cleanroommc.modularui.api.IGuiHolder;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.WidgetTree;

public class TileEntityGuiFactory {

    public static final TileEntityGuiFactory INSTANCE = new TileEntityGuiFactory();

    /** The opened container; null when the tile at the position is no GUI holder. */
    @SuppressWarnings("unchecked")
    public ModularContainer open(EntityPlayer player, int x, int y, int z) {
        PosGuiData data = new PosGuiData(player, x, y, z);
        if (!(data.getTileEntity() instanceof IGuiHolder<?> holder)) return null;
        ModularSyncManager sync = new ModularSyncManager(false);
        PanelSyncManager panelSync = new PanelSyncManager(sync, false);
        UISettings settings = new UISettings();
        ModularPanel panel = ((IGuiHolder<PosGuiData>) holder).buildUI(data, panelSync, settings);
        WidgetTree.collectSyncValues(panelSync, panel);
        ModularContainer container = new ModularContainer();
        container.construct(player, sync, settings, panel.getName(), data);
        sync.onOpen();
        return container;
    }
}
