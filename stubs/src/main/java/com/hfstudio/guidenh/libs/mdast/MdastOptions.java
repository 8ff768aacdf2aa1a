// Stand-in for GuideNH's markdown library: parser options (whether JSX tags are read as elements).
package com.hfstudio.guidenh.libs.mdast;

public record MdastOptions(boolean mdx) {}
