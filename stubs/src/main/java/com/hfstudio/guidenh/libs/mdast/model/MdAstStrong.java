// Stand-in for GuideNH's markdown library: bold (**) content.
package com.hfstudio.guidenh.libs.mdast.model;

public class MdAstStrong extends MdAstParent<MdAstNode> {}
