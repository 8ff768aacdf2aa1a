// Stand-in for GuideNH: the outline of a diagram node.
package com.hfstudio.guidenh.guide.internal.mermaid;

public enum MermaidNodeShape {
    SQUARE,
    CIRCLE
}
