// Stand-in for GuideNH: the drawing calls guide content makes.
package com.hfstudio.guidenh.guide.render;

import com.hfstudio.guidenh.guide.document.LytRect;
import com.hfstudio.guidenh.guide.style.ResolvedTextStyle;

import net.minecraft.item.ItemStack;

public interface RenderContext {

    void fillRect(int x, int y, int width, int height, int color);

    default void fillRect(LytRect rect, int color) {
        fillRect(rect.x(), rect.y(), rect.width(), rect.height(), color);
    }

    /** Four strips of the given thickness inside the rect. */
    default void drawBorder(LytRect rect, int color, int thickness) {
        fillRect(rect.x(), rect.y(), rect.width(), thickness, color);
        fillRect(rect.x(), rect.bottom() - thickness, rect.width(), thickness, color);
        fillRect(rect.x(), rect.y() + thickness, thickness, rect.height() - 2 * thickness, color);
        fillRect(rect.right() - thickness, rect.y() + thickness, thickness, rect.height() - 2 * thickness, color);
    }

    void drawLine(float x1, float y1, float x2, float y2, float thickness, int color);

    void fillTriangle(float x1, float y1, float x2, float y2, float x3, float y3, int color);

    void drawText(String text, int x, int y, ResolvedTextStyle style);

    int getStringWidth(String text, ResolvedTextStyle style);

    int getLineHeight(ResolvedTextStyle style);

    void renderItem(ItemStack stack, int x, int y);

    LytRect toScreenRect(LytRect rect);

    /** The clip in screen coordinates, or null when nothing clips. */
    LytRect currentScissor();
}
