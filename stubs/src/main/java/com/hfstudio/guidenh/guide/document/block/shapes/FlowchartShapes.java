// Stand-in for GuideNH: draws node shapes and finds where an edge leaves a node's outline.
package com.hfstudio.guidenh.guide.document.block.shapes;

import com.hfstudio.guidenh.guide.document.LytRect;
import com.hfstudio.guidenh.guide.internal.mermaid.MermaidNodeShape;
import com.hfstudio.guidenh.guide.internal.mermaid.flowchart.FlowchartLayoutResult;
import com.hfstudio.guidenh.guide.render.RenderContext;

public final class FlowchartShapes {

    private static final int SEGMENTS = 16;

    private FlowchartShapes() {}

    /** A square is a filled rect with a 1 px border; a circle is a triangle fan with a line outline. */
    public static void render(RenderContext context, LytRect rect, MermaidNodeShape shape, int fill, int border) {
        if (shape == MermaidNodeShape.SQUARE) {
            context.fillRect(rect, fill);
            context.drawBorder(rect, border, 1);
            return;
        }
        float cx = rect.x() + rect.width() / 2f;
        float cy = rect.y() + rect.height() / 2f;
        float r = Math.min(rect.width(), rect.height()) / 2f;
        for (int i = 0; i < SEGMENTS; i++) {
            double a = 2 * Math.PI * i / SEGMENTS;
            double b = 2 * Math.PI * (i + 1) / SEGMENTS;
            float x1 = cx + (float) Math.cos(a) * r, y1 = cy + (float) Math.sin(a) * r;
            float x2 = cx + (float) Math.cos(b) * r, y2 = cy + (float) Math.sin(b) * r;
            context.fillTriangle(cx, cy, x1, y1, x2, y2, fill);
            context.drawLine(x1, y1, x2, y2, 1, border);
        }
    }

    /** The point of the outline on the way from the rect's centre to (towardX, towardY). */
    public static FlowchartLayoutResult.Point edgeIntersect(LytRect rect, MermaidNodeShape shape, int towardX,
        int towardY) {
        float cx = rect.x() + rect.width() / 2f;
        float cy = rect.y() + rect.height() / 2f;
        float dx = towardX - cx;
        float dy = towardY - cy;
        if (dx == 0 && dy == 0) return new FlowchartLayoutResult.Point(cx, cy);
        float t;
        if (shape == MermaidNodeShape.CIRCLE) {
            t = Math.min(rect.width(), rect.height()) / 2f / (float) Math.hypot(dx, dy);
        } else {
            float tx = dx == 0 ? Float.MAX_VALUE : rect.width() / 2f / Math.abs(dx);
            float ty = dy == 0 ? Float.MAX_VALUE : rect.height() / 2f / Math.abs(dy);
            t = Math.min(tx, ty);
        }
        return new FlowchartLayoutResult.Point(cx + dx * t, cy + dy * t);
    }
}
