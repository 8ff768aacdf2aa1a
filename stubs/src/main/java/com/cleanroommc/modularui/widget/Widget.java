// Stand-in for ModularUI 2: base widget. Keeps its name, position and size (relative to the parent), drawables,
// tooltip and callbacks; layout() turns position and size into an absolute area. Nothing is drawn.
package com.cleanroommc.modularui.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.widget.IGuiAction;
import com.cleanroommc.modularui.api.widget.ITooltip;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.RichTooltip;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widget.sizer.Area;

public class Widget<W extends Widget<W>> implements IWidget, ITooltip<W> {

    private final Area area = new Area();
    protected int x, y, width, height;
    protected boolean positioned, coverChildren;
    private boolean excludedInRecipeViewer;
    private String name;
    IWidget parent;
    private Predicate<W> enabledIf;
    private IDrawable background, hoverBackground, overlay;
    private RichTooltip tooltip;
    private Consumer<W> onUpdate;
    protected final List<IGuiAction> guiActions = new ArrayList<>();
    protected SyncHandler<?> syncHandler;

    @SuppressWarnings("unchecked")
    protected W getThis() {
        return (W) this;
    }

    public W size(int width, int height) {
        this.width = width;
        this.height = height;
        return getThis();
    }

    public W height(int height) {
        this.height = height;
        return getThis();
    }

    public W pos(int x, int y) {
        this.x = x;
        this.y = y;
        positioned = true;
        return getThis();
    }

    public W left(int x) {
        this.x = x;
        positioned = true;
        return getThis();
    }

    public W top(int y) {
        this.y = y;
        positioned = true;
        return getThis();
    }

    public W coverChildren() {
        coverChildren = true;
        return getThis();
    }

    public W name(String name) {
        this.name = name;
        return getThis();
    }

    public String getName() {
        return name;
    }

    protected static IDrawable layers(IDrawable... layers) {
        return layers.length == 0 ? null : layers.length == 1 ? layers[0] : IDrawable.of(layers);
    }

    public W background(IDrawable... background) {
        this.background = layers(background);
        return getThis();
    }

    public W hoverBackground(IDrawable... background) {
        this.hoverBackground = layers(background);
        return getThis();
    }

    public W overlay(IDrawable... overlay) {
        this.overlay = layers(overlay);
        return getThis();
    }

    public IDrawable getBackground() {
        return background;
    }

    /** The hover background while hovered (if one is set), else the background. */
    public IDrawable getCurrentBackground(WidgetThemeEntry<?> widgetTheme) {
        // The widgetTheme argument is ignored in this stub, so with no background set this gives
        // null. ModularUI falls back to the theme's background instead.
        ModularGuiContext context = getContext();
        return hoverBackground != null && context != null && context.getTopHovered() == this ? hoverBackground
                : background;
    }

    public W setEnabledIf(Predicate<W> enabledIf) {
        this.enabledIf = enabledIf;
        return getThis();
    }

    public W onUpdateListener(Consumer<W> onUpdate) {
        this.onUpdate = onUpdate;
        return getThis();
    }

    public W excludeAreaInRecipeViewer() {
        // Only sets a flag that nothing in this stub reads, so no area is excluded from a recipe
        // viewer as ModularUI does.
        excludedInRecipeViewer = true;
        return getThis();
    }

    public W listenGuiAction(IGuiAction action) {
        guiActions.add(action);
        return getThis();
    }

    public boolean isSynced() {
        return syncHandler != null;
    }

    public void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {}

    /** Null until the widget's panel is open on a screen. */
    public ModularGuiContext getContext() {
        return parent instanceof Widget<?> w ? w.getContext() : null;
    }

    @Override
    public Area getArea() {
        return area;
    }

    @Override
    public List<IWidget> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public IWidget getParent() {
        return parent;
    }

    /** Its own condition, and shown by its parent (a paged widget shows one page). */
    @Override
    public boolean isEnabled() {
        return (enabledIf == null || enabledIf.test(getThis()))
                && !(parent instanceof AbstractParentWidget<?, ?> p && !p.isShown(this));
    }

    @Override
    public boolean isHoveringFor(int ticks) {
        ModularGuiContext context = getContext();
        return context != null && context.isHoveringFor(this, ticks);
    }

    /** Runs the update listener. */
    public void onUpdate() {
        if (onUpdate != null) onUpdate.accept(getThis());
    }

    /** Places the widget at its position relative to the given origin. */
    public void layout(int originX, int originY) {
        area.x = originX + x;
        area.y = originY + y;
        area.width = width;
        area.height = height;
    }

    private RichTooltip tip() {
        if (tooltip == null) tooltip = new RichTooltip();
        return tooltip;
    }

    @Override
    public RichTooltip getTooltip() {
        return tooltip;
    }

    public W tooltip(Consumer<RichTooltip> lines) {
        tip().tooltipBuilder(lines);
        return getThis();
    }

    public W tooltipBuilder(Consumer<RichTooltip> builder) {
        tip().tooltipBuilder(builder);
        return getThis();
    }

    public W tooltipDynamic(Consumer<RichTooltip> builder) {
        tip().tooltipBuilder(builder).setAutoUpdate(true);
        return getThis();
    }

    public W tooltipAutoUpdate(boolean update) {
        tip().setAutoUpdate(update);
        return getThis();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (name == null ? "" : "[" + name + "]");
    }
}
