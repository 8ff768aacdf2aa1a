// Stand-in for ModularUI 2: a synced string (UTF-8 with a VarInt length on the wire).
package com.cleanroommc.modularui.value.sync;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.PacketBuffer;

import com.cleanroommc.modularui.api.value.IStringValue;

public class StringSyncValue extends ValueSyncHandler<String, StringSyncValue> implements IStringValue<String> {

    public StringSyncValue(Supplier<String> getter, Consumer<String> setter) {
        super(getter, setter);
    }

    @Override
    public void write(PacketBuffer buffer) {
        String s = getValue();
        byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        buffer.func_150787_b(bytes.length);
        buffer.writeBytes(bytes);
    }

    @Override
    public void read(PacketBuffer buffer) {
        byte[] bytes = new byte[buffer.func_150792_a()];
        buffer.readBytes(bytes);
        setValue(new String(bytes, StandardCharsets.UTF_8), true, false);
    }

    @Override
    public String getStringValue() {
        return getValue();
    }

    @Override
    public void setStringValue(String value) {
        setValue(value, true, true);
    }
}
