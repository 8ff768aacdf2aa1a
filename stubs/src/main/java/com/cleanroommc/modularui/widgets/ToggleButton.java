// Stand-in for ModularUI 2: a button that flips a boolean value; overlay and tooltip follow the value.
package com.cleanroommc.modularui.widgets;

import java.util.function.Consumer;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.screen.RichTooltip;
import com.cleanroommc.modularui.value.sync.BooleanSyncValue;

public class ToggleButton extends ButtonWidget<ToggleButton> {

    private BooleanSyncValue value;
    private final IDrawable[] overlays = new IDrawable[2];
    private final Consumer<RichTooltip>[] tooltips = newTooltips();

    @SuppressWarnings("unchecked")
    private static Consumer<RichTooltip>[] newTooltips() {
        return new Consumer[2];
    }

    public ToggleButton() {
        tooltipDynamic(t -> {
            Consumer<RichTooltip> c = tooltips[state()];
            if (c != null) c.accept(t);
        });
    }

    private int state() {
        return value != null && value.getValue() ? 1 : 0;
    }

    public ToggleButton value(BooleanSyncValue value) {
        this.value = value;
        return this;
    }

    /**
     * Overlays are only stored in this stub and never drawn, while ModularUI shows the overlay of
     * the current state.
     */
    public ToggleButton overlay(boolean selected, IDrawable... overlay) {
        overlays[selected ? 1 : 0] = layers(overlay);
        return this;
    }

    public ToggleButton tooltipBuilder(boolean selected, Consumer<RichTooltip> builder) {
        tooltips[selected ? 1 : 0] = builder;
        return this;
    }

    @Override
    public Result onMousePressed(int mouseButton) {
        if (value != null) value.setValue(!value.getValue(), true, true);
        super.onMousePressed(mouseButton);
        return Result.SUCCESS;
    }
}
