// Stand-in for GuideNH's markdown library: what a JSX element in markdown offers (name, attributes, children).
package com.hfstudio.guidenh.libs.mdast.mdx.model;

import java.util.List;

import com.hfstudio.guidenh.libs.mdast.model.MdAstNode;

public interface MdxJsxElementFields {

    String name();

    List<MdAstNode> children();

    boolean hasAttribute(String name);

    String getAttributeString(String name, String defaultValue);
}
