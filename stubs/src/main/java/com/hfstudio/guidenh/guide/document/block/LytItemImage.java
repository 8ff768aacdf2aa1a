// Stand-in for GuideNH: a 16x16 item icon block.
package com.hfstudio.guidenh.guide.document.block;

import com.hfstudio.guidenh.guide.document.LytRect;
import com.hfstudio.guidenh.guide.layout.LayoutContext;

import net.minecraft.item.ItemStack;

public class LytItemImage extends LytBlock {

    /**
     * The stack is dropped in this stub, unlike GuideNH, which renders it.
     */
    public LytItemImage(ItemStack stack) {}

    @Override
    protected LytRect computeLayout(LayoutContext context, int x, int y, int availableWidth) {
        return new LytRect(x, y, 16, 16);
    }
}
