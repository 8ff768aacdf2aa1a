// Stand-in for GuideNH: a compiler for markdown tags of the given names.
package com.hfstudio.guidenh.guide.compiler;

import java.util.Set;

public interface TagCompiler {

    Set<String> getTagNames();
}
