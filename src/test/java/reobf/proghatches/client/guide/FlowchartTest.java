/*
 * Compiles guide pages that hold a Flowchart tag and checks the result. It covers the block's
 * layout size, the draw calls for nodes, an edge and a label, and the messages for bad nodes and
 * for too many nodes or edges. register adds the guide tags once, before any test runs.
 */
package reobf.proghatches.client.guide;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.hfstudio.guidenh.guide.compiler.PageCompiler;
import com.hfstudio.guidenh.guide.document.LytDocument;
import com.hfstudio.guidenh.guide.document.LytRect;
import com.hfstudio.guidenh.guide.layout.LayoutContext;
import com.hfstudio.guidenh.guide.render.VanillaRenderContext;

import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FlowchartTest {

    @BeforeAll
    static void register() {
        GuideNhIntegration.register();
    }

    /**
     * Wraps body in a Flowchart element on a test page and compiles it. The returned document
     * carries both the blocks and the errors.
     */
    static LytDocument compile(String body) {
        return new PageCompiler(PageCompiler.parse("test", "en_us", new ResourceLocation("proghatches", "flow"),
            "<Flowchart>\n" + body + "</Flowchart>\n")).compile();
    }

    @Test
    void twoNodesAndAnEdgeAreLaidOutAndDrawn() {
        LytDocument doc = compile("""
            <FlowNode id="a" x="60" y="60" label="Start" />
            <FlowNode id="b" x="260" y="60" shape="rect" label="End" />
            <FlowEdge from="a" to="b" />
            """);
        assertEquals(List.of(), doc.getErrors());
        CompactFlowchart chart = (CompactFlowchart) doc.getBlocks().get(0);

        // 340x310 is capped at 60 % of the 240 high screen, and the width keeps the ratio.
        LytRect r = chart.layout(new LayoutContext(1), 0, 0, 400);
        assertEquals(new LytRect(0, 0, Math.round(340 * 144 / 310f), 144), r);

        VanillaRenderContext ctx = new VanillaRenderContext(1, null);
        chart.render(ctx);
        // The 300 high canvas fits the 146x132 inner viewport at 146/340, centred 2 px down.
        float s = 146 / 340f;
        int left = 6, top = 8;
        var arrow = ctx.calls().stream().filter(c -> c.op().equals("fillTriangle")).findFirst().orElseThrow();
        // Node b sits at x 260 and a box is 72 wide, so the arrow tip lies at b's left side, 260 −
        // 36 = 224, at the nodes' shared y of 60.
        assertEquals(left + 224 * s, (float) arrow.args().get(0), 1e-3);
        assertEquals(top + 60 * s, (float) arrow.args().get(1), 1e-3);
        var shaft = ctx.calls().stream().filter(c -> c.op().equals("drawLine")).findFirst().orElseThrow();
        // The shaft starts at node a's right side, 60 + 36 = 96.
        assertEquals(left + 96 * s, (float) shaft.args().get(0), 1e-3);
        int box = Math.round(72 * s);
        // Node b's box is filled from its scaled top-left corner, 224 and 60 − 36 = 24.
        assertTrue(ctx.calls().contains(new VanillaRenderContext.Call("fillRect",
            List.of(left + Math.round(224 * s), top + Math.round(24 * s), box, box, 0xff777f87))));
        var label = ctx.calls().stream().filter(c -> c.op().equals("drawText") && c.args().get(0).equals("Start"))
            .findFirst().orElseThrow();
        // The label is 5 characters × 6 pixels × the text scale passed in the call. It is centred
        // in node a's box, whose left edge is at 60 − 36 = 24.
        int width = Math.round(5 * 6 * (float) label.args().get(3));
        assertEquals(left + Math.round(24 * s) + (box - width) / 2, label.args().get(1));
    }

    @Test
    void errorsAreReported() {
        String node = "<FlowNode id=\"a\" x=\"40\" y=\"40\" />\n";
        String nodes = "", edges = "";
        for (int i = 0; i < 65; i++) nodes += "<FlowNode id=\"n" + i + "\" x=\"40\" y=\"40\" />\n";
        for (int i = 0; i < 129; i++) edges += "<FlowEdge from=\"a\" to=\"a\" />\n";
        // One message covers both limits, and 65 nodes or 129 edges are each one over.
        String limits = "<Flowchart>: Flowchart supports 1–64 nodes and up to 128 edges";
        assertEquals(List.of("<Flowchart>: FlowNode needs a unique id"),
            compile("<FlowNode x=\"40\" y=\"40\" />\n").getErrors());
        assertEquals(List.of("<Flowchart>: FlowNode needs a unique id"), compile(node + node).getErrors());
        // x 35 is refused where 40 is accepted.
        assertEquals(List.of("<Flowchart>: FlowNode outside canvas: b"),
            compile(node + "<FlowNode id=\"b\" x=\"35\" y=\"40\" />\n").getErrors());
        assertEquals(List.of("<Flowchart>: color requires #RRGGBB"),
            compile("<FlowNode id=\"a\" x=\"40\" y=\"40\" color=\"#77f87\" />\n").getErrors());
        assertEquals(List.of(limits), compile(nodes).getErrors());
        assertEquals(List.of(limits), compile(node + edges).getErrors());
        // A compile with errors yields no Flowchart block.
        assertTrue(compile(node + node).getBlocks().isEmpty());
    }
}
