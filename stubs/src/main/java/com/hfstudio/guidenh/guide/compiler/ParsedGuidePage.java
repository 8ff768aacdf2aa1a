// Stand-in for GuideNH: a page read from markdown: front matter, tree, and the failure message if reading failed.
package com.hfstudio.guidenh.guide.compiler;

import com.hfstudio.guidenh.libs.mdast.model.MdAstRoot;

public class ParsedGuidePage {

    private final Frontmatter frontmatter;
    private final MdAstRoot astRoot;
    private final String parseFailureMessage;

    ParsedGuidePage(Frontmatter frontmatter, MdAstRoot astRoot, String parseFailureMessage) {
        this.frontmatter = frontmatter;
        this.astRoot = astRoot;
        this.parseFailureMessage = parseFailureMessage;
    }

    public Frontmatter getFrontmatter() {
        return frontmatter;
    }

    public MdAstRoot getAstRoot() {
        return astRoot;
    }

    public String getParseFailureMessage() {
        return parseFailureMessage;
    }
}
