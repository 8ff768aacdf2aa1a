/*
 * Draws a compact, zoomable flowchart inside a canvas base class, using nodes and edges given in
 * diagram units. computeLayout picks the on-screen size from the preferred size, caps the height
 * at 60% of the scaled screen height, and snaps a zoom that fits the diagram when it first lays
 * out or when its size changes. diagramReady reports false until that first layout. renderDiagram
 * maps every point with the same left/top offset and scale: arrows first, then node shapes, icons
 * and labels. scroll, double-click and resetView all change that zoom and offset through snapTo,
 * and pickNodeHit runs the transform backwards so that only nodes with an item block can be hit.
 */
package reobf.proghatches.client.guide;

import com.hfstudio.guidenh.guide.color.ConstantColor;
import com.hfstudio.guidenh.guide.document.LytRect;
import com.hfstudio.guidenh.guide.document.block.LytBlock;
import com.hfstudio.guidenh.guide.document.block.LytItemImage;
import com.hfstudio.guidenh.guide.document.block.LytMermaidCanvas;
import com.hfstudio.guidenh.guide.document.block.shapes.FlowchartShapes;
import com.hfstudio.guidenh.guide.internal.mermaid.MermaidNodeShape;
import com.hfstudio.guidenh.guide.internal.mermaid.flowchart.FlowchartLayoutResult;
import com.hfstudio.guidenh.guide.layout.LayoutContext;
import com.hfstudio.guidenh.guide.render.RenderContext;
import com.hfstudio.guidenh.guide.style.ResolvedTextStyle;
import com.hfstudio.guidenh.guide.style.TextAlignment;
import com.hfstudio.guidenh.guide.style.WhiteSpaceMode;
import com.hfstudio.guidenh.guide.ui.GuideUiHost;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.item.ItemStack;

import org.lwjgl.opengl.GL11;

/**
 * 紧凑 mermaid 流程图：
 * <ul>
 *   <li>浅色面板 + 边框，按自身宽高比铺满可用宽度（高度有视口上限）。</li>
 *   <li>按节点坐标绘制方（圆）形块 + 物品图标 + 箭头 + 居中标签。</li>
 *   <li>每个有物品的节点一个 {@link LytItemImage} 子 block，用于命中检测。</li>
 *   <li>鼠标滚轮缩放（锚点跟随指针）、双击回位。</li>
 * </ul>
 */
public final class CompactFlowchart extends LytMermaidCanvas<CompactFlowchart> {

    /**
     * Used for both the panel fill and the box behind each edge label, so a label hides the arrow
     * line under it.
     */
    private static final int BACKGROUND = 0xFFEDF0F4;

    /**
     * Draw order follows this map's iteration order, and that order also decides which node
     * pickNodeHit reports first.
     */
    private final Map<String, Node> nodes;
    private final List<Edge> edges;
    /**
     * Size of the content in diagram units; the fit zoom divides the usable pixel area by these
     * values.
     */
    private final int canvasWidth;
    private final int canvasHeight;
    /**
     * Stays false until the first computeLayout, which makes that first call snap to the fit view.
     */
    private boolean laidOut;

    public record Node(String id, int x, int y, int size, boolean circle, int color, int textColor, String label,
        ItemStack item) {

        /**
         * x and y are the node centre, so the rect is a square of side size around it; for example
         * x=40 and size=20 gives left 30, and an odd size 21 gives left 30 because size/2 rounds
         * down.
         */
        LytRect rect() {
            return new LytRect(x - size / 2, y - size / 2, size, size);
        }

        MermaidNodeShape shape() {
            return circle ? MermaidNodeShape.CIRCLE : MermaidNodeShape.SQUARE;
        }
    }

    /**
     * labelX and labelY are offsets in diagram units from the edge midpoint, and they are
     * multiplied by the current scale when drawn.
     */
    public record Edge(String from, String to, String label, int color, boolean dashed, int labelX, int labelY) {}

    CompactFlowchart(Map<String, Node> nodes, List<Edge> edges, int diagramWidth, int diagramHeight, int canvasWidth,
        int canvasHeight) {
        // Copied into a LinkedHashMap, which keeps the caller's iteration order while later
        // changes to the caller's map have no effect here.
        this.nodes = new LinkedHashMap<>(nodes);
        // List.copyOf gives an unmodifiable list and rejects null edges.
        this.edges = List.copyOf(edges);
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        setPreferredSize(diagramWidth, diagramHeight);
        // 每个有物品的节点一个独立的 LytItemImage 子 block
        Map<String, LytBlock> blocks = new LinkedHashMap<>();
        for (Node n : nodes.values()) {
            // Nodes without an item get no child block, so they draw no icon and pickNodeHit never
            // matches them.
            if (n.item() != null) {
                blocks.put(n.id(), new LytItemImage(n.item()));
            }
        }
        initNodeContentBlocks(blocks);
    }

    // scaffold 抽象成员
    protected void onLayoutMoved(int x, int y) {}
    /**
     * This is subtracted twice, once per side, from both width and height before the fit zoom is
     * worked out.
     */
    protected int canvasPadding() { return 6; }
    protected int contentWidth() { return canvasWidth; }
    protected int contentHeight() { return canvasHeight; }
    protected int contentOriginX() { return 0; }
    protected int contentOriginY() { return 0; }
    protected boolean diagramReady() { return laidOut; }

    protected LytRect computeLayout(LayoutContext context, int x, int y, int availableWidth) {
        // Preferred width times visual scale, limited to the range from 1 to availableWidth; for
        // example 200 at scale 1 with 150 available gives 150.
        int width = Math.max(1, Math.min(availableWidth, Math.round(preferredWidth * context.getVisualScale())));
        // 高度按自身宽高比定高，上限为 60% 屏幕高（超出时等比缩小）
        int height = Math.max(24, Math.round(preferredHeight * width / (float) preferredWidth));
        Minecraft mc = Minecraft.func_71410_x();
        int screenH = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d)
            .func_78328_b();
        // For a scaled screen height of 240 the cap is 144; the cap is never below 80.
        int maxH = Math.max(80, Math.round(screenH * 0.60f));
        if (height > maxH) {
            // Width shrinks by the same ratio as the height; for example 150x200 capped to height
            // 144 becomes 108 wide.
            width = Math.max(1, Math.round(width * maxH / (float) height));
            height = maxH;
        }
        // 子 block 测量（标签 item image）
        for (LytBlock child : nodeContentBlocks.values()) {
            // The item children are only measured here, at the origin with width 16; the icons are
            // actually drawn by renderItem in renderDiagram.
            child.layout(context, 0, 0, 16);
        }
        // 整图适配基础 scale；首次布局或尺寸变化时才 snapTo
        int canvasPad = canvasPadding();
        // The fit zoom is the smaller of the two padded-area-to-content ratios; for example width
        // 150 gives 138 usable pixels, and with canvasWidth 276 that is 0.5.
        float sx = Math.max(1, width - 2 * canvasPad) / (float) canvasWidth;
        float sy = Math.max(1, height - 2 * canvasPad) / (float) canvasHeight;
        float baseScale = Math.min(sx, sy);
        // Re-snaps only on the first layout or when the size differs from the current bounds, so a
        // relayout at the same size keeps the user's zoom and pan.
        if (!laidOut || bounds.width() != width || bounds.height() != height) {
            // Half the space left over on each axis centres the scaled content.
            int ox = Math.round((width - 2 * canvasPad - canvasWidth * baseScale) / 2f);
            int oy = Math.round((height - 2 * canvasPad - canvasHeight * baseScale) / 2f);
            snapTo(ox, oy, baseScale);
        }
        laidOut = true;
        return new LytRect(x, y, width, height);
    }

    /**
     * Works out the same fit-and-centre view as the initial layout, but from the inner viewport
     * instead of the padded bounds.
     */
    public void resetView() {
        LytRect viewport = getInnerViewport();
        float sx = viewport.width() / (float) canvasWidth;
        float sy = viewport.height() / (float) canvasHeight;
        float baseScale = Math.min(sx, sy);
        snapTo(
            Math.round((viewport.width() - canvasWidth * baseScale) / 2f),
            Math.round((viewport.height() - canvasHeight * baseScale) / 2f),
            baseScale);
    }

    /** 滚轮缩放：锚点跟随指针。 */
    public boolean scroll(int mouseX, int mouseY, int wheel) {
        LytRect viewport = getInnerViewport();
        // Returning false for a zero wheel value or a pointer outside the viewport leaves the
        // event free for other handlers.
        if (wheel == 0 || !viewport.contains(mouseX, mouseY)) {
            return false;
        }
        float oldScale = getRawZoom();
        float baseScale = Math.min(viewport.width() / (float) canvasWidth, viewport.height() / (float) canvasHeight);
        // Only the sign of wheel matters; each event changes the zoom by a factor of 1.1 either
        // way.
        float factor = wheel > 0 ? 1.1f : 1f / 1.1f;
        // The zoom is kept at or below 3, and at or above the smaller of 0.1 and a quarter of the
        // fit zoom; for example a fit zoom of 0.2 allows zooming out to 0.05.
        float newScale = Math.max(Math.min(0.1f, baseScale / 4f), Math.min(3f, oldScale * factor));
        // The anchor is the diagram point under the pointer at the old zoom, and the new offset
        // puts that point back under the pointer; for example pointer 100, offset 20 and zoom 1
        // give anchor 80, so at zoom 1.1 the offset becomes 12.
        float anchorX = (mouseX - viewport.x() - getRawOffsetX()) / oldScale;
        float anchorY = (mouseY - viewport.y() - getRawOffsetY()) / oldScale;
        snapTo(
            Math.round(mouseX - viewport.x() - anchorX * newScale),
            Math.round(mouseY - viewport.y() - anchorY * newScale),
            newScale);
        clampOffsets();
        return true;
    }

    /** 双击回位。 */
    @Override
    public boolean mouseClicked(GuideUiHost host, int x, int y, int button, boolean doubleClick) {
        // A left double-click inside bounds resets the view; every other click goes to the base
        // class.
        if (button == 0 && doubleClick && bounds.contains(x, y)) {
            resetView();
            return true;
        }
        return super.mouseClicked(host, x, y, button, doubleClick);
    }

    protected void renderPanel(RenderContext context) {
        context.fillRect(bounds, BACKGROUND);
        context.drawBorder(bounds, 0xFFB0B6BD, 1);
    }

    protected void renderDiagram(RenderContext context, int left, int top, float scale) {
        // Edges are drawn before nodes so that the node shapes cover the arrow ends.
        for (Edge edge : edges) {
            drawEdge(context, left, top, scale, edge);
        }
        for (Node node : nodes.values()) {
            LytRect rect = node.rect();
            LytRect box = new LytRect(
                scaled(left, rect.x(), scale),
                scaled(top, rect.y(), scale),
                Math.round(rect.width() * scale),
                Math.round(rect.height() * scale));
            // Each shape is drawn twice: once at full size, then again inset by 2 pixels on each
            // side with a lighter final colour argument.
            FlowchartShapes.render(context, box, node.shape(), node.color(), 0xFF30363B);
            LytRect inner = new LytRect(
                box.x() + 2,
                box.y() + 2,
                Math.max(1, box.width() - 4),
                Math.max(1, box.height() - 4));
            FlowchartShapes.render(context, inner, node.shape(), node.color(), 0xFFC4CBD0);
            LytBlock icon = nodeContentBlocks.get(node.id());
            // 标签按 | 拆行，字号按节点宽度收缩
            String[] lines = node.label()
                .split("\\|");
            // The text zoom starts at 0.9 times scale, clamped between 0.65 and 1, and the loop
            // below can push it lower still; for example a 40-wide box at scale 1 with a 60-wide
            // line gives min(0.9, 30/60) = 0.5.
            float textZoom = Math.min(1f, Math.max(0.65f, 0.9f * scale));
            for (String label : lines) {
                int textWidth = context.getStringWidth(label, style(1f, node.textColor()));
                if (textWidth > 0) {
                    textZoom = Math.min(textZoom, (box.width() - 10f * scale) / textWidth);
                }
            }
            int lineHeight = Math.max(1, Math.round(11f * textZoom));
            int textHeight = lines.length * lineHeight;
            // The icon reserves 20 units times scale of height, while the icon itself is only 16
            // units times scale.
            int iconHeight = icon == null ? 0 : Math.round(20f * scale);
            // Centres the text and the icon together as one block, vertically inside the box.
            int contentTop = box.y() + (box.height() - textHeight - iconHeight) / 2;
            if (icon != null) {
                int iconSize = Math.max(1, Math.round(16f * scale));
                float iconX = box.x() + (box.width() - iconSize) / 2f;
                // 图标在平移并缩放后的坐标系中绘制
                GL11.glPushMatrix();
                try {
                    GL11.glTranslatef(iconX, contentTop, 0);
                    GL11.glScalef(scale, scale, 1);
                    context.renderItem(node.item(), 0, 0);
                } finally {
                    GL11.glPopMatrix();
                }
                contentTop += Math.round(20f * scale);
            }
            ResolvedTextStyle textStyle = style(textZoom, node.textColor());
            for (String label : lines) {
                int textWidth = context.getStringWidth(label, textStyle);
                // Each line is centred on its own in the box's width.
                context.drawText(label, box.x() + (box.width() - textWidth) / 2, contentTop, textStyle);
                contentTop += lineHeight;
            }
        }
    }

    private void drawEdge(RenderContext context, int left, int top, float scale, Edge edge) {
        // from and to must both be ids present in nodes, because source and target are used
        // without a null check.
        Node source = nodes.get(edge.from());
        Node target = nodes.get(edge.to());
        // Each endpoint is cut to its node's outline along the line towards the other node's
        // centre.
        FlowchartLayoutResult.Point sourcePoint = FlowchartShapes
            .edgeIntersect(source.rect(), source.shape(), target.x(), target.y());
        FlowchartLayoutResult.Point targetPoint = FlowchartShapes
            .edgeIntersect(target.rect(), target.shape(), source.x(), source.y());
        float x1 = left + sourcePoint.getX() * scale;
        float y1 = top + sourcePoint.getY() * scale;
        float x2 = left + targetPoint.getX() * scale;
        float y2 = top + targetPoint.getY() * scale;
        double length = Math.hypot(x2 - x1, y2 - y1);
        // Edges shorter than one pixel are skipped, which also keeps the division below away from
        // a near-zero length.
        if (length < 1) {
            return;
        }
        float ux = (float) ((x2 - x1) / length);
        float uy = (float) ((y2 - y1) / length);
        float head = Math.max(2f, 5f * scale);
        float thickness = Math.max(1f, 1.5f * scale);
        // The shaft stops one head length short of the tip, so the line does not run through the
        // arrowhead.
        float shaftEnd = Math.max(0f, (float) length - head);
        if (edge.dashed()) {
            float dash = Math.max(2f, 4f * scale);
            // Dashes are dash long with a period of 1.8 times dash; at scale 1 that draws 0 to 4,
            // then 7.2 to 11.2, and so on.
            for (float start = 0; start < shaftEnd; start += dash * 1.8f) {
                float end = Math.min(shaftEnd, start + dash);
                context.drawLine(
                    x1 + ux * start,
                    y1 + uy * start,
                    x1 + ux * end,
                    y1 + uy * end,
                    thickness,
                    edge.color());
            }
        } else {
            context.drawLine(x1, y1, x2 - ux * head, y2 - uy * head, thickness, edge.color());
        }
        // The tip sits on the target point, and the two base corners lie one head length back,
        // offset by half a head length along the perpendicular (-uy, ux) on each side.
        context.fillTriangle(
            x2,
            y2,
            x2 - ux * head - uy * head / 2f,
            y2 - uy * head + ux * head / 2f,
            x2 - ux * head + uy * head / 2f,
            y2 - uy * head - ux * head / 2f,
            edge.color());
        if (!edge.label()
            .isEmpty()) {
            // Below scale 1 the label uses the square root of scale, so it shrinks more slowly
            // than the diagram; for example scale 0.25 gives a label zoom of 0.4.
            float labelZoom = 0.8f * (scale < 1 ? (float) Math.sqrt(scale) : scale);
            ResolvedTextStyle labelStyle = style(labelZoom, 0xFF343A40);
            int labelWidth = context.getStringWidth(edge.label(), labelStyle);
            int labelHeight = context.getLineHeight(labelStyle);
            int labelX = Math.round((x1 + x2) / 2f + edge.labelX() * scale - labelWidth / 2f);
            int labelY = Math.round((y1 + y2) / 2f + edge.labelY() * scale - labelHeight / 2f);
            // A 1-pixel margin of background colour goes under the label to hide the edge line
            // behind it.
            context.fillRect(labelX - 1, labelY - 1, labelWidth + 2, labelHeight + 2, BACKGROUND);
            context.drawText(edge.label(), labelX, labelY, labelStyle);
        }
    }

    /**
     * Builds a left-aligned text style that has only a font scale and a colour set, with every
     * boolean flag false.
     */
    private static ResolvedTextStyle style(float fontScale, int color) {
        return new ResolvedTextStyle(
            fontScale,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            null,
            new ConstantColor(color),
            WhiteSpaceMode.NORMAL,
            TextAlignment.LEFT,
            false,
            null,
            false);
    }

    // 坐标命中：与绘制同一套 transform 反算
    protected LytMermaidCanvas.NodeHit pickNodeHit(int mouseX, int mouseY) {
        LytRect viewport = getInnerViewport();
        float scale = getActiveZoom();
        // A zoom of zero or less returns null, which also prevents the divisions below.
        if (scale <= 0 || !viewport.contains(mouseX, mouseY)) {
            return null;
        }
        // Turns the pointer into diagram units by removing the viewport origin and the offset and
        // then dividing by the zoom.
        float dx = (mouseX - viewport.x() - getVisualOffsetX()) / scale;
        float dy = (mouseY - viewport.y() - getVisualOffsetY()) / scale;
        for (Node node : nodes.values()) {
            LytBlock child = nodeContentBlocks.get(node.id());
            if (child == null || !node.rect()
                .contains((int) dx, (int) dy)) {
                continue;
            }
            // Circle nodes also need the pointer within the radius of the centre, so clicks in the
            // square's corners miss.
            if (node.circle()
                && Math.hypot(dx - node.x(), dy - node.y()) > node.size() / 2f) {
                continue;
            }
            // The first matching node in map order wins.
            return new LytMermaidCanvas.NodeHit(child, null, 8, 8);
        }
        return null;
    }
}
