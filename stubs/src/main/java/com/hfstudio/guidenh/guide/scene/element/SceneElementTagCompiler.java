// Stand-in for GuideNH: compiles a tag found inside a scene.
package com.hfstudio.guidenh.guide.scene.element;

import com.hfstudio.guidenh.guide.compiler.PageCompiler;
import com.hfstudio.guidenh.guide.compiler.TagCompiler;
import com.hfstudio.guidenh.guide.document.LytErrorSink;
import com.hfstudio.guidenh.guide.scene.CameraSettings;
import com.hfstudio.guidenh.guide.scene.level.GuidebookLevel;
import com.hfstudio.guidenh.libs.mdast.mdx.model.MdxJsxElementFields;

public interface SceneElementTagCompiler extends TagCompiler {

    void compile(GuidebookLevel level, CameraSettings camera, PageCompiler compiler, LytErrorSink errors,
        MdxJsxElementFields el);
}
