// Stand-in for GuideNH: horizontal text alignment.
package com.hfstudio.guidenh.guide.style;

public enum TextAlignment {
    LEFT
}
