// Stand-in for GuideNH: what layout is given (the visual scale of the page).
package com.hfstudio.guidenh.guide.layout;

public class LayoutContext {

    private final float visualScale;

    public LayoutContext(float visualScale) {
        this.visualScale = visualScale;
    }

    public float getVisualScale() {
        return visualScale;
    }
}
