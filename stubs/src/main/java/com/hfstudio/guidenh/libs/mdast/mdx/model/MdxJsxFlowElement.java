// Stand-in for GuideNH's markdown library: a JSX element with string attributes and child nodes.
package com.hfstudio.guidenh.libs.mdast.mdx.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.hfstudio.guidenh.libs.mdast.model.MdAstNode;
import com.hfstudio.guidenh.libs.mdast.model.MdAstParent;

public class MdxJsxFlowElement extends MdAstParent<MdAstNode> implements MdxJsxElementFields {

    private String name;
    private final Map<String, String> attributes;
    /** Source offsets of the text between the opening and closing tag; -1 when there is none. */
    public int bodyStart = -1;
    public int bodyEnd = -1;

    public MdxJsxFlowElement(String name, Map<String, String> attributes) {
        this.name = name;
        this.attributes = new LinkedHashMap<>(attributes);
    }

    @Override
    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean hasAttribute(String key) {
        return attributes.containsKey(key);
    }

    @Override
    public String getAttributeString(String key, String defaultValue) {
        return attributes.getOrDefault(key, defaultValue);
    }
}
