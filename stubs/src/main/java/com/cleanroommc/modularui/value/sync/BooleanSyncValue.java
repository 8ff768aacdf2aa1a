// Stand-in for ModularUI 2: a synced boolean.
package com.cleanroommc.modularui.value.sync;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.network.PacketBuffer;

public class BooleanSyncValue extends ValueSyncHandler<Boolean, BooleanSyncValue> {

    public BooleanSyncValue(BooleanSupplier getter, Consumer<Boolean> setter) {
        super(getter::getAsBoolean, setter);
    }

    @Override
    public void write(PacketBuffer buffer) {
        buffer.writeBoolean(getValue());
    }

    @Override
    public void read(PacketBuffer buffer) {
        setValue(buffer.readBoolean(), true, false);
    }
}
