// Stand-in for ModularUI 2: the theme a widget is drawn with.
package com.cleanroommc.modularui.theme;

public class WidgetThemeEntry<T extends WidgetTheme> {

    private final T theme;

    public WidgetThemeEntry(T theme) {
        this.theme = theme;
    }

    public T getTheme() {
        return theme;
    }
}
