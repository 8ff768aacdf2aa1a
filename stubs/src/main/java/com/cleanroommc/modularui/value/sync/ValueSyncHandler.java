// Stand-in for ModularUI 2: a synced value. The cache is the value this side shows: filled from the getter on first
// read and, on the server, on each detectAndSendChanges; set directly by setValue (which also calls the setter when asked).
package com.cleanroommc.modularui.value.sync;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.PacketBuffer;

public abstract class ValueSyncHandler<T, S extends ValueSyncHandler<T, S>> extends SyncHandler<S> {

    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private T cache;
    private boolean cached;

    protected ValueSyncHandler(Supplier<T> getter, Consumer<T> setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public T getValue() {
        if (!cached) {
            cache = copy(getter.get());
            cached = true;
        }
        return cache;
    }

    public void setValue(T value, boolean setSource, boolean sync) {
        cache = value;
        cached = true;
        if (setSource && setter != null) setter.accept(value);
        if (!sync) return;
        if (isClient()) syncToServer(0, this::write);
        else syncToClient(0, this::write);
    }

    /** Re-reads the source and sends it. */
    public void notifyUpdate() {
        setValue(copy(getter.get()), false, true);
    }

    /** What the cache keeps of a source value, so later changes in place are still detected. */
    protected T copy(T value) {
        return value;
    }

    protected boolean areEqual(T a, T b) {
        return Objects.equals(a, b);
    }

    @Override
    public void detectAndSendChanges(boolean init) {
        T now = getter.get();
        if (init || !cached || !areEqual(now, cache)) setValue(copy(now), false, true);
    }

    public abstract void write(PacketBuffer buffer);

    /** Takes a received value, writing it to the source. */
    public abstract void read(PacketBuffer buffer);

    @Override
    public void readOnClient(int id, PacketBuffer buffer) {
        read(buffer);
    }

    /** Refused unless allowC2S was called. */
    @Override
    public void readOnServer(int id, PacketBuffer buffer) {
        if (allowC2S) read(buffer);
    }
}
