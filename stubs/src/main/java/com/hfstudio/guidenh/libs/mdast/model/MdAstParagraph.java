// Stand-in for GuideNH's markdown library: a paragraph of inline content.
package com.hfstudio.guidenh.libs.mdast.model;

public class MdAstParagraph extends MdAstParent<MdAstNode> {}
