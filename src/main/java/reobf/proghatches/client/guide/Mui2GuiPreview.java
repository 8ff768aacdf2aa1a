/*
 * Builds a live ModularUI screen offscreen from a saved tile entity or cable part, so a guide can
 * show and animate its GUI. The constructor rebuilds the tile from NBT, resolves the GUI holder,
 * and lets a Mui2PreviewAdapter seed synced state. It then builds and opens the panel on a fixed
 * virtual screen and parks the mouse away from every widget. Scripted Click entries drive widgets
 * through click, either all at once in measure to find the union of panel bounds, or tick by tick
 * through advance, which walks the list with the applied cursor. render draws the screen plus an
 * animated pointer toward the click that is due, and close tears everything down once, after which
 * render does nothing.
 */
package reobf.proghatches.client.guide;

import appeng.api.parts.IPartHost;

import com.cleanroommc.modularui.api.IGuiHolder;
import com.cleanroommc.modularui.api.IPanelHandler;
import com.cleanroommc.modularui.api.widget.ITooltip;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.drawable.GuiDraw;
import com.cleanroommc.modularui.factory.GuiData;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.factory.SidedPosGuiData;
import com.cleanroommc.modularui.screen.GuiContainerWrapper;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.RichTooltip;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.value.sync.FluidSlotSyncHandler;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.value.sync.PanelSyncHandler;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.WidgetTree;
import com.cleanroommc.modularui.widget.sizer.Area;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.CycleButtonWidget;
import com.cleanroommc.modularui.widgets.PageButton;
import com.cleanroommc.modularui.widgets.slot.FluidSlot;
import com.cleanroommc.modularui.widgets.slot.ItemSlot;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;
import com.mojang.authlib.GameProfile;

import gregtech.api.metatileentity.BaseMetaTileEntity;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

import xyz.wagyourtail.jvmdg.j16.stub.java_base.J_L_Record;

import xyz.wagyourtail.jvmdg.j16.RecordComponents;

public final class Mui2GuiPreview implements AutoCloseable {

    /**
     * Immutable rectangle in virtual screen coordinates, compared by all four components.
     */
    @RecordComponents({@RecordComponents.Value(name = "x", type = int.class),
            @RecordComponents.Value(name = "y", type = int.class),
            @RecordComponents.Value(name = "width", type = int.class),
            @RecordComponents.Value(name = "height", type = int.class)})
    public static final class View extends J_L_Record {

        private final int x, y, width, height;

        public View(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        // Smallest rectangle covering both; a null other returns this. Example: (0,0,10,10) with
        // (5,5,10,10) gives corners 0,0 and 15,15, so (0,0,15,15).
        View union(View other) {
            if (other == null) return this;
            int x0 = Math.min(this.x, other.x), y0 = Math.min(this.y, other.y);
            int x1 = Math.max(this.x + this.width, other.x + other.width),
                    y1 = Math.max(this.y + this.height, other.y + other.height);
            return new View(x0, y0, x1 - x0, y1 - y0);
        }

        // Expands evenly on every side, so grow(6) on (10,10,20,20) gives (4,4,32,32).
        View grow(int by) {
            return new View(x - by, y - by, width + by * 2, height + by * 2);
        }

        @Override
        public final String toString() {
            return "Mui2GuiPreview$View[x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "]";
        }

        @Override
        public final int hashCode() {
            return Arrays.hashCode(new Object[] { x, y, width, height });
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof View)) return false;
            View other = (View) o;
            return x == other.x && y == other.y && width == other.width && height == other.height;
        }

        public int x() {
            return x;
        }

        public int y() {
            return y;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }
    }

    /**
     * One scripted interaction: at is the tick it fires, target is the widget name looked up in
     * the open panels, and a non-null value is text typed into a text field instead of a press. x,
     * y, z and located are read here only by equality, hashing and toString, but adapters receive
     * the whole Click.
     */
    @RecordComponents({@RecordComponents.Value(name = "at", type = int.class),
            @RecordComponents.Value(name = "target", type = String.class),
            @RecordComponents.Value(name = "x", type = int.class),
            @RecordComponents.Value(name = "y", type = int.class),
            @RecordComponents.Value(name = "z", type = int.class),
            @RecordComponents.Value(name = "located", type = boolean.class),
            @RecordComponents.Value(name = "value", type = String.class)})
    public static final class Click extends J_L_Record {

        private final int at;

        private final String target;
        private final int x, y, z;
        private final boolean located;
        private final String value;

        // Press form with no typed value.
        public Click(int at, String target, int x, int y, int z, boolean located) {
            this(at, target, x, y, z, located, null);
        }

        public Click(int at, String target, int x, int y, int z, boolean located, String value) {
            this.at = at;
            this.target = target;
            this.x = x;
            this.y = y;
            this.z = z;
            this.located = located;
            this.value = value;
        }

        @Override
        public final String toString() {
            return "Mui2GuiPreview$Click[at=" + at + ", target=" + target + ", x=" + x + ", y=" + y + ", z=" + z
                    + ", located=" + located + ", value=" + value + "]";
        }

        @Override
        public final int hashCode() {
            return Arrays.hashCode(new Object[] { at, target, x, y, z, located, value });
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Click)) return false;
            Click other = (Click) o;
            return at == other.at && Objects.equals(target, other.target) && x == other.x && y == other.y
                    && z == other.z && located == other.located && Objects.equals(value, other.value);
        }

        public int at() {
            return at;
        }

        public String target() {
            return target;
        }

        public int x() {
            return x;
        }

        public int y() {
            return y;
        }

        public int z() {
            return z;
        }

        public boolean located() {
            return located;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Width and height of the virtual screen the preview is laid out on.
     */
    private static final int SCREEN = 1024;
    /**
     * Padding added on every side of a measured view.
     */
    private static final int MARGIN = 6;

    /**
     * The GUI holder itself: the resolved part, the meta tile entity, or the plain tile.
     */
    private final Object mte;
    private final Mui2PreviewAdapter adapter;
    private final EntityOtherPlayerMP player;
    private final ModularSyncManager sync;
    private final PanelSyncManager syncManager;
    private final ModularScreen screen;
    /**
     * Index of the next click advance will apply; it only grows, so each Click fires at most once
     * per preview.
     */
    private int applied;
    /**
     * Last clock step at which hover ticked the context.
     */
    private long lastUpdate;
    /**
     * Set by close; repeat close calls and later render calls then do nothing.
     */
    private boolean closed;

    /**
     * Whole-tile preview, with no part side.
     */
    public Mui2GuiPreview(World world, NBTTagCompound nbt) throws IOException {
        this(world, nbt, ForgeDirection.UNKNOWN);
    }

    /**
     * A partSide other than UNKNOWN selects the part on that side of a cable host. Throws
     * IllegalArgumentException when the tile type is unknown, the tile is not a part host, or the
     * resolved object is not an IGuiHolder.
     */
    public Mui2GuiPreview(World world, NBTTagCompound nbt, ForgeDirection partSide) throws IOException {
        TileEntity tile;
        // Tags that pass the mID check are loaded into a fresh BaseMetaTileEntity; others go
        // through TileEntity's own factory, which yields null for an unrecognized type.
        if (nbt.func_74764_b("mID")) {
            tile = new BaseMetaTileEntity();
            tile.func_145834_a(world);
            tile.func_145839_a((NBTTagCompound) nbt.func_74737_b());
        } else {
            tile = TileEntity.func_145827_c((NBTTagCompound) nbt.func_74737_b());
            if (tile == null) throw new IllegalArgumentException("Unknown preview tile entity");
            tile.func_145834_a(world);
        }
        // A null part from getPart is not rejected here; it fails the IGuiHolder check below
        // instead.
        if (partSide != ForgeDirection.UNKNOWN) {
            if (!(tile instanceof IPartHost))
                throw new IllegalArgumentException("MUI2Gui part requires a cable host");
            IPartHost host = (IPartHost) tile;
            mte = host.getPart(partSide);
        } else mte = tile instanceof BaseMetaTileEntity ? ((BaseMetaTileEntity) tile).getMetaTileEntity() : tile;
        if (!(mte instanceof IGuiHolder)) throw new IllegalArgumentException("MUI2Gui requires a MUI2 GUI holder");
        @SuppressWarnings("unchecked")
        IGuiHolder<PosGuiData> holder = (IGuiHolder<PosGuiData>) mte;
        // The adapter is chosen once and reused for every click, and its first fillSyncedState
        // runs before the UI is built.
        adapter = Mui2PreviewAdapter.of(mte);
        adapter.fillSyncedState(mte);
        // A client-side player entity with a fixed profile owns the GUI data and is handed to the
        // adapter on each press.
        player = new EntityOtherPlayerMP(
                world,
                new GameProfile(UUID.fromString("ed6271ac-c706-46c0-970f-948464187a3d"), "GuidePreview"));
        // Both data variants override getTileEntity to return the tile built here, instead of
        // resolving it from the coordinates.
        GuiData data = partSide == ForgeDirection.UNKNOWN ? new PosGuiData(
                player,
                tile.field_145851_c,
                tile.field_145848_d,
                tile.field_145849_e) {

                    @Override
                    public TileEntity getTileEntity() {
                        return tile;
                    }
                }
                : new SidedPosGuiData(
                        player,
                        tile.field_145851_c,
                        tile.field_145848_d,
                        tile.field_145849_e,
                        partSide) {

                            @Override
                            public TileEntity getTileEntity() {
                                return tile;
                            }
                        };
        sync = new ModularSyncManager(true);
        syncManager = new PanelSyncManager(sync, true);
        UISettings settings = new UISettings();
        ModularPanel root = holder.buildUI(data, syncManager, settings);
        // Sync values are registered here, so the adapter's initialize call and the container
        // construction that follow both see them.
        WidgetTree.collectSyncValues(syncManager, root);
        adapter.initialize(mte, syncManager);
        ModularContainer container = new ModularContainer();
        container.construct(player, sync, settings, root.getName(), data);
        // The dark backdrop is turned off, so only the panels are drawn.
        screen = holder.createScreen(data, root).drawDarkBackground(false);
        screen.getContext().setSettings(settings);
        if (settings.getTheme() != null) screen.useTheme(settings.getTheme());
        // Attach the screen to an offscreen container GUI of a fixed virtual size
        new GuiContainerWrapper(container, screen) {

            {
                field_146297_k = Minecraft.func_71410_x();
                field_146289_q = field_146297_k.field_71466_p;
                field_146294_l = SCREEN;
                field_146295_m = SCREEN;
            }
        };
        // Layout is computed for SCREEN by SCREEN, so every Area later read by bounds and
        // drawPointer is in these virtual coordinates.
        screen.onResize(SCREEN, SCREEN);
        // Fluid slot caches are filled only after the sync manager is opened; popups opened later
        // get the same treatment in openPopup.
        sync.onOpen();
        initializeFluidSlots(root);
        // Park the mouse far outside so nothing starts out hovered
        screen.getContext().updateState(-10000, -10000, 0);
        // One update and one frame update settle the first layout before any bounds are read.
        screen.onUpdate();
        screen.onFrameUpdate();
    }

    /**
     * Shortcut for a whole-tile preview.
     */
    public static View measure(World world, NBTTagCompound nbt, List<Click> clicks, boolean showMain)
            throws IOException {
        return measure(world, nbt, clicks, showMain, ForgeDirection.UNKNOWN);
    }

    /**
     * Builds a throwaway preview and applies every click in list order, regardless of its tick. It
     * unions the bounds seen before the clicks and after each one, so popups and pages opened
     * midway are covered. The result is grown by MARGIN, or is null if nothing ever had area; an
     * exception from a click propagates, and the probe is still closed.
     */
    public static View measure(World world, NBTTagCompound nbt, List<Click> clicks, boolean showMain,
            ForgeDirection partSide) throws IOException {
        try (Mui2GuiPreview probe = new Mui2GuiPreview(world, nbt, partSide)) {
            View view = probe.bounds(showMain);
            for (Click click : clicks) {
                probe.click(click);
                View now = probe.bounds(showMain);
                view = view == null ? now : view.union(now);
            }
            return view == null ? null : view.grow(MARGIN);
        }
    }

    /**
     * Covers each open panel and its direct enabled children, not deeper descendants. With
     * showMain false, the main panel and its children are left out. Returns null when nothing of
     * positive size is open.
     */
    public View bounds(boolean showMain) {
        View view = null;
        for (ModularPanel panel : screen.getPanelManager().getOpenPanels()) {
            if (!showMain && panel == screen.getMainPanel()) continue;
            view = union(view, panel.getArea());
            for (IWidget child : panel.getChildren())
                if (child.isEnabled()) view = union(view, child.getArea());
        }
        return view;
    }

    /**
     * Areas with zero or negative width or height are dropped, so a collapsed widget never
     * stretches the view toward its origin.
     */
    private static View union(View view, Area area) {
        if (area.w() <= 0 || area.h() <= 0) return view;
        View next = new View(area.x, area.y, area.w(), area.h());
        return view == null ? next : view.union(next);
    }

    /**
     * Applies, in list order, every pending click whose tick is due. It stops at the first entry
     * that is not yet due, so the list must be sorted by at, or later entries wait behind it.
     * Calling again with the same or a smaller tick changes nothing.
     */
    public void advance(int tick, List<Click> clicks) throws IOException {
        while (applied < clicks.size() && clicks.get(applied).at() <= tick) click(clicks.get(applied++));
    }

    /**
     * Throws IllegalStateException when the named widget is missing, hidden under a disabled
     * ancestor, or of no supported kind. The type checks run in the order shown, so a widget
     * matching several types takes the first branch. After the press, the adapter's pressOnServer,
     * fillSyncedState and afterClick run in that order, and then the screen updates.
     */
    private void click(Click click) throws IOException {
        String name = click.target();
        IWidget widget = target(name);
        if (widget == null) throw new IllegalStateException("MUI2Click widget unavailable: " + name);
        if (!shown(widget)) throw new IllegalStateException("MUI2Click widget is hidden: " + name);
        if (click.value() != null) {
            if (!(widget instanceof TextFieldWidget))
                throw new IllegalStateException("MUI2Click value requires a text field: " + name);
            TextFieldWidget field = (TextFieldWidget) widget;
            field.setText(click.value());
            field.onRemoveFocus(screen.getContext());
        } else if (widget instanceof PageButton) {
            PageButton tab = (PageButton) widget;
            // Page tabs switch their controller's page directly, not through a press.
            tab.getController().setPage(tab.getIndex());
        } else if (widget instanceof CycleButtonWidget) {
            CycleButtonWidget cycle = (CycleButtonWidget) widget;
            cycle.onMousePressed(0);
        } else if (widget instanceof ButtonWidget) {
            ButtonWidget<?> button = (ButtonWidget<?>) widget;
            // An empty click sound keeps the press silent.
            button.clickSound(() -> {});
            button.onMousePressed(0);
            // The adapter maps the button name to a popup panel name, or to null when no popup
            // opens.
            String popup = adapter.popupOpenedBy(name);
            if (popup != null) openPopup(popup);
        } else throw new IllegalStateException("MUI2Click widget is not a button: " + name);
        adapter.pressOnServer(mte, click, player);
        adapter.fillSyncedState(mte);
        adapter.afterClick(mte, click, syncManager);
        screen.onUpdate();
        screen.onFrameUpdate();
    }

    /**
     * Does nothing if the popup is already open; throws if no PanelSyncHandler is registered under
     * the name.
     */
    private void openPopup(String name) throws IOException {
        IPanelHandler handler = syncManager.findPanelHandlerNullable(name);
        if (!(handler instanceof PanelSyncHandler)) throw new IllegalStateException("Popup handler missing: " + name);
        PanelSyncHandler panelHandler = (PanelSyncHandler) handler;
        if (panelHandler.isPanelOpen()) return;
        // Snapshot of the open panels, so only panels that this read adds get fluid-slot
        // initialization.
        HashSet<ModularPanel> previousPanels = new HashSet<>(
                screen.getPanelManager().getOpenPanels());
        // The empty buffer is released in finally, even if the read throws.
        PacketBuffer empty = new PacketBuffer(Unpooled.buffer());
        try {
            // Simulate the server's open-panel packet
            panelHandler.readOnClient(1, empty);
            for (ModularPanel panel : screen.getPanelManager().getOpenPanels())
                if (!previousPanels.contains(panel)) initializeFluidSlots(panel);
        } finally {
            empty.release();
        }
    }

    /**
     * Depth-first walk of the whole widget tree; each fluid slot that has a sync handler refreshes
     * its cache from its source.
     */
    private static void initializeFluidSlots(IWidget widget) {
        if (widget instanceof FluidSlot) {
            FluidSlot slot = (FluidSlot) widget;
            FluidSlotSyncHandler syncHandler = slot.getSyncHandler();
            if (syncHandler != null) {
                syncHandler.updateCacheFromSource(true);
            }
        }
        for (IWidget child : widget.getChildren()) initializeFluidSlots(child);
    }

    /**
     * Searches the open panels from last to first, so when a name is duplicated the last-listed
     * panel wins; returns null if no panel has it.
     */
    private IWidget target(String name) {
        List<ModularPanel> panels = screen.getPanelManager().getOpenPanels();
        for (int i = panels.size() - 1; i >= 0; i--) {
            IWidget widget = WidgetTree.findFirstWithNameNullable(panels.get(i), name);
            if (widget != null) return widget;
        }
        return null;
    }

    /**
     * Walks up the parents until it reaches the enclosing ModularPanel, which is checked too; one
     * disabled widget on the way hides the target.
     */
    private static boolean shown(IWidget widget) {
        for (IWidget w = widget; w != null; w = w instanceof ModularPanel ? null : w.getParent())
            if (!w.isEnabled()) return false;
        return true;
    }

    /**
     * Moves the mouse and redraws on every call, but ticks the context and runs onUpdate only when
     * the clock divided by 50 changes. Hover timers therefore advance at the clock's pace, however
     * often this is called.
     */
    public void hover(int mouseX, int mouseY) {
        screen.getContext().updateState(mouseX, mouseY, 0);
        long now = Minecraft.func_71386_F() / 50;
        if (now != lastUpdate) {
            lastUpdate = now;
            screen.getContext().tick();
            screen.onUpdate();
        }
        screen.onFrameUpdate();
    }

    /**
     * Colour channels blend additively, while alpha keeps the larger of source and destination;
     * the pointer is drawn over the screen afterwards.
     */
    public void render(int tick, List<Click> clicks) {
        if (closed) return;
        GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_MAX);
        screen.drawScreen();
        drawPointer(tick, clicks);
    }

    /**
     * Draws only when the top hovered widget has a non-null tooltip and has been hovered for its
     * show-up time. Item slots pass the ItemStack taken from their slot.
     */
    public void drawTooltip(GuiContext context) {
        IWidget widget = screen.getContext().getTopHovered();
        if (!(widget instanceof ITooltip)) return;
        ITooltip<?> provider = (ITooltip<?>) widget;
        RichTooltip tooltip = provider.getTooltip();
        if (tooltip == null || !widget.isHoveringFor(tooltip.getShowUpTimer())) return;
        tooltip.pos(RichTooltip.Pos.NEXT_TO_MOUSE);
        ItemStack stack = widget instanceof ItemSlot ? ((ItemSlot) widget).getSlot().func_75211_c() : null;
        tooltip.draw(context, stack);
    }

    /**
     * Ticks of pointer approach before a click: 60 when the adapter gives a held item, else 24.
     */
    private int lead(Click click) {
        return adapter.heldItem(click) != null ? 60 : 24;
    }

    /**
     * Picks the first click whose window, from at minus lead up to at plus 16, contains tick, and
     * outlines its widget. The pointer glides in from 26 right and 22 below the widget centre, and
     * after at a fading ripple is drawn. Example with lead 24 and at 100: the window is 76 to 115;
     * at tick 88, t is 12/24 = 0.5, easing keeps it at 0.5, and the pointer sits 13 and 11 off
     * centre.
     */
    private void drawPointer(int tick, List<Click> clicks) {
        Click focus = null;
        for (Click click : clicks)
            if (tick >= click.at() - lead(click) && tick < click.at() + 16) {
                focus = click;
                break;
            }
        if (focus == null) return;
        IWidget widget = target(focus.target());
        if (widget == null) return;
        Area a = widget.getArea();
        int lead = lead(focus);
        // t runs from 0 to 1 across the lead window and stays at 1 from at onward.
        float t = Math.max(0F, Math.min(1F, (tick - focus.at() + lead) / (float) lead));
        // Smoothstep easing
        t = t * t * (3 - 2 * t);
        float px = a.x + a.w() / 2F + 26F * (1 - t), py = a.y + a.h() / 2F + 22F * (1 - t);
        // All GL state changed below is restored by the matching glPopAttrib.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glLineWidth(2F);
        GL11.glColor4f(1F, 0.78F, 0.25F, 0.9F);
        // The outline sits one unit outside the widget's area.
        GL11.glBegin(GL11.GL_LINE_LOOP);
        GL11.glVertex2f(a.x - 1, a.y - 1);
        GL11.glVertex2f(a.x + a.w() + 1, a.y - 1);
        GL11.glVertex2f(a.x + a.w() + 1, a.y + a.h() + 1);
        GL11.glVertex2f(a.x - 1, a.y + a.h() + 1);
        GL11.glEnd();
        if (tick >= focus.at()) {
            // Over 16 ticks the ripple grows from radius 3 toward 15 while its alpha falls from 1
            // toward 0; at tick at plus 8, the radius is 9 and the alpha is 0.5.
            float elapsed = (tick - focus.at()) / 16F;
            float radius = 3F + elapsed * 12F;
            GL11.glColor4f(1F, 0.78F, 0.25F, 1F - elapsed);
            GL11.glBegin(GL11.GL_LINE_LOOP);
            // 32 steps of pi/16 each close a full circle.
            for (int i = 0; i < 32; i++) {
                double angle = i * Math.PI / 16;
                GL11.glVertex2d(px + Math.cos(angle) * radius, py + Math.sin(angle) * radius);
            }
            GL11.glEnd();
        }
        // A larger black arrow is drawn first, then a smaller white one offset by one unit on top,
        // leaving a dark edge.
        GL11.glColor4f(0F, 0F, 0F, 1F);
        pointer(px, py, 1.25F);
        GL11.glColor4f(1F, 1F, 1F, 1F);
        pointer(px + 1, py + 1, 0.85F);
        // The held item is drawn beside the pointer tip, with texturing re-enabled for it.
        ItemStack held = adapter.heldItem(focus);
        if (held != null) {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glColor4f(1F, 1F, 1F, 1F);
            GuiDraw.drawItem(held, (int) px + 5, (int) py + 6, 16F, 16F, 200);
        }
        GL11.glPopAttrib();
    }

    /**
     * Triangle with its tip at (x, y) and its other two corners down and to the right, sized by
     * scale.
     */
    private static void pointer(float x, float y, float scale) {
        GL11.glBegin(GL11.GL_TRIANGLES);
        GL11.glVertex2f(x, y);
        GL11.glVertex2f(x + 3F * scale, y + 11F * scale);
        GL11.glVertex2f(x + 9F * scale, y + 7F * scale);
        GL11.glEnd();
    }

    /**
     * Only the first call acts: panels are closed and disposed before the sync manager is closed
     * and disposed.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        screen.getPanelManager().closeAll();
        screen.getPanelManager().dispose();
        sync.onClose();
        sync.dispose();
    }
}
