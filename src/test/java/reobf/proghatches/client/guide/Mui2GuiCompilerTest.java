/*
 * Checks the MUI2Gui scene tag's rule for MUI2Click times. Each time must lie in [from, to) and be
 * greater than the one before it, and a refused tag adds no annotation to its scene. compile wraps
 * the clicks in a MUI2Gui element spanning 10 to 40, runs the scene element compiler on it, and
 * returns the errors.
 */
package reobf.proghatches.client.guide;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.hfstudio.guidenh.guide.compiler.GuideMarkdownOptions;
import com.hfstudio.guidenh.guide.document.LytDocument;
import com.hfstudio.guidenh.guide.scene.LytGuidebookScene;
import com.hfstudio.guidenh.guide.scene.annotation.compiler.AnnotationTagCompiler;
import com.hfstudio.guidenh.guide.scene.element.SceneElementTagCompiler;
import com.hfstudio.guidenh.integration.api.GuideNhIntegrationRegistry;
import com.hfstudio.guidenh.libs.mdast.MdAst;
import com.hfstudio.guidenh.libs.mdast.mdx.model.MdxJsxElementFields;

import org.junit.jupiter.api.Test;

class Mui2GuiCompilerTest {

    /** Compiles the tag inside a scene; returns the errors. */
    static List<String> compile(LytGuidebookScene scene, String clicks) {
        // Registered again on every call, because the lookup below needs the MUI2Gui compiler in
        // the global registry.
        GuideNhIntegration.register();
        SceneElementTagCompiler compiler = GuideNhIntegrationRegistry.global().sceneElementTagCompilers().stream()
            .filter(c -> c.getTagNames().contains("MUI2Gui")).findFirst().orElseThrow();
        var el = (MdxJsxElementFields) MdAst.fromMarkdown("<MUI2Gui x=\"1\" from=\"10\" to=\"40\">\n" + clicks
            + "</MUI2Gui>\n", GuideMarkdownOptions.runtime()).children().get(0);
        LytDocument errors = new LytDocument();
        // The compiler reads its scene from this thread-local. Removing it in finally means that
        // even a throwing compile leaves no scene set for later code on the thread.
        AnnotationTagCompiler.CURRENT_SCENE.set(scene);
        try {
            compiler.compile(scene.getLevel(), null, null, errors, el);
        } finally {
            AnnotationTagCompiler.CURRENT_SCENE.remove();
        }
        return errors.getErrors();
    }

    static String click(int at) {
        return "<MUI2Click at=\"" + at + "\" target=\"open_patterns\" />\n";
    }

    @Test
    void clicksMustIncreaseWithinFromTo() {
        LytGuidebookScene scene = new LytGuidebookScene(null);
        String refused = "<MUI2Gui>: MUI2Click times must increase within [from, to)";
        // 10 equals from and 39 is one below to, so both are allowed, and the accepted tag adds
        // one annotation.
        assertEquals(List.of(), compile(scene, click(10) + click(39)));
        assertEquals(1, scene.getAnnotations().size());
        assertEquals(List.of(refused), compile(scene, click(20) + click(12)));
        assertEquals(List.of(refused), compile(scene, click(12) + click(12)));
        assertEquals(List.of(refused), compile(scene, click(9)));
        assertEquals(List.of(refused), compile(scene, click(40)));
        // The shared scene still has its single annotation after four refused tags.
        assertEquals(1, scene.getAnnotations().size());
    }
}
