// Stand-in for GuideNH's markdown library: the root of a parsed document.
package com.hfstudio.guidenh.libs.mdast.model;

public class MdAstRoot extends MdAstParent<MdAstNode> {}
