// Stand-in for ModularUI 2: drawing primitives; nothing is drawn.
package com.cleanroommc.modularui.drawable;

import net.minecraft.item.ItemStack;

public class GuiDraw {

    public static void drawRect(float x, float y, float width, float height, int color) {}

    public static void drawText(String text, float x, float y, float scale, int color, boolean shadow) {}

    public static void drawItem(ItemStack item, int x, int y, float width, float height, int z) {}
}
