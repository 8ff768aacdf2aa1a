// Stand-in for GuideNH's markdown library: a node with child nodes.
package com.hfstudio.guidenh.libs.mdast.model;

import java.util.ArrayList;
import java.util.List;

public abstract class MdAstParent<T extends MdAstNode> extends MdAstNode {

    private final List<T> children = new ArrayList<>();

    public List<T> children() {
        return children;
    }
}
