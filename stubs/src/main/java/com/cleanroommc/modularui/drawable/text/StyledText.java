// Stand-in for ModularUI 2: a text key with colour and shadow.
package com.cleanroommc.modularui.drawable.text;

import java.util.function.IntSupplier;

import com.cleanroommc.modularui.api.drawable.IKey;

public class StyledText implements IKey {

    private final IKey key;
    private IntSupplier color;
    private boolean shadow;

    public StyledText(IKey key) {
        this.key = key;
    }

    @Override
    public String get() {
        return key.get();
    }

    @Override
    public StyledText color(int color) {
        return color(() -> color);
    }

    @Override
    public StyledText color(IntSupplier color) {
        this.color = color;
        return this;
    }

    /**
     * The flag is stored, but nothing reads it in this stub.
     */
    public StyledText shadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }
}
