// Stand-in for GuideNH: compiles a block-level tag into blocks of its parent.
package com.hfstudio.guidenh.guide.compiler.tags;

import com.hfstudio.guidenh.guide.compiler.PageCompiler;
import com.hfstudio.guidenh.guide.compiler.TagCompiler;
import com.hfstudio.guidenh.guide.document.block.LytBlockContainer;
import com.hfstudio.guidenh.libs.mdast.mdx.model.MdxJsxElementFields;

public abstract class BlockTagCompiler implements TagCompiler {

    protected abstract void compile(PageCompiler compiler, LytBlockContainer parent, MdxJsxElementFields el);

    /** What the page compiler calls for an element of one of this compiler's tags. */
    public final void compileTag(PageCompiler compiler, LytBlockContainer parent, MdxJsxElementFields el) {
        compile(compiler, parent, el);
    }
}
