/*
 * Parses a MUI2Gui scene element into a Mui2GuiAnnotation on the scene currently being compiled.
 * It reads the block position, the visible tick window, the scale, the showMain flag, an optional
 * part face and the nested MUI2Click children, and validates them. Any IllegalArgumentException is
 * reported as an error on the element instead of adding the annotation. This covers failed number
 * parsing and an unknown face name.
 */
package reobf.proghatches.client.guide;

import com.hfstudio.guidenh.guide.compiler.PageCompiler;
import com.hfstudio.guidenh.guide.document.LytErrorSink;
import com.hfstudio.guidenh.guide.scene.CameraSettings;
import com.hfstudio.guidenh.guide.scene.LytGuidebookScene;
import com.hfstudio.guidenh.guide.scene.annotation.compiler.AnnotationTagCompiler;
import com.hfstudio.guidenh.guide.scene.element.SceneElementTagCompiler;
import com.hfstudio.guidenh.guide.scene.level.GuidebookLevel;
import com.hfstudio.guidenh.libs.mdast.mdx.model.MdxJsxElementFields;
import com.hfstudio.guidenh.libs.mdast.model.MdAstParent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraftforge.common.util.ForgeDirection;

import xyz.wagyourtail.jvmdg.j10.stub.java_base.J_U_List;
import xyz.wagyourtail.jvmdg.j9.stub.java_base.J_U_Set;

/** Parses {@code <MUI2Gui>} into a scene annotation. */
public final class Mui2GuiCompiler implements SceneElementTagCompiler {

    @Override
    public Set<String> getTagNames() {
        return J_U_Set.of("MUI2Gui");
    }

    @Override
    public void compile(GuidebookLevel level, CameraSettings camera, PageCompiler compiler, LytErrorSink errors,
                        MdxJsxElementFields el) {
        try {
            // The current scene is null when the tag is used outside a GameScene.
            LytGuidebookScene scene = AnnotationTagCompiler.CURRENT_SCENE.get();
            if (scene == null) throw new IllegalArgumentException("MUI2Gui belongs inside GameScene");
            int x = integer(el, "x", "0");
            int y = integer(el, "y", "0");
            int z = integer(el, "z", "0");
            int from = integer(el, "from", "0");
            // With no to attribute the window never closes, because to defaults to
            // Integer.MAX_VALUE.
            int to = integer(el, "to", String.valueOf(Integer.MAX_VALUE));
            float scale = Float.parseFloat(el.getAttributeString("scale", "2"));
            // The text is checked strictly, because Boolean.parseBoolean would silently read any
            // other text as false.
            var showMainText = el.getAttributeString("showMain", "true");
            if (!showMainText.equals("true") && !showMainText.equals("false")) {
                throw new IllegalArgumentException("showMain must be true or false");
            }
            boolean showMain = Boolean.parseBoolean(showMainText);
            // Float.isFinite rejects NaN and infinity; NaN would otherwise pass both comparisons,
            // since every NaN comparison is false.
            if (from < 0 || to <= from || !Float.isFinite(scale) || scale <= 0 || scale > 8) {
                throw new IllegalArgumentException("Require 0 <= from < to and 0 < scale <= 8");
            }
            var clicks = new ArrayList<Mui2GuiPreview.Click>();
            for (var child : el.children()) collectClicks(child, clicks);
            if (clicks.size() > 32) throw new IllegalArgumentException("MUI2Gui supports up to 32 scripted clicks");
            // previous starts at from - 1, so the first click may fall exactly on from and later
            // clicks must be strictly increasing. For example, with from = 10, clicks at 10 and 20
            // pass, but 20 then 20 fails.
            int previous = from - 1;
            for (var click : clicks) {
                // at defaults to -1, and from is at least 0, so a click without at is always
                // rejected.
                if (click.at() <= previous || click.at() < from || click.at() >= to) {
                    throw new IllegalArgumentException("MUI2Click times must increase within [from, to)");
                }
                if (click.target().isEmpty()) throw new IllegalArgumentException("MUI2Click requires a target");
                previous = click.at();
            }
            var side = ForgeDirection.UNKNOWN;
            if (el.hasAttribute("part")) {
                // valueOf throws IllegalArgumentException for an unknown name, and UNKNOWN is
                // rejected separately because it is not a face.
                side = ForgeDirection.valueOf(el.getAttributeString("part", "").toUpperCase(Locale.ROOT));
                if (side == ForgeDirection.UNKNOWN) throw new IllegalArgumentException("MUI2Gui part requires a block face");
            }
            scene.addAnnotation(new Mui2GuiAnnotation(
                    scene, x, y, z, from, to, scale, showMain, J_U_List.copyOf(clicks), side));
        } catch (IllegalArgumentException e) {
            errors.appendError(compiler, e.getMessage(), el);
        }
    }

    /**
     * Every element child must be MUI2Click. A click counts as located only when x, y and z are
     * all present, and value stays null when absent, unlike an empty string.
     */
    private static void collectClicks(Object node, List<Mui2GuiPreview.Click> clicks) {
        if (node instanceof MdxJsxElementFields el) {
            if (!"MUI2Click".equals(el.name())) {
                throw new IllegalArgumentException("Expected MUI2Click inside MUI2Gui");
            }
            boolean located = el.hasAttribute("x") && el.hasAttribute("y") && el.hasAttribute("z");
            clicks.add(new Mui2GuiPreview.Click(
                    integer(el, "at", "-1"), el.getAttributeString("target", ""),
                    integer(el, "x", "0"), integer(el, "y", "0"), integer(el, "z", "0"), located,
                    el.hasAttribute("value") ? el.getAttributeString("value", "") : null));
        } else if (node instanceof MdAstParent<?> parent) {
            for (var child : parent.children()) collectClicks(child, clicks);
        }
    }

    private static int integer(MdxJsxElementFields el, String key, String fallback) {
        return Integer.parseInt(el.getAttributeString(key, fallback));
    }
}
