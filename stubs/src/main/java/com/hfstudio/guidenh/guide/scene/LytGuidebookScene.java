// Stand-in for GuideNH: a scene of a page: its level, its annotations and the current ponder tick.
package com.hfstudio.guidenh.guide.scene;

import java.util.ArrayList;
import java.util.List;

import com.hfstudio.guidenh.guide.scene.annotation.OverlayAnnotation;
import com.hfstudio.guidenh.guide.scene.level.GuidebookLevel;

public class LytGuidebookScene {

    private final GuidebookLevel level;
    private final List<OverlayAnnotation> annotations = new ArrayList<>();
    private int ponderTick;

    public LytGuidebookScene(GuidebookLevel level) {
        this.level = level;
    }

    public GuidebookLevel getLevel() {
        return level;
    }

    public void addAnnotation(OverlayAnnotation annotation) {
        annotations.add(annotation);
    }

    public List<OverlayAnnotation> getAnnotations() {
        return annotations;
    }

    public int getPonderCurrentTickForExport() {
        return ponderTick;
    }

    public void setPonderCurrentTick(int tick) {
        ponderTick = tick;
    }
}
