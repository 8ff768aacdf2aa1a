// Stand-in for GuideNH: a layout node that takes blocks and error blocks.
package com.hfstudio.guidenh.guide.document.block;

import com.hfstudio.guidenh.guide.document.LytErrorSink;

public interface LytBlockContainer extends LytErrorSink {

    void append(LytBlock block);
}
