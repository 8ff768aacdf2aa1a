// Stand-in for GuideNH: flowchart layout output; only its point type is used.
package com.hfstudio.guidenh.guide.internal.mermaid.flowchart;

public final class FlowchartLayoutResult {

    private FlowchartLayoutResult() {}

    public static final class Point {

        private final float x;
        private final float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }
}
