// Stand-in for ModularUI 2: a text label; toString() gives its current text. Not generic: callers chain on a plain
// `new TextWidget(key)` and pass typed method references to it.
package com.cleanroommc.modularui.widgets;

import java.util.function.IntSupplier;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.widget.Widget;

public class TextWidget extends Widget<TextWidget> {

    private final IKey key;
    private Alignment alignment, textAlign;
    private IntSupplier color;

    public TextWidget(IKey key) {
        this.key = key;
    }

    /**
     * This stub only stores alignment, text alignment and color, while ModularUI draws the text
     * with them.
     */
    public TextWidget alignment(Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    public TextWidget textAlign(Alignment alignment) {
        this.textAlign = alignment;
        return this;
    }

    public TextWidget color(int color) {
        return color(() -> color);
    }

    public TextWidget color(IntSupplier color) {
        this.color = color;
        return this;
    }

    @Override
    public String toString() {
        return key.get();
    }
}
