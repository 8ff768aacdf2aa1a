// Stand-in for ModularUI 2: a synced int.
package com.cleanroommc.modularui.value.sync;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.network.PacketBuffer;

import com.cleanroommc.modularui.api.value.IStringValue;

public class IntSyncValue extends ValueSyncHandler<Integer, IntSyncValue> implements IStringValue<Integer> {

    public IntSyncValue(IntSupplier getter) {
        this(getter, null);
    }

    public IntSyncValue(IntSupplier getter, IntConsumer setter) {
        super(getter::getAsInt, setter == null ? null : setter::accept);
    }

    public int getIntValue() {
        return getValue();
    }

    public void setIntValue(int value) {
        setIntValue(value, true, true);
    }

    public void setIntValue(int value, boolean setSource, boolean sync) {
        setValue(value, setSource, sync);
    }

    @Override
    public void write(PacketBuffer buffer) {
        buffer.func_150787_b(getIntValue());
    }

    @Override
    public void read(PacketBuffer buffer) {
        setIntValue(buffer.func_150792_a(), true, false);
    }

    @Override
    public String getStringValue() {
        return String.valueOf(getIntValue());
    }

    @Override
    public void setStringValue(String value) {
        setIntValue(Integer.parseInt(value));
    }
}
