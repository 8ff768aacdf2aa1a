// Stand-in for ModularUI 2: a widget with a tooltip.
package com.cleanroommc.modularui.api.widget;

import java.util.function.Consumer;

import com.cleanroommc.modularui.screen.RichTooltip;

public interface ITooltip<W> {

    /** Null while no tooltip was set up. */
    RichTooltip getTooltip();

    W tooltip(Consumer<RichTooltip> lines);

    /** Runs once, when the tooltip is first shown. */
    W tooltipBuilder(Consumer<RichTooltip> builder);

    /** Runs each time the tooltip is shown. */
    W tooltipDynamic(Consumer<RichTooltip> builder);

    W tooltipAutoUpdate(boolean update);
}
