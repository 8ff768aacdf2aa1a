// Stand-in for ModularUI 2: a text supplier; get() returns the current text.
package com.cleanroommc.modularui.api.drawable;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.util.StatCollector;

import com.cleanroommc.modularui.drawable.text.StyledText;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;
import com.cleanroommc.modularui.widgets.TextWidget;

@FunctionalInterface
public interface IKey extends IDrawable {

    String get();

    /**
     * Draws no text in this stub, unlike ModularUI, where a key renders its current text into the
     * box.
     */
    @Override
    default void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme) {}

    @Override
    default TextWidget asWidget() {
        return new TextWidget(this);
    }

    default StyledText color(int color) {
        return new StyledText(this).color(color);
    }

    default StyledText color(IntSupplier color) {
        return new StyledText(this).color(color);
    }

    static IKey str(String text) {
        return () -> text;
    }

    static IKey lang(String key, Object... args) {
        return () -> args.length == 0 ? StatCollector.func_74838_a(key) : StatCollector.func_74837_a(key, args);
    }

    /** The arguments are fetched each time the text is read. */
    static IKey lang(String key, Supplier<Object[]> args) {
        return () -> StatCollector.func_74837_a(key, args.get());
    }

    static IKey dynamic(Supplier<String> text) {
        return text::get;
    }
}
