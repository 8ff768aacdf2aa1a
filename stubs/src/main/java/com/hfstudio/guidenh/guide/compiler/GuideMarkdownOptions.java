// Stand-in for GuideNH: the markdown options guide pages are read with.
package com.hfstudio.guidenh.guide.compiler;

import com.hfstudio.guidenh.libs.mdast.MdastOptions;

public final class GuideMarkdownOptions {

    private GuideMarkdownOptions() {}

    /** Pages are read with JSX tags as elements. */
    public static MdastOptions runtime() {
        return new MdastOptions(true);
    }
}
