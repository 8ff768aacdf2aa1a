// Stand-in for GuideNH: how white space in text is treated.
package com.hfstudio.guidenh.guide.style;

public enum WhiteSpaceMode {
    NORMAL
}
