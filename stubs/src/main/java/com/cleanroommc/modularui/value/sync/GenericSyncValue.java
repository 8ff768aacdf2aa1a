// Stand-in for ModularUI 2: a synced value of any type, encoded by an adapter.
package com.cleanroommc.modularui.value.sync;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.PacketBuffer;

import com.cleanroommc.modularui.utils.serialization.IByteBufAdapter;

public class GenericSyncValue<T, S> extends ValueSyncHandler<T, GenericSyncValue<T, S>> {

    private final IByteBufAdapter<T> adapter;
    private final boolean nullable, immutable;

    private GenericSyncValue(Builder<T> b) {
        super(b.getter, b.setter);
        this.adapter = b.adapter;
        this.nullable = b.nullable;
        this.immutable = b.immutable;
    }

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>();
    }

    /** Unless the values are immutable, the cache keeps a copy made by encoding and decoding. */
    @Override
    protected T copy(T value) {
        if (immutable || value == null) return value;
        PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
        try {
            adapter.serialize(buffer, value);
            return adapter.deserialize(buffer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            buffer.release();
        }
    }

    @Override
    protected boolean areEqual(T a, T b) {
        return a == b || a != null && b != null && adapter.areEqual(a, b);
    }

    @Override
    public void write(PacketBuffer buffer) {
        T value = getValue();
        if (nullable) buffer.writeBoolean(value != null);
        else if (value == null) throw new IllegalStateException("Null value in a non-nullable sync value");
        try {
            if (value != null) adapter.serialize(buffer, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void read(PacketBuffer buffer) {
        try {
            setValue(nullable && !buffer.readBoolean() ? null : adapter.deserialize(buffer), true, false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder<T> {

        private Supplier<T> getter;
        private Consumer<T> setter;
        private IByteBufAdapter<T> adapter;
        private boolean nullable, immutable;

        public Builder<T> getter(Supplier<T> getter) {
            this.getter = getter;
            return this;
        }

        public Builder<T> setter(Consumer<T> setter) {
            this.setter = setter;
            return this;
        }

        public Builder<T> adapter(IByteBufAdapter<T> adapter) {
            this.adapter = adapter;
            return this;
        }

        /** The values are never changed in place, so the cache may share them. */
        public Builder<T> copyImmutable() {
            this.immutable = true;
            return this;
        }

        public Builder<T> nullable() {
            this.nullable = true;
            return this;
        }

        public GenericSyncValue<T, ?> build() {
            return new GenericSyncValue<T, Object>(this);
        }
    }
}
