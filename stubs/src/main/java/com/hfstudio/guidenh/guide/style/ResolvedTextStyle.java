// Stand-in for GuideNH: a fully resolved text style (scale, flags, colour, white space, alignment).
package com.hfstudio.guidenh.guide.style;

import com.hfstudio.guidenh.guide.color.ConstantColor;

public record ResolvedTextStyle(float fontScale, boolean bold, boolean italic, boolean underlined,
    boolean strikethrough, boolean obfuscated, boolean shadow, boolean monospace, String font, ConstantColor color,
    WhiteSpaceMode whiteSpace, TextAlignment alignment, boolean wrap, String link, boolean code) {}
