// Stand-in for GuideNH: gives the raw source between an element's tags.
package com.hfstudio.guidenh.guide.compiler;

import com.hfstudio.guidenh.libs.mdast.mdx.model.MdxJsxElementFields;
import com.hfstudio.guidenh.libs.mdast.mdx.model.MdxJsxFlowElement;

public final class MdxBlockTagSourceExtractor {

    private MdxBlockTagSourceExtractor() {}

    /** Null when the element was not parsed from source or has no body. */
    public static String extractRawBody(MdxJsxElementFields element, String source) {
        if (!(element instanceof MdxJsxFlowElement el) || el.bodyStart < 0 || el.bodyEnd < el.bodyStart
            || el.bodyEnd > source.length()) {
            return null;
        }
        return source.substring(el.bodyStart, el.bodyEnd);
    }
}
