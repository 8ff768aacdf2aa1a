// Stand-in for GuideNH: an integer rectangle of the layout.
package com.hfstudio.guidenh.guide.document;

public record LytRect(int x, int y, int width, int height) {

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public boolean contains(int px, int py) {
        return px >= x && px < right() && py >= y && py < bottom();
    }
}
