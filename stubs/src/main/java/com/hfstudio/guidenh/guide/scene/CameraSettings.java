// Stand-in for GuideNH: the camera of a scene (nothing is rendered, so it holds no state).
package com.hfstudio.guidenh.guide.scene;

public class CameraSettings {}
