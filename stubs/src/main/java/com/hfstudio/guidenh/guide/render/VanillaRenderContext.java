// Stand-in for GuideNH: a render context that records each drawing call instead of drawing.
package com.hfstudio.guidenh.guide.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.hfstudio.guidenh.guide.document.LytRect;
import com.hfstudio.guidenh.guide.style.ResolvedTextStyle;

import net.minecraft.item.ItemStack;

public class VanillaRenderContext implements RenderContext {

    /** One recorded call: its method name and arguments. */
    public record Call(String op, List<Object> args) {}

    private final float zoom;
    private final LytRect scissor;
    private final List<Call> calls = new ArrayList<>();

    public VanillaRenderContext(float zoom, LytRect scissor) {
        this.zoom = zoom;
        this.scissor = scissor;
    }

    public float getZoom() {
        return zoom;
    }

    public List<Call> calls() {
        return calls;
    }

    private void record(String op, Object... args) {
        calls.add(new Call(op, Arrays.asList(args)));
    }

    @Override
    public void fillRect(int x, int y, int width, int height, int color) {
        record("fillRect", x, y, width, height, color);
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2, float thickness, int color) {
        record("drawLine", x1, y1, x2, y2, thickness, color);
    }

    @Override
    public void fillTriangle(float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        record("fillTriangle", x1, y1, x2, y2, x3, y3, color);
    }

    @Override
    public void drawText(String text, int x, int y, ResolvedTextStyle style) {
        record("drawText", text, x, y, style.fontScale(), style.color().argb());
    }

    /** Measured as a 6 px wide font, scaled. */
    @Override
    public int getStringWidth(String text, ResolvedTextStyle style) {
        // Every character counts the same here, unlike Minecraft's font renderer, whose glyph
        // widths vary by character.
        return Math.round(text.length() * 6 * style.fontScale());
    }

    /** A 9 px line, scaled. */
    @Override
    public int getLineHeight(ResolvedTextStyle style) {
        return Math.round(9 * style.fontScale());
    }

    @Override
    public void renderItem(ItemStack stack, int x, int y) {
        record("renderItem", stack, x, y);
    }

    @Override
    public LytRect toScreenRect(LytRect rect) {
        return new LytRect(Math.round(rect.x() * zoom), Math.round(rect.y() * zoom), Math.round(rect.width() * zoom),
            Math.round(rect.height() * zoom));
    }

    @Override
    public LytRect currentScissor() {
        return scissor;
    }
}
