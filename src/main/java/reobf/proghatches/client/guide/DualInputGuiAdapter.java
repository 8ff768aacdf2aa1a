/*
 * Previews the mui2 GUI for a DualInputHatch, and accepts no other model type. popupOpenedBy turns
 * click action names into popup panel names. After an "open_shared" click, afterClick refreshes
 * every shared fluid mark slot by widget name across all open panels. It then overwrites each
 * shared fluid sync handler's cache with that slot's NBT from the hatch's guideFluidStock.
 */
package reobf.proghatches.client.guide;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.WidgetTree;
import com.cleanroommc.modularui.widgets.slot.FluidSlot;

import io.netty.buffer.Unpooled;

import java.io.IOException;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.network.PacketBuffer;

import reobf.proghatches.gt.metatileentity.DualInputHatch;
import reobf.proghatches.gt.metatileentity.util.mui2.SyncHandlerAEFluid;

/**
 * DualInputHatch 的 mui2 preview adapter：映射 shared / pattern / buffer 弹窗，并在打开 shared 窗口后刷新共享流体镜像。
 */
public class DualInputGuiAdapter implements Mui2PreviewAdapter {

    @Override
    public boolean accepts(Object model) {
        return model instanceof DualInputHatch;
    }

    @Override
    public void afterClick(Object model, Mui2GuiPreview.Click click, PanelSyncManager sync) throws IOException {
        // 打开 shared 窗口后刷新共享流体标记槽及其 sync handler 缓存
        if (!click.target().equals("open_shared")) return;
        DualInputHatch dih = (DualInputHatch) model;
        PanelSyncManager sharedSync = sync.getModularSyncManager().getPanelSyncManager("shared_window");
        // Runs once per installed fluid ME upgrade; with zero upgrades nothing is refreshed.
        for (int i = 0; i < dih.shared.fluidMEUpgrades; i++) {
            // 按 name 在所有打开的 panel 中查找流体标记槽
            for (ModularPanel panel : sync.getContainer().getScreen().getPanelManager().getOpenPanels()) {
                IWidget w = WidgetTree.findFirstWithNameNullable(panel, sharedFluidMarkName(i));
                // Names missing from a panel give null, and any widget that is not a FluidSlot is
                // skipped.
                if (w instanceof FluidSlot slot) {
                    slot.getSyncHandler().updateCacheFromSource(true);
                }
            }
            // 用 guideFluidStock 中每 slot 独立的 NBT（键 "i<i>"）覆盖 handler 缓存
            SyncHandlerAEFluid fh = (SyncHandlerAEFluid) sharedSync.findSyncHandlerNullable(sharedFluidSyncName(i), 0);
            if (fh != null) {
                // The slot's compressed NBT is written as an int length followed by the bytes,
                // then handed to readOnClient with the FULL mode.
                PacketBuffer buf = new PacketBuffer(Unpooled.buffer());
                try {
                    byte[] bytes = CompressedStreamTools.func_74798_a(
                        dih.guideFluidStock().func_74775_l(stockKey(i)));
                    buf.writeInt(bytes.length);
                    buf.writeBytes(bytes);
                    fh.readOnClient(SyncHandlerAEFluid.FULL, buf);
                } finally {
                    // The pooled netty buffer is released in finally even if compressing or
                    // reading fails.
                    buf.release();
                }
            }
        }
    }

    @Override
    public String popupOpenedBy(String action) {
        if (action.equals("open_shared")) return "shared_panel";
        if (action.equals("open_patterns")) return "pattern_panel";
        // "open_buffer_X" maps to "buffer_panel_sync_X"; any other action returns null.
        return action.startsWith("open_buffer_") ? bufferPanelSyncName(action.substring("open_buffer_".length())) : null;
    }

    // widget / sync handler 名称拼接
    private static String sharedFluidMarkName(int i) {
        return "shared_fluid_mark_" + i;
    }

    private static String sharedFluidSyncName(int i) {
        return "shared_fluid:" + i;
    }

    private static String stockKey(int i) {
        return "i" + i;
    }

    private static String bufferPanelSyncName(String slotName) {
        return "buffer_panel_sync_" + slotName;
    }

}
