// Stand-in for GuideNH: maps the tag names of a parsed page to the names of the components that render them.
package com.hfstudio.guidenh.guide.internal.markdown;

import java.util.Map;

import com.hfstudio.guidenh.libs.mdast.mdx.model.MdxJsxFlowElement;
import com.hfstudio.guidenh.libs.mdast.model.MdAstNode;
import com.hfstudio.guidenh.libs.mdast.model.MdAstParent;
import com.hfstudio.guidenh.libs.mdast.model.MdAstRoot;

public final class MdAstToMdxConverter {

    private MdAstToMdxConverter() {}

    /** Renames, through the whole tree, every element whose name is a key of componentNames. */
    public static MdAstRoot convert(MdAstRoot root, Map<?, ?> componentNames) {
        rename(root, componentNames);
        return root;
    }

    private static void rename(MdAstParent<?> parent, Map<?, ?> componentNames) {
        for (MdAstNode node : parent.children()) {
            if (node instanceof MdxJsxFlowElement el && componentNames.containsKey(el.name())) {
                el.setName(String.valueOf(componentNames.get(el.name())));
            }
            if (node instanceof MdAstParent<?> p) rename(p, componentNames);
        }
    }
}
