// Stand-in for GuideNH: a page's navigation entry (parent page and icon item).
package com.hfstudio.guidenh.guide.compiler;

import net.minecraft.util.ResourceLocation;

public record FrontmatterNavigation(ResourceLocation parent, String iconItemId, int iconItemMeta) {}
