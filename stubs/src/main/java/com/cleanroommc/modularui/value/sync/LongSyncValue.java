// Stand-in for ModularUI 2: a synced long.
package com.cleanroommc.modularui.value.sync;

import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import net.minecraft.network.PacketBuffer;

import com.cleanroommc.modularui.api.value.IStringValue;

public class LongSyncValue extends ValueSyncHandler<Long, LongSyncValue> implements IStringValue<Long> {

    public LongSyncValue(LongSupplier getter, LongConsumer setter) {
        super(getter::getAsLong, setter == null ? null : setter::accept);
    }

    @Override
    public void write(PacketBuffer buffer) {
        buffer.writeLong(getValue());
    }

    @Override
    public void read(PacketBuffer buffer) {
        setValue(buffer.readLong(), true, false);
    }

    @Override
    public String getStringValue() {
        return String.valueOf(getValue());
    }

    @Override
    public void setStringValue(String value) {
        setValue(Long.parseLong(value), true, true);
    }
}
