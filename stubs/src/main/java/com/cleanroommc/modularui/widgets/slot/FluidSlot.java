// Stand-in for ModularUI 2: the widget of a fluid tank; a press is handed to its handler as the click packet.
package com.cleanroommc.modularui.widgets.slot;

import io.netty.buffer.Unpooled;

import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fluids.FluidStack;

import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.RichTooltip;
import com.cleanroommc.modularui.value.sync.FluidSlotSyncHandler;
import com.cleanroommc.modularui.widget.Widget;

public class FluidSlot extends Widget<FluidSlot> implements Interactable {

    public FluidSlot() {
        tooltipDynamic(this::addToolTip);
    }

    public FluidSlot syncHandler(FluidSlotSyncHandler syncHandler) {
        this.syncHandler = syncHandler;
        return this;
    }

    public FluidSlotSyncHandler getSyncHandler() {
        return (FluidSlotSyncHandler) syncHandler;
    }

    /** The fluid's name and amount. */
    protected void addToolTip(RichTooltip tooltip) {
        FluidStack fluid = syncHandler == null ? null : getSyncHandler().getValue();
        if (fluid != null) tooltip.addLine(fluid.getLocalizedName()).addLine(fluid.amount + " L");
    }

    @Override
    public Result onMousePressed(int mouseButton) {
        FluidSlotSyncHandler handler = getSyncHandler();
        if (handler == null) return Result.IGNORE;
        // In this stub the handler reads the click packet at once, in the same call, rather than
        // receiving it from the client over the network.
        PacketBuffer click = new PacketBuffer(Unpooled.buffer());
        try {
            click.func_150787_b(mouseButton);
            click.writeBoolean(Interactable.hasShiftDown());
            handler.readOnServer(1, click);
        } finally {
            click.release();
        }
        return Result.SUCCESS;
    }
}
