/*
 * Turns a Flowchart block tag into one CompactFlowchart layout block, or into an inline error if
 * any part of it is invalid. compile flattens the reparsed children with collect and reads each
 * FlowNode into a map keyed by id, in declaration order, and each FlowEdge into a list. It then
 * checks the counts, the edge endpoints, the chart dimensions and that each node fits on the
 * canvas. Every check throws IllegalArgumentException, and so does a bad number, because
 * NumberFormatException is a subclass. The single catch at the end turns any of these into one
 * error on the parent.
 */
package reobf.proghatches.client.guide;

import com.hfstudio.guidenh.guide.compiler.PageCompiler;
import com.hfstudio.guidenh.guide.compiler.tags.BlockTagCompiler;
import com.hfstudio.guidenh.guide.document.block.LytBlockContainer;
import com.hfstudio.guidenh.guide.internal.item.GuideDisplayItemStacks;
import com.hfstudio.guidenh.libs.mdast.mdx.model.MdxJsxElementFields;
import com.hfstudio.guidenh.libs.mdast.model.MdAstParent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.item.ItemStack;

import xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_Set;

/** Lowers a compact flowchart tag into the guide layout tree. */
public final class FlowchartCompiler extends BlockTagCompiler {

    @Override
    public Set<String> getTagNames() {
        return J_U_Set.of("Flowchart");
    }

    @Override
    protected void compile(PageCompiler compiler, LytBlockContainer parent, MdxJsxElementFields el) {
        try {
            LinkedHashMap<String, CompactFlowchart.Node> nodes = new LinkedHashMap<>();
            ArrayList<CompactFlowchart.Edge> edges = new ArrayList<>();
            List<MdxJsxElementFields> children = new ArrayList<>();
            // collect descends through non-element parents, so FlowNode and FlowEdge tags wrapped
            // in paragraphs still reach the loop below.
            for (var child : compiler.reparseBlockTagChildren(el)) {
                collect(child, children);
            }
            for (var child : children) {
                if ("FlowNode".equals(child.name())) {
                    String id = child.getAttributeString("id", "");
                    // An id that is missing or empty, or one that repeats an earlier node's id, is
                    // rejected, because edges find their nodes by id.
                    if (id.isEmpty() || nodes.containsKey(id)) {
                        throw new IllegalArgumentException("FlowNode needs a unique id");
                    }
                    var item = child.getAttributeString("item", "");
                    // An empty item means the node has no icon and the stack stays null; a
                    // non-empty item that does not resolve is an error rather than a silent blank.
                    ItemStack stack = item.isEmpty() ? null : GuideDisplayItemStacks.resolveItemStack(item, "minecraft");
                    if (!item.isEmpty() && stack == null) {
                        throw new IllegalArgumentException(unknownItemMessage(item));
                    }
                    var shape = child.getAttributeString("shape", "circle");
                    if (!shape.equals("circle") && !shape.equals("rect")) {
                        throw new IllegalArgumentException("FlowNode shape: circle or rect");
                    }
                    // Position defaults to 0,0, but the canvas check below then rejects it: with
                    // the default size 72, x - 36 = -36 < 0, so x and y are effectively required.
                    nodes.put(id, new CompactFlowchart.Node(
                            id,
                            number(child, "x", 0),
                            number(child, "y", 0),
                            number(child, "size", 72),
                            shape.equals("circle"),
                            color(child, "color", "#777f87"),
                            color(child, "textColor", "#ffffff"),
                            child.getAttributeString("label", id),
                            stack));
                } else if ("FlowEdge".equals(child.name())) {
                    // Edge endpoints are not checked here, so an edge may appear before the nodes
                    // it names; the check runs after all children are read.
                    edges.add(new CompactFlowchart.Edge(
                            child.getAttributeString("from", ""),
                            child.getAttributeString("to", ""),
                            child.getAttributeString("label", ""),
                            color(child, "color", "#7f8994"),
                            Boolean.parseBoolean(child.getAttributeString("dashed", "false")),
                            number(child, "labelX", 0),
                            number(child, "labelY", -6)));
                } else {
                    throw new IllegalArgumentException("Expected FlowNode or FlowEdge inside Flowchart");
                }
            }
            // An empty chart is an error, and so are more than 64 nodes or 128 edges.
            if (nodes.isEmpty() || nodes.size() > 64 || edges.size() > 128) {
                throw new IllegalArgumentException("Flowchart supports 1–64 nodes and up to 128 edges");
            }
            for (var edge : edges) {
                if (!nodes.containsKey(edge.from()) || !nodes.containsKey(edge.to())) {
                    throw new IllegalArgumentException("FlowEdge names an unknown node");
                }
            }
            // Width and height default to 340 and 310; the canvas, which node coordinates refer
            // to, defaults to 340 by 300.
            int w = number(el, "width", 340);
            int h = number(el, "height", 310);
            int cw = number(el, "canvasWidth", 340);
            int ch = number(el, "canvasHeight", 300);
            if (w < 32 || h < 32 || cw < 32 || ch < 32 || Math.max(Math.max(w, h), Math.max(cw, ch)) > 4096) {
                throw new IllegalArgumentException("Flowchart dimensions must be between 32 and 4096");
            }
            for (var node : nodes.values()) {
                // A node must be at least 16 wide and lie wholly inside the canvas, measured from
                // its centre with half its size, rounded down. For example, size 72 on a 340
                // canvas allows x from 36 to 304.
                if (node.size() < 16
                        || node.x() - node.size() / 2 < 0
                        || node.y() - node.size() / 2 < 0
                        || node.x() + node.size() / 2 > cw
                        || node.y() + node.size() / 2 > ch) {
                    throw new IllegalArgumentException(outsideCanvasMessage(node.id()));
                }
            }
            parent.append(new CompactFlowchart(nodes, edges, w, h, cw, ch));
        } catch (IllegalArgumentException e) {
            parent.appendError(compiler, e.getMessage(), el);
        }
    }

    /**
     * Elements are kept whole and not searched inside. Other parents are walked recursively, and
     * anything else, such as text, is dropped.
     */
    private static void collect(Object node, List<MdxJsxElementFields> children) {
        if (node instanceof MdxJsxElementFields el) {
            children.add(el);
        } else if (node instanceof MdAstParent<?> parent) {
            for (var child : parent.children()) {
                collect(child, children);
            }
        }
    }

    /**
     * Numeric attributes are parsed with Integer.parseInt, so text such as "12.5" throws
     * NumberFormatException, which compile reports as an error.
     */
    private static int number(MdxJsxElementFields el, String key, int fallback) {
        return Integer.parseInt(el.getAttributeString(key, String.valueOf(fallback)));
    }

    /**
     * Accepts only #RRGGBB and returns an opaque ARGB int; for example "#777f87" becomes
     * 0xff777f87.
     */
    private static int color(MdxJsxElementFields el, String key, String fallback) {
        var value = el.getAttributeString(key, fallback);
        if (!value.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException(requiresHexMessage(key));
        }
        return 0xff000000 | Integer.parseInt(value.substring(1), 16);
    }

    private static String unknownItemMessage(String item) {
        return "Unknown FlowNode item: " + item;
    }

    private static String outsideCanvasMessage(String id) {
        return "FlowNode outside canvas: " + id;
    }

    private static String requiresHexMessage(String key) {
        return key + " requires #RRGGBB";
    }
}
