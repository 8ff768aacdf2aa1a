// Stand-in for GuideNH: one keyframe of a ponder animation, as read from its JSON.
package com.hfstudio.guidenh.guide.scene.ponder;

import java.util.List;
import java.util.Map;

public class PonderKeyframe {

    public int time;
    public String labelKey;
    public List<Map<String, Object>> annotations;
    public List<Map<String, Object>> blockChanges;
    public List<Map<String, Object>> mergeTileNBT;
    public List<Map<String, Object>> modifyTileNBT;
    public Map<String, Object> camera;
    public int cameraEaseTicks;
}
