// Stand-in for GuideNH's markdown library: a node of the markdown tree.
package com.hfstudio.guidenh.libs.mdast.model;

public abstract class MdAstNode {}
