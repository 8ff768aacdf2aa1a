// Stand-in for ModularUI 2: writes and reads a value on a packet buffer.
package com.cleanroommc.modularui.utils.serialization;

import java.io.IOException;

import net.minecraft.network.PacketBuffer;

public interface IByteBufAdapter<T> {

    T deserialize(PacketBuffer buffer) throws IOException;

    void serialize(PacketBuffer buffer, T value) throws IOException;

    boolean areEqual(T a, T b);
}
