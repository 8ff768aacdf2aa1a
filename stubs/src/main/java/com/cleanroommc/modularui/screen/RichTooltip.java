// Stand-in for ModularUI 2: tooltip text. Builders run when the tooltip is shown (each time when auto-updating);
// toString() gives the lines, joined by newlines. Icons add no text.
package com.cleanroommc.modularui.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.item.ItemStack;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.screen.viewport.GuiContext;

public class RichTooltip {

    public enum Pos {
        NEXT_TO_MOUSE
    }

    private final List<String> lines = new ArrayList<>();
    private final StringBuilder line = new StringBuilder();
    private final List<Consumer<RichTooltip>> builders = new ArrayList<>();
    private boolean autoUpdate, built;
    private Pos pos;

    public RichTooltip add(String text) {
        line.append(text);
        return this;
    }

    public RichTooltip add(IDrawable drawable) {
        if (drawable instanceof IKey key) line.append(key.get());
        return this;
    }

    public RichTooltip newLine() {
        lines.add(line.toString());
        line.setLength(0);
        return this;
    }

    public RichTooltip addLine(String text) {
        return add(text).newLine();
    }

    public RichTooltip addLine(IKey key) {
        return add(key).newLine();
    }

    /** The item's display name. */
    public RichTooltip addFromItem(ItemStack item) {
        return addLine(item.func_82833_r());
    }

    public RichTooltip tooltipBuilder(Consumer<RichTooltip> builder) {
        builders.add(builder);
        built = false;
        return this;
    }

    public RichTooltip setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
        return this;
    }

    /** Ticks of hovering before the tooltip shows. */
    public int getShowUpTimer() {
        // Always 0 in this stub, so a hovered tooltip counts as shown at once.
        return 0;
    }

    public RichTooltip pos(Pos pos) {
        // The position is stored, but nothing here reads it.
        this.pos = pos;
        return this;
    }

    private void build() {
        if (built && !autoUpdate) return;
        lines.clear();
        line.setLength(0);
        for (Consumer<RichTooltip> b : builders) b.accept(this);
        if (line.length() > 0) newLine();
        built = true;
    }

    /** Builds the lines; nothing is drawn. */
    public void draw(GuiContext context, ItemStack stack) {
        build();
    }

    @Override
    public String toString() {
        build();
        return String.join("\n", lines);
    }
}
