// Stand-in for GuideNH: receives compile errors for markdown elements.
package com.hfstudio.guidenh.guide.document;

import com.hfstudio.guidenh.guide.compiler.PageCompiler;
import com.hfstudio.guidenh.libs.mdast.mdx.model.MdxJsxElementFields;

public interface LytErrorSink {

    void appendError(PageCompiler compiler, String text, MdxJsxElementFields node);
}
