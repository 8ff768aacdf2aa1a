// Stand-in for ModularUI 2: a widget with a tooltip.
package com.cleanroommc.modularui.api.widget;

import com.cleanroommc.modularui.screen.RichTooltip;

public interface ITooltip<W> {

    /** Null while no tooltip was set up. */
    RichTooltip getTooltip();
}
