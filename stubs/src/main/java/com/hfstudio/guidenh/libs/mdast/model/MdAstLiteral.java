// Stand-in for GuideNH's markdown library: a leaf holding text.
package com.hfstudio.guidenh.libs.mdast.model;

public abstract class MdAstLiteral extends MdAstNode {

    public String value;

    protected MdAstLiteral(String value) {
        this.value = value;
    }
}
