// Stand-in for GuideNH: a laid-out block of a page; layout keeps the bounds computeLayout returns.
package com.hfstudio.guidenh.guide.document.block;

import com.hfstudio.guidenh.guide.document.LytRect;
import com.hfstudio.guidenh.guide.layout.LayoutContext;

public abstract class LytBlock {

    protected LytRect bounds = new LytRect(0, 0, 0, 0);

    public LytRect layout(LayoutContext context, int x, int y, int availableWidth) {
        bounds = computeLayout(context, x, y, availableWidth);
        return bounds;
    }

    protected abstract LytRect computeLayout(LayoutContext context, int x, int y, int availableWidth);
}
