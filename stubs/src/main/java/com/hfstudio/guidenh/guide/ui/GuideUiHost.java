// Stand-in for GuideNH: the screen that hosts guide content and receives its input.
package com.hfstudio.guidenh.guide.ui;

public interface GuideUiHost {}
