// Stand-in for GuideNH: base of annotation tag compilers; CURRENT_SCENE holds the scene being compiled.
package com.hfstudio.guidenh.guide.scene.annotation.compiler;

import com.hfstudio.guidenh.guide.scene.LytGuidebookScene;

public abstract class AnnotationTagCompiler {

    public static final ThreadLocal<LytGuidebookScene> CURRENT_SCENE = new ThreadLocal<>();
}
