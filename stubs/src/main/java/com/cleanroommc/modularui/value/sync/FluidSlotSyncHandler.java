// Stand-in for ModularUI 2: syncs a fluid tank to a fluid slot; the cache is what the slot shows.
package com.cleanroommc.modularui.value.sync;

import java.util.function.Predicate;

import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.IFluidTank;

import com.cleanroommc.modularui.network.NetworkUtils;
import com.cleanroommc.modularui.utils.MouseData;

public class FluidSlotSyncHandler extends ValueSyncHandler<FluidStack, FluidSlotSyncHandler> {

    private final IFluidTank tank;
    /**
     * Only stored in this stub, since nothing here reads canDrainSlot or the filter. ModularUI
     * uses them to decide whether a click may drain the slot and which fluids may enter it.
     */
    private boolean canDrainSlot = true;
    private Predicate<FluidStack> filter = fluid -> true;

    public FluidSlotSyncHandler(IFluidTank tank) {
        super(tank::getFluid, null);
        this.tank = tank;
    }

    public FluidSlotSyncHandler canDrainSlot(boolean canDrainSlot) {
        this.canDrainSlot = canDrainSlot;
        return this;
    }

    public FluidSlotSyncHandler filter(Predicate<FluidStack> filter) {
        this.filter = filter;
        return this;
    }

    /** Copies the tank into the cache; sent unless it is the initial fill. */
    public void updateCacheFromSource(boolean init) {
        setValue(copy(tank.getFluid()), false, !init);
    }

    @Override
    protected FluidStack copy(FluidStack value) {
        return value == null ? null : value.copy();
    }

    /**
     * A click with a fluid container on the cursor. The stand-ins know no fluid container items, so nothing moves
     * here; callers override this to handle their own items.
     */
    protected void tryClickContainer(MouseData mouseData) {}

    @Override
    public void write(PacketBuffer buffer) {
        NetworkUtils.writeFluidStack(buffer, getValue());
    }

    /** Id 1 is a click on the slot (button as a VarInt, then the shift flag), handled here on the server. */
    @Override
    public void readOnServer(int id, PacketBuffer buffer) {
        if (id == 1) tryClickContainer(new MouseData(false, buffer.func_150792_a(), buffer.readBoolean()));
        else super.readOnServer(id, buffer);
    }

    /** Only shows the received fluid; the tank is filled through the slot's own handling. */
    @Override
    public void read(PacketBuffer buffer) {
        setValue(NetworkUtils.readFluidStack(buffer), false, false);
    }
}
