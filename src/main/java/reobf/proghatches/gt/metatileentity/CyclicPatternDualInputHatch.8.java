package reobf.proghatches.gt.metatileentity;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.drawable.GuiDraw;
import com.cleanroommc.modularui.drawable.ItemDrawable;
import com.cleanroommc.modularui.screen.RichTooltip;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.utils.serialization.ByteBufAdapters;
import com.cleanroommc.modularui.value.ObjectValue;
import com.cleanroommc.modularui.value.sync.BooleanSyncValue;
import com.cleanroommc.modularui.value.sync.FluidSlotSyncHandler;
import com.cleanroommc.modularui.value.sync.GenericSyncValue;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.LongSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.StringSyncValue;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ItemDisplayWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.cleanroommc.modularui.widgets.ToggleButton;
import com.cleanroommc.modularui.widgets.slot.FluidSlot;
import com.cleanroommc.modularui.widgets.slot.ItemSlot;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;

import gregtech.api.enums.ItemList;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.modularui2.GTGuiTextures;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.item.ItemStack;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalyzer;
import reobf.proghatches.gt.metatileentity.cycle.CycleItemSetting;
import reobf.proghatches.gt.metatileentity.cycle.CyclePattern;
import reobf.proghatches.lang.LangManager;

@IMetaTileEntity.SkipGenerateDescription
public class CyclicPatternDualInputHatch extends PatternDualInputHatch {

    /**
     * Inner subclass bound to an enclosing hatch; it reports the enclosing instance's fluid
     * support and page rather than its own.
     */
    public class CInst extends CyclicPatternDualInputHatch {

        public CInst(String name, byte tier, int slots, String[] desc, ITexture[][][] t, boolean dropBuffered,
                int orderOnSide) {
            super(name, tier, slots, desc, t, dropBuffered, orderOnSide);
        }

        @Override
        public boolean supportsFluids() {
            return CyclicPatternDualInputHatch.this.supportsFluids();
        }

        @Override
        public int page() {
            return CyclicPatternDualInputHatch.this.page();
        }
    }

    static final class SeedState {

        long stock;
        long owed;
        long flight;
        long borrowed;
    }

    /**
     * Per-row balancing setting. A new row starts with output on, input off and a tolerance of 5.
     */
    static final class CycSetting {

        long target;
        boolean output = true;
        boolean input;
        int tol = 5;

        /**
         * Copies the four fields into the analyzer's setting type.
         */
        CycleItemSetting toCore() {
            return new CycleItemSetting(target, output, input, tol);
        }
    }

    /** Analyzer state for one group. */
    static final class AnalysisRun {

        final List<List<CyclePattern<SKey>>> pats = new ArrayList<>();
        int group;
        boolean second;
        boolean redo;
        boolean withdrawn;
        CycleAnalyzer.Job<SKey> job;
    }

    final SeedInput seedInput;

    // Client-side copies of the values synced from the server.
    final long[][] cTarget;
    final boolean[][] cOut;
    final boolean[][] cIn;
    final int[][] cTol;
    final int[] cRows;
    final String[][] cRowLine;
    final ItemStack[][] cIcon;
    String cLanes;
    final String[] cLaneInfo;
    final ItemStack[] cLaneIcon;
    final String[] cLaneWarn;

    /**
     * Indexed by clientLaneState, so every lane state must stay within 0..3. Index 1 is also used
     * for the hatch's own lane.
     */
    static final int[] LANE_STATE_COLORS = { -13619152, -16755712, -9813504, -7077888 };

    /**
     * Translucent overlay drawn over a widget's background while the pointer is on it.
     */
    static final IDrawable HOVER = (context, x, y, w, h, theme) -> GuiDraw.drawRect(x, y, w, h, 1090519039);

    private ParentWidget<?> createLanePage(PanelSyncManager sm) {
        final ParentWidget<?> page = new ParentWidget<>().size(78, 168);
        // The server sends laneString(); the client only keeps the last received value in cLanes.
        sm.syncValue("cyc_lanes", new StringSyncValue(() -> isServer() ? laneString() : cLanes, v -> cLanes = v));
        // Read-only view of the 36 pattern slots; clicks go to the button placed over each slot.
        final var shownPattern = new com.cleanroommc.modularui.utils.item.ItemStackHandler(pattern);
        // 36 slots in 4 columns and 9 rows of 18 pixels. For example, slot 5 sits at column 1, row
        // 1, which is (21, 21). The last row ends at 3 + 9 * 18 = 165, inside the page height of
        // 168.
        for (int i = 0; i < 36; i++) {
            final int ii = i;
            int sx = 3 + (i % 4) * 18;
            int sy = 3 + (i / 4) * 18;
            var slot = new LaneSlot(i)
                    .slot(
                            new com.cleanroommc.modularui.widgets.slot.ModularSlot(shownPattern, i)
                                    .accessibility(false, false))
                    .background(GTGuiTextures.SLOT_ITEM_STANDARD,
                                laneSlotBackground(i));
            page.child(slot.pos(sx, sy));
            // Left click steps the slot's lane forward, right click steps it
            // back, middle click clears it; scrolling steps it as well.
            var ih = new com.cleanroommc.modularui.value.sync.InteractionSyncHandler()
                    .setOnMousePressed(d -> {
                        // Lane changes are applied on the server only; the client result arrives
                        // through the lane sync.
                        if (sm.isClient()) return;
                        if (d.mouseButton == 2) setPatternLane(ii, 0);
                        else if (d.mouseButton == 0 || d.mouseButton == 1)
                            stepPatternLane(ii, d.mouseButton == 0 ? 1 : -1);
                    })
                    .setOnMouseScroll(d -> {
                        if (sm.isClient()) return;
                        // A scroll with no direction does nothing. Otherwise the sign of the value
                        // picks forward or back.
                        if (d.mouseButton == 0) return;
                        stepPatternLane(ii, d.mouseButton > 0 ? 1 : -1);
                    });
            // Each slot needs its own sync key, so the index is part of the name.
            sm.syncValue("cyc_pbtn" + i, ih);
            // Sits exactly over the slot with an empty background, so the slot stays visible and
            // this button takes the clicks.
            page.child(new ButtonWidget<>()
                    .name("cyc_pbtn" + ii)
                    .syncHandler(ih)
                    .background(IDrawable.EMPTY)
                    .hoverBackground(HOVER)
                    .tooltipDynamic(t -> laneSlotTooltip(ii, t))
                    .tooltipAutoUpdate(true)
                    .pos(sx, sy).size(18, 18));
        }
        return page;
    }

    private ParentWidget<?> createBindPage(PanelSyncManager sm) {
        final ParentWidget<?> page = new ParentWidget<>().size(78, 168);

        // Server side: the last bind/unbind message per lane and the tick until which it is shown.
        final String[] warn = new String[9];
        // Indexed by lane number. Entry 0 is never used because lane 0 has no button.
        final long[] warnUntil = new long[9];

        // Lane 0 is the hatch's own lane; it has no bind button.
        page.child(
                new TextWidget(IKey.str("0"))
                        .pos(3, 3 + 5).size(7, 9));
        page.child(
                new TextWidget(IKey.dynamic(() -> LangManager.translateToLocal("proghatches.cyclic.lane.self.short")))
                        .color(LANE_STATE_COLORS[1])
                        .tooltipBuilder(this::selfRowTooltip)
                        .pos(11, 3 + 5).size(45, 9));
        page.child(
                IDrawable.of(GTGuiTextures.SLOT_ITEM_STANDARD, laneRing(0), SELF_ICON.asIcon().size(14, 13))
                        .asWidget()
                        .tooltipBuilder(this::selfRowTooltip)
                        .pos(57, 3).size(18, 18));

        IDrawable stick = new ItemDrawable(ItemList.Tool_DataStick.get(1)).asIcon().size(14, 14);

        for (int l = 1; l <= 8; l++) {
            final int ll = l;
            // Lane l is drawn one row below lane l-1. Lane 0 is at y = 3 and lane 8 at y = 147.
            final int y = 3 + l * 18;
            sm.syncValue("cyc_wrn" + l, new StringSyncValue(() -> {
                // The client always hands back a non-null string, so an unset message reads as
                // empty.
                if (!isServer()) return cLaneWarn[ll] == null ? "" : cLaneWarn[ll];
                // Runs on the server. A message is sent only while the current world tick is
                // before its expiry; after that an empty string clears it.
                long now = getBaseMetaTileEntity().getWorld().func_82737_E();
                return warn[ll] != null && now < warnUntil[ll] ? warn[ll] : "";
            }, v -> cLaneWarn[ll] = v));
            sm.syncValue("cyc_lbl" + l,
                    new StringSyncValue(() -> isServer() ? laneInfo(ll) : cLaneInfo[ll], v -> cLaneInfo[ll] = v));
            sm.syncValue("cyc_lico" + l,
                    GenericSyncValue.builder(ItemStack.class)
                            .getter(() -> isServer() ? laneIcon(ll) : cLaneIcon[ll])
                            .setter(v -> cLaneIcon[ll] = v)
                            .adapter(ByteBufAdapters.ITEM_STACK)
                            .nullable()
                            .build());
            {
                page.child(
                        new TextWidget(IKey.str(String.valueOf(l)))
                                .pos(3, y + 5).size(7, 9));
                page.child(
                        IKey.dynamic(() -> laneShort(ll))
                                .asWidget()
                                .color(() -> LANE_STATE_COLORS[clientLaneState(ll)])
                                .tooltipDynamic(t -> laneRowTooltip(ll, t))
                                .tooltipAutoUpdate(true)
                                .pos(11, y + 5).size(45, 9));
                // Shift-click unbinds the lane, a plain click binds it; the
                // returned message is shown for 100 ticks.
                var bh = new com.cleanroommc.modularui.value.sync.InteractionSyncHandler()
                        .setOnMousePressed(d -> {
                            if (sm.isClient()) return;
                            // bindLane receives the clicking player. Both calls return the message
                            // to show, which may be null.
                            String w = d.shift ? unbindLane(ll) : bindLane(ll, sm.getPlayer());
                            warn[ll] = w;
                            // Expiry is 100 ticks after the click, compared with the same world
                            // tick in the getter above.
                            warnUntil[ll] = getBaseMetaTileEntity().getWorld().func_82737_E() + 100L;
                        });
                sm.syncValue("cyc_wrm" + l, bh);
                // Shows the bound machine's icon, or a data stick while the lane is unbound.
                var icon = new com.cleanroommc.modularui.drawable.ItemDrawable();
                // One ItemDrawable per lane is reused. Its item is replaced each time the overlay
                // is drawn.
                IDrawable machine = icon.asIcon().size(14, 14);
                IDrawable unbound = IDrawable.of(GTGuiTextures.BUTTON_STANDARD, laneRing(l));
                IDrawable bound = IDrawable.of(GTGuiTextures.SLOT_ITEM_STANDARD, laneRing(l));
                IDrawable unboundHover = IDrawable.of(unbound, HOVER);
                IDrawable boundHover = IDrawable.of(bound, HOVER);
                // An unbound lane shows a plain button background; a bound lane shows a slot
                // background.
                page.child(new ButtonWidget<>()
                        .name("cyc_wire" + l)
                        .syncHandler(bh)
                        .background(new com.cleanroommc.modularui.drawable.DynamicDrawable(
                                () -> clientLaneState(ll) == 0 ? unbound : bound))
                        .hoverBackground(new com.cleanroommc.modularui.drawable.DynamicDrawable(
                                () -> clientLaneState(ll) == 0 ? unboundHover : boundHover))
                        .overlay(new com.cleanroommc.modularui.drawable.DynamicDrawable(() -> {
                            // State 0 means unbound. A bound lane with no synced icon yet draws no
                            // overlay.
                            if (clientLaneState(ll) == 0) return stick;
                            if (cLaneIcon[ll] == null) return null;
                            icon.setItem(cLaneIcon[ll]);
                            return machine;
                        }))
                        .tooltipDynamic(t -> laneRowTooltip(ll, t))
                        .tooltipAutoUpdate(true)
                        .pos(57, y).size(18, 18));
            }
        }
        return page;
    }

    private ParentWidget<?> createBalancingPage(PanelSyncManager sm) {
        final ParentWidget<?> page = new ParentWidget<>().size(78, 168);
        final var groupController = new com.cleanroommc.modularui.widgets.PagedWidget.Controller();

        // One page per group, selected by the tab strip above it.
        var groups = new com.cleanroommc.modularui.widgets.PagedWidget<>()
                .controller(groupController)
                .pos(0, 21).size(78, 147);
        // Four groups with eight rows each give 32 seed slots, indexed g * 8 + r.
        for (int g = 0; g < 4; g++) {
            final int gg = g;
            groups.addPage(createGroupPage(sm, g));
            var dot = new com.cleanroommc.modularui.widgets.PageButton(g, groupController) {

                @Override
                public com.cleanroommc.modularui.api.widget.Interactable.Result onMousePressed(
                        int mouseButton) {
                    // Drop text field focus when switching groups.
                    this.getContext().removeFocus();
                    return super.onMousePressed(mouseButton);
                }
            }
                    .background(
                            true,
                            GTGuiTextures.BUTTON_STANDARD_PRESSED,
                            groupStripes(g, 4, 1.5f, 0xA0000000))
                    .background(
                            false,
                            GTGuiTextures.BUTTON_STANDARD,
                            groupStripes(g, 4, 1.5f, 0x50000000))
                    .overlay(com.cleanroommc.modularui.api.drawable.IKey.str(
                            String.valueOf(g + 1)).color(com.cleanroommc.modularui.utils.Color.WHITE.main).shadow(true))
                    .tooltipDynamic(t -> groupTooltip(gg, t))
                    .tooltipAutoUpdate(true)
                    .pos(3 + g * 18, 3).size(18, 16);
            page.child(dot);
        }
        page.child(groups);
        return page;
    }

    private ParentWidget<?> createGroupPage(PanelSyncManager sm, int g) {
        // h = 18 * 8 + 3 = 147, matching the 147-pixel height of the group pager.
        final int RH = 18;
        int h = RH * 8 + 3;
        final ParentWidget<?> page = new ParentWidget<>().size(78, h);
        page.child(
                IKey.dynamic(() -> groupHeader(g)).asWidget()
                        .color(() -> levelColor(g))
                        .alignment(com.cleanroommc.modularui.utils.Alignment.Center)
                        .background(groupStripes(g, 4, 1.5f, 0x20000000))
                        .tooltipDynamic(t -> groupTooltip(g, t))
                        .tooltipAutoUpdate(true)
                        .pos(3, 0).size(72, 11));
        ListWidget<IWidget, ?> list = new ListWidget<>();
        // The list starts below the 11-pixel header and is h - 16 = 131 pixels tall, so not all 8
        // rows fit without scrolling.
        list.crossAxisAlignment(Alignment.CrossAxis.START)
                .pos(3, 13).size(72, h - 16);
        for (int r = 0; r < 8; r++) {
            list.child(createRow(sm, g, r));
        }
        page.child(list);
        return page;
    }

    private IWidget createRow(PanelSyncManager sm, int g, int r) {
        // Sync keys include both group and row so the 32 rows never collide.
        sm.syncValue("cyc_row" + g + "_" + r,
                new StringSyncValue(() -> isServer() ? serverRowLine(g, r) : cRowLine[g][r], v -> cRowLine[g][r] = v));
        sm.syncValue("cyc_rico" + g + "_" + r,
                GenericSyncValue.builder(ItemStack.class)
                        .getter(() -> isServer() ? serverRowIcon(g, r) : cIcon[g][r])
                        .setter(v -> cIcon[g][r] = v)
                        .adapter(ByteBufAdapters.ITEM_STACK)
                        .nullable()
                        .build());
        var row = new ParentWidget<>().size(68, 37);
        // Only the rows the group actually has are shown.
        row.setEnabledIf(w -> r < cRows[g]);

        row.child(new ItemDisplayWidget()
                .item(new ObjectValue.Dynamic<>(ItemStack.class, () -> cIcon[g][r], v -> {}))
                .background(GTGuiTextures.SLOT_ITEM_STANDARD)
                .tooltipDynamic(t -> {
                    // No tooltip is added when the decoded row text is empty.
                    String s = decode(cRowLine[g][r]);
                    if (!s.isEmpty()) addLines(t, s);
                })
                .tooltipAutoUpdate(true)
                .pos(0, 0).size(18, 18));

        // Target amount, limited to 2^53 - 1
        row.child(new TextFieldWidget()
                .value(new LongSyncValue(
                        () -> isServer() ? getSetting(g, r).target : cTarget[g][r],
                        v -> {
                            // Only the server stores the value; allowC2S lets a client edit reach
                            // this setter on the server.
                            if (isServer()) setTarget(g, r, v);
                            else cTarget[g][r] = v;
                        }).allowC2S())
                .formatAsInteger(true).numbersLong(0L, 9007199254740991L)
                .setTextColor(com.cleanroommc.modularui.utils.Color.WHITE.main)
                .background(GTGuiTextures.BACKGROUND_TEXT_FIELD)
                .tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.target"))
                .pos(19, 1).size(30, 16));

        // Seed item slot, shown on item rows.
        row.child(new ItemSlot()
                .slot(new ModularSlot(seedInput, g * 8 + r).accessibility(true, false))
                .background(GTGuiTextures.SLOT_ITEM_STANDARD)
                .tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.seedslot"))
                .setEnabledIf(w -> !rowIsFluid(g, r))
                .pos(50, 0).size(18, 18));

        // Seed fluid slot, shown on fluid rows in place of the item slot.
        // Clicks with a fluid container go to clickFluidItem first.
        row.child(new FluidSlot() {

            @Override
            protected void addToolTip(RichTooltip tooltip) {
                addLangLines(tooltip, "proghatches.cyclic.seedslot.fluid");
            }
        }.syncHandler(new FluidSlotSyncHandler(new SeedTank(g, r)) {

            @Override
            protected void tryClickContainer(com.cleanroommc.modularui.utils.MouseData mouseData) {
                // clickFluidItem gets the first chance at a container click, with a flag for the
                // left button. If it returns false, the default container handling runs. The slot
                // cannot be drained, and it accepts only fluids that fluidMatchesRow allows.
                if (!clickFluidItem(g, r, mouseData.mouseButton == 0, getSyncManager()))
                    super.tryClickContainer(mouseData);
            }
        }.canDrainSlot(false).filter(fs -> fluidMatchesRow(g, r, fs)))
                .background(GTGuiTextures.SLOT_FLUID_STANDARD)
                .setEnabledIf(w -> rowIsFluid(g, r))
                .pos(50, 0).size(18, 18));

        // Output / Input toggles
        row.child(new ToggleButton()
                .value(new BooleanSyncValue(
                        () -> isServer() ? getSetting(g, r).output : cOut[g][r],
                        v -> {
                            // Same ownership as the target field: the server applies the value and
                            // the client keeps a copy.
                            if (isServer()) setOutput(g, r, v);
                            else cOut[g][r] = v;
                        }).allowC2S())
                .overlay(true, GTGuiTextures.OVERLAY_BUTTON_CHECKMARK)
                .overlay(false, GTGuiTextures.OVERLAY_BUTTON_CROSS)
                .tooltipBuilder(true, t -> addLangLines(t, "proghatches.cyclic.output"))
                .tooltipBuilder(false, t -> addLangLines(t, "proghatches.cyclic.output.off"))
                .pos(1, 19).size(16, 16));

        row.child(new ToggleButton()
                .value(new BooleanSyncValue(
                        () -> isServer() ? getSetting(g, r).input : cIn[g][r],
                        v -> {
                            if (isServer()) setInput(g, r, v);
                            else cIn[g][r] = v;
                        }).allowC2S())
                .overlay(true, GTGuiTextures.OVERLAY_BUTTON_CHECKMARK)
                .overlay(false, GTGuiTextures.OVERLAY_BUTTON_CROSS)
                .tooltipBuilder(true, t -> addLangLines(t, "proghatches.cyclic.input"))
                .tooltipBuilder(false, t -> addLangLines(t, "proghatches.cyclic.input.off"))
                .pos(52, 19).size(16, 16));

        // tolerance % + unit
        row.child(new TextFieldWidget()
                .value(new IntSyncValue(
                        () -> isServer() ? getSetting(g, r).tol : cTol[g][r],
                        v -> {
                            // The field limits input to 0..100 before the value reaches setTol.
                            if (isServer()) setTol(g, r, v);
                            else cTol[g][r] = v;
                        }).allowC2S())
                .formatAsInteger(true).numbersInt(0, 100)
                .setTextColor(com.cleanroommc.modularui.utils.Color.WHITE.main)
                .background(GTGuiTextures.BACKGROUND_TEXT_FIELD)
                .tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.tolerance"))
                .pos(19, 19).size(26, 16));
        row.child(new TextWidget(IKey.str("%"))
                .pos(46, 23).size(6, 9));
        return row;
    }
}
