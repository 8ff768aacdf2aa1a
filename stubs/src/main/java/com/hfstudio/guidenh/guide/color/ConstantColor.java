// Stand-in for GuideNH: a fixed ARGB colour.
package com.hfstudio.guidenh.guide.color;

public record ConstantColor(int argb) {}
