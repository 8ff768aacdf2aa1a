// Stand-in for ModularUI 2: the look a widget is drawn with (nothing is drawn, so it carries nothing).
package com.cleanroommc.modularui.theme;

public class WidgetTheme {}
