// Stand-in for GuideNH: a page's front matter: the navigation entry (or null) and every other top-level key.
package com.hfstudio.guidenh.guide.compiler;

import java.util.Map;

public record Frontmatter(FrontmatterNavigation navigationEntry, Map<String, Object> additionalProperties) {}
