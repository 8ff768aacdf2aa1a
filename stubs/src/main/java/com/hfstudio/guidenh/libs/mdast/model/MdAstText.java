// Stand-in for GuideNH's markdown library: plain text.
package com.hfstudio.guidenh.libs.mdast.model;

public class MdAstText extends MdAstLiteral {

    public MdAstText(String value) {
        super(value);
    }
}
