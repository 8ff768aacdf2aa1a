// Stand-in for GuideNH: a pannable, zoomable diagram panel; subclasses give the content and draw it.
package com.hfstudio.guidenh.guide.document.block;

import java.util.LinkedHashMap;
import java.util.Map;

import com.hfstudio.guidenh.guide.document.LytRect;
import com.hfstudio.guidenh.guide.render.RenderContext;
import com.hfstudio.guidenh.guide.ui.GuideUiHost;

public abstract class LytMermaidCanvas<T extends LytMermaidCanvas<T>> extends LytBlock {

    /** A hit on a node's content block; x and y are the point inside the block. */
    public record NodeHit(LytBlock block, Object target, int x, int y) {}

    protected int preferredWidth;
    protected int preferredHeight;
    protected final Map<String, LytBlock> nodeContentBlocks = new LinkedHashMap<>();
    private int offsetX;
    private int offsetY;
    private float zoom = 1;

    protected abstract int canvasPadding();

    protected abstract int contentWidth();

    protected abstract int contentHeight();

    protected abstract int contentOriginX();

    protected abstract int contentOriginY();

    protected abstract boolean diagramReady();

    protected abstract void renderPanel(RenderContext context);

    protected abstract void renderDiagram(RenderContext context, int left, int top, float scale);

    protected abstract NodeHit pickNodeHit(int mouseX, int mouseY);

    protected void setPreferredSize(int width, int height) {
        preferredWidth = width;
        preferredHeight = height;
    }

    protected void initNodeContentBlocks(Map<String, LytBlock> blocks) {
        nodeContentBlocks.clear();
        nodeContentBlocks.putAll(blocks);
    }

    /** Sets the content offset inside the inner viewport and the zoom. */
    protected void snapTo(int offsetX, int offsetY, float zoom) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.zoom = zoom;
    }

    /** Keeps content larger than the viewport covering it, and smaller content inside it. */
    protected void clampOffsets() {
        LytRect viewport = getInnerViewport();
        int spareX = viewport.width() - Math.round(contentWidth() * zoom);
        int spareY = viewport.height() - Math.round(contentHeight() * zoom);
        offsetX = Math.max(Math.min(0, spareX), Math.min(Math.max(0, spareX), offsetX));
        offsetY = Math.max(Math.min(0, spareY), Math.min(Math.max(0, spareY), offsetY));
    }

    protected LytRect getInnerViewport() {
        int pad = canvasPadding();
        return new LytRect(bounds.x() + pad, bounds.y() + pad, Math.max(0, bounds.width() - 2 * pad),
            Math.max(0, bounds.height() - 2 * pad));
    }

    protected int getRawOffsetX() {
        return offsetX;
    }

    protected int getRawOffsetY() {
        return offsetY;
    }

    protected float getRawZoom() {
        return zoom;
    }

    /** The view is not animated, so the visual values are the raw ones. */
    protected int getVisualOffsetX() {
        return offsetX;
    }

    protected int getVisualOffsetY() {
        return offsetY;
    }

    protected float getActiveZoom() {
        return zoom;
    }

    protected int scaled(int origin, int value, float scale) {
        return origin + Math.round(value * scale);
    }

    /** A left click on a node's content block is taken. */
    public boolean mouseClicked(GuideUiHost host, int x, int y, int button, boolean doubleClick) {
        return button == 0 && pickNodeHit(x, y) != null;
    }

    public void render(RenderContext context) {
        renderPanel(context);
        if (!diagramReady()) return;
        LytRect viewport = getInnerViewport();
        float scale = getActiveZoom();
        renderDiagram(context, viewport.x() + getVisualOffsetX() - Math.round(contentOriginX() * scale),
            viewport.y() + getVisualOffsetY() - Math.round(contentOriginY() * scale), scale);
    }
}
