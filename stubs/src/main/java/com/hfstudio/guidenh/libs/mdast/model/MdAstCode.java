// Stand-in for GuideNH's markdown library: a fenced code block, kept verbatim.
package com.hfstudio.guidenh.libs.mdast.model;

public class MdAstCode extends MdAstLiteral {

    public MdAstCode(String value) {
        super(value);
    }
}
