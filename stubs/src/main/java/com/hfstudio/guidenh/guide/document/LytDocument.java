// Stand-in for GuideNH: a compiled page; keeps its blocks and the errors reported while compiling.
package com.hfstudio.guidenh.guide.document;

import java.util.ArrayList;
import java.util.List;

import com.hfstudio.guidenh.guide.compiler.PageCompiler;
import com.hfstudio.guidenh.guide.document.block.LytBlock;
import com.hfstudio.guidenh.guide.document.block.LytBlockContainer;
import com.hfstudio.guidenh.libs.mdast.mdx.model.MdxJsxElementFields;

public class LytDocument implements LytBlockContainer {

    private final List<LytBlock> blocks = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Override
    public void append(LytBlock block) {
        blocks.add(block);
    }

    /** Kept as "&lt;tag&gt;: text". */
    @Override
    public void appendError(PageCompiler compiler, String text, MdxJsxElementFields node) {
        errors.add("<" + node.name() + ">: " + text);
    }

    public List<LytBlock> getBlocks() {
        return blocks;
    }

    public List<String> getErrors() {
        return errors;
    }
}
