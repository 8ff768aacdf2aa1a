package reobf.proghatches.gt.metatileentity;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.drawable.GuiDraw;
import com.cleanroommc.modularui.drawable.GuiTextures;
import com.cleanroommc.modularui.drawable.ItemDrawable;
import com.cleanroommc.modularui.drawable.UITexture;
import com.cleanroommc.modularui.screen.RichTooltip;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.StringSyncValue;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.PageButton;
import com.cleanroommc.modularui.widgets.PagedWidget;

import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.modularui2.GTGuiTextures;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.common.gui.modularui.util.PatternSlot;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.item.ItemStack;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalyzer;
import reobf.proghatches.gt.metatileentity.cycle.CycleItemSetting;
import reobf.proghatches.gt.metatileentity.cycle.CyclePattern;
import reobf.proghatches.lang.LangManager;

@IMetaTileEntity.SkipGenerateDescription
public class CyclicPatternDualInputHatch extends PatternDualInputHatch {

    // Instance bound to an outer hatch: fluid support and page come from the owner.
    public class CInst extends CyclicPatternDualInputHatch {
        public CInst(String mName, byte mTier, int slots, String[] d, ITexture[][][] t, boolean mf, int bn) {
            super(mName, mTier, slots, d, t, mf, bn);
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

    final int[] patternLane;
    final int[][] laneOffset;
    final ItemStack[] laneIconSeen;

    static final class SeedState {
        long stock;
        long owed;
        long flight;
        long borrowed;
    }

    static final class CycSetting {
        long target;
        boolean output = true;
        boolean input;
        int tol = 5;

        CycleItemSetting toCore() {
            return new CycleItemSetting(target, output, input, tol);
        }
    }

    static final class AnalysisRun {
        final List<List<CyclePattern<SKey>>> pats = new ArrayList<>();
        int group;
        boolean second;
        boolean redo;
        boolean withdrawn;
        CycleAnalyzer.Job<SKey> job;
    }

    final int[] cRows;
    final String[] cReport;
    final String[] cSummary;
    final int[] cLevel;

    static final int[] LEVEL_COLORS = {-13619152, -16755712, -9813504, -7077888};
    String cLanes;
    final String[] cLaneInfo;
    final ItemStack[] cLaneIcon;
    final String[] cLaneWarn;

    // Clips polygon (xs, ys) of n vertices against the half plane nx*x + ny*y >= c;
    // writes the result into (ox, oy) and returns its vertex count.
    private static int clipHalfPlane(float[] xs, float[] ys, int n, float nx, float ny, float c, float[] ox, float[] oy) {
        // Each edge can emit at most two vertices, so ox and oy need room for 2 * n points. They
        // must be separate from xs and ys, because the input is still being read while the output
        // is written. When n is 0, this returns 0.
        int m = 0;
        for (int i = 0; i < n; i++) {
            // The last vertex pairs with vertex 0, which closes the polygon.
            int j = (i + 1) % n;
            float di = nx * xs[i] + ny * ys[i] - c;
            float dj = nx * xs[j] + ny * ys[j] - c;
            // Vertices on the boundary (di == 0) count as inside and are kept.
            if (di >= 0.0F) {
                ox[m] = xs[i];
                oy[m++] = ys[i];
            }
            // Strict sign tests keep a vertex lying exactly on the line from adding a second copy
            // as an intersection. Because the signs are opposite, di - dj is never zero. For
            // example, di = 2 and dj = -1 give t = 2/3.
            if (di > 0.0F && dj < 0.0F || di < 0.0F && dj > 0.0F) {
                float t = di / (di - dj);
                ox[m] = xs[i] + t * (xs[j] - xs[i]);
                oy[m++] = ys[i] + t * (ys[j] - ys[i]);
            }
        }
        return m;
    }

    private String groupTitle(int g) {
        return groupTitle(g, groupStart(g), groupStop(g));
    }

    private static String groupTitle(int g, int start, int stop) {
        return start == stop
                ? LangManager.translateToLocalFormatted("proghatches.cyclic.group.empty", g + 1)
                : LangManager.translateToLocalFormatted("proghatches.cyclic.group", g + 1, start + 1, stop);
    }

    // The synced summary always yields at least two lines.
    private String[] summaryLines(int g) {
        String[] p = decode(cSummary[g]).split("\n", -1);
        // The -1 limit keeps trailing empty lines. A summary without a newline, including an empty
        // one, is padded so that index 1 exists.
        return p.length >= 2 ? p : new String[]{p[0], ""};
    }

    // Short group label followed by the second summary line with formatting codes stripped.
    private String groupHeader(int g) {
        // This removes each section sign together with the formatting character after it.
        return jvmdowngrader$concat$groupHeader$1(LangManager.translateToLocalFormatted("proghatches.cyclic.group.short",
                g + 1), summaryLines(g)[1].replaceAll("\u00a7.", ""));
    }

    private int levelColor(int g) {
        // The synced level is clamped into 0..3, so an unexpected value cannot index past
        // LEVEL_COLORS.
        return LEVEL_COLORS[Math.max(0, Math.min(LEVEL_COLORS.length - 1, cLevel[g]))];
    }

    private void groupTooltip(int g, RichTooltip t) {
        t.addLine(IKey.str(groupTitle(g)));
        for (String s : summaryLines(g)) {
            if (!s.isEmpty()) {
                t.addLine(IKey.str(s));
            }
        }
        String rep = decode(cReport[g]);
        if (!rep.isEmpty()) {
            addLines(t, rep);
        }
    }

    // Splits on real newlines as well as literal "\n" sequences from lang files.
    private static void addLines(RichTooltip t, String s) {
        // This matches either a newline character or a backslash followed by 'n'. Trailing empty
        // lines are dropped by split.
        for (String line : s.split("\n|\\\\n")) {
            t.addLine(IKey.str(line));
        }
    }

    private static void addLangLines(RichTooltip t, String key) {
        addLines(t, LangManager.translateToLocal(key));
    }

    @Override
    protected int addExtraPatternWindowPages(PanelSyncManager sm, PagedWidget<?> paged, ParentWidget<?> tabs,
            PagedWidget.Controller controller, int firstIndex) {
        // Per-group values: the server computes them, the client keeps the received copy.
        for (int g = 0; g < 4; g++) {
            // This is a per-iteration copy so the sync lambdas capture a fixed group index.
            int gg = g;
            sm.syncValue(jvmdowngrader$concat$addExtraPatternWindowPages$1(g),
                    new StringSyncValue(() -> isServer() ? serverSummary(gg) : cSummary[gg],
                    v -> cSummary[gg] = v));
            sm.syncValue(jvmdowngrader$concat$addExtraPatternWindowPages$2(g),
                    new IntSyncValue(() -> isServer() ? serverLevel(gg) : cLevel[gg], v -> cLevel[gg] = v));
            sm.syncValue(jvmdowngrader$concat$addExtraPatternWindowPages$3(g),
                    new StringSyncValue(() -> isServer() ? serverReport(gg) : cReport[gg],
                    v -> cReport[gg] = v));
            sm.syncValue(jvmdowngrader$concat$addExtraPatternWindowPages$4(g),
                    new IntSyncValue(() -> isServer() ? rowCount(gg) : cRows[gg], v -> cRows[gg] = v));
        }
        tabs.child(new PageButton(firstIndex, controller).tab(GuiTextures.TAB_RIGHT, 0)
                .overlay(GTGuiTextures.OVERLAY_BUTTON_CYCLIC.asIcon().size(16, 16))
                .tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.tab.balancing")));
        paged.addPage(createBalancingPage(sm));
        tabs.child(new PageButton(firstIndex + 1, controller)
                .name("cyclic_lanes_tab").tab(GuiTextures.TAB_RIGHT, 0)
                .overlay(new ItemDrawable(ItemList.Conveyor_Module_LV.get(1L)).asIcon()
                .size(16, 16)).tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.tab.lanes")));
        paged.addPage(createLanePage(sm));
        tabs.child(new PageButton(firstIndex + 2, controller)
                .name("cyclic_bind_tab").tab(GuiTextures.TAB_RIGHT, 0)
                .overlay(new ItemDrawable(ItemList.Tool_DataStick.get(1L)).asIcon()
                .size(16, 16)).tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.tab.bind")));
        paged.addPage(createBindPage(sm));
        tabs.child(new PageButton(firstIndex + 3, controller)
                .name("cyclic_config_tab").tab(GuiTextures.TAB_RIGHT, 0)
                .overlay(new ItemDrawable(GTOreDictUnificator.get(OrePrefixes.gearGt, Materials.Iron,
                1L)).asIcon().size(18, 18)).tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.tab")));
        paged.addPage(createGeneralPage(sm));
        // This must equal the number of pages added above, because the tab indices run from
        // firstIndex to firstIndex + 3.
        return 4;
    }

    /**
     * There are nine colors, one per lane 0..8; clientLane clamps to this range before indexing.
     */
    static final int[] LANE_COLORS = {-16777216, -16777046, -16733696, -16733526, -5636096, -5635926, -22016, -11184641,
            -11141291};
    /**
     * Both arrays are indexed by the lane state 0..3, in the same order as LANE_STATE_KEYS.
     */
    static final int[] LANE_STATE_COLORS = {-13619152, -16755712, -9813504, -7077888};
    static final String[] LANE_TIP_COLORS = {"", "\u00a7a", "\u00a76", "\u00a7c"};
    static final String[] LANE_STATE_KEYS = {"unbound", "ok", "unloaded", "invalid"};
    static final int LANE_WARN_TICKS = 100;

    // One digit character per pattern slot, '0' + lane.
    private String laneString() {
        StringBuilder sb = new StringBuilder(patternLane.length);
        for (int v : patternLane) {
            // 48 is '0', so lanes 0..8 become the digits '0'..'8'. This only round-trips through
            // clientLane while lanes stay within 0..8.
            sb.append((char) (48 + v));
        }
        return sb.toString();
    }

    private int clientLane(int slot) {
        // Slots past the end of the synced string, such as before the first sync, read as lane 0.
        // Any other character is clamped into 0..8.
        return slot < cLanes.length() ? Math.max(0, Math.min(8, cLanes.charAt(slot) - 48)) : 0;
    }

    // "state" or "state,x,y,z" with the absolute position of the bound hatch.
    String laneInfo(int lane) {
        int s = laneState(lane);
        // Unbound lanes send only the state, so laneTargetName finds fewer than four fields and
        // shows no position.
        if (s == 0) {
            return "0";
        }
        IGregTechTileEntity me = getBaseMetaTileEntity();
        int[] o = laneOffset[lane];
        // laneOffset is relative to this hatch. For example, a hatch at (100, 64, -20) with offset
        // (3, 0, -1) reports the position 103, 64, -21.
        return jvmdowngrader$concat$laneInfo$1(s, me.getXCoord() + o[0], me.getYCoord() + o[1], me.getZCoord() + o[2]);
    }

    // Keeps the last seen icon while the bound hatch is unloaded, drops it otherwise.
    ItemStack laneIcon(int lane) {
        int s = laneState(lane);
        // State 1 is "ok" and state 2 is "unloaded" in LANE_STATE_KEYS. Only a loaded target
        // refreshes the icon.
        if (s == 1) {
            BufferedDualInputHatch t = laneHatch(lane);
            ItemStack ic = t.getMachineCraftingIcon();
            // When the target has no crafting icon, its own item form is used instead.
            laneIconSeen[lane] = ic != null ? ic : t.getStackForm(1L);
        } else if (s != 2) {
            laneIconSeen[lane] = null;
        }
        return laneIconSeen[lane];
    }

    private int clientLaneState(int lane) {
        String s = cLaneInfo[lane];
        if (s != null && !s.isEmpty()) {
            // Only the leading state digit is read. Anything outside 0..3 falls back to 0
            // (unbound), so LANE_STATE_KEYS and LANE_TIP_COLORS are never indexed out of range.
            int v = s.charAt(0) - 48;
            return v >= 0 && v < LANE_STATE_KEYS.length ? v : 0;
        }
        return 0;
    }

    private String laneShort(int lane) {
        return LangManager.translateToLocal(jvmdowngrader$concat$laneShort$1(LANE_STATE_KEYS[clientLaneState(lane)]));
    }

    private String laneTargetName(int lane) {
        if (clientLaneState(lane) == 0) {
            return null;
        }
        // The -1 limit keeps empty coordinate fields, so the length check sees every
        // comma-separated field.
        String[] p = cLaneInfo[lane].split(",", -1);
        if (p.length < 4) {
            return null;
        }
        ItemStack ic = cLaneIcon[lane];
        return ic == null ? LangManager.translateToLocalFormatted("proghatches.cyclic.lane.pos", p[1], p[2], p[3])
                : LangManager.translateToLocalFormatted("proghatches.cyclic.lane.target", ic.func_82833_r(), p[1], p[2],
                p[3]);
    }

    private String laneTargetText(int lane) {
        // Lane 0 is this hatch itself and is never bound to another one.
        if (lane == 0) {
            return LangManager.translateToLocal("proghatches.cyclic.lane.self");
        }
        int s = clientLaneState(lane);
        String name = s == 1 ? laneTargetName(lane) : null;
        if (name != null) {
            return name;
        }
        // Unloaded targets are shown in gold; unbound and invalid ones are shown in red.
        return jvmdowngrader$concat$laneTargetText$1(s == 2 ? "\u00a76" : "\u00a7c", laneShort(lane));
    }

    private void laneRowTooltip(int lane, RichTooltip t) {
        t.addLine(IKey.str(LangManager.translateToLocalFormatted("proghatches.cyclic.lane.title", lane)));
        int s = clientLaneState(lane);
        t.addLine(IKey.str(jvmdowngrader$concat$laneTargetText$1(LANE_TIP_COLORS[s],
                LangManager.translateToLocal(jvmdowngrader$concat$laneRowTooltip$1(LANE_STATE_KEYS[s])))));
        String name = laneTargetName(lane);
        if (name != null) {
            t.addLine(IKey.str(name));
        }
        String w = cLaneWarn[lane];
        if (w != null && !w.isEmpty()) {
            t.addLine(IKey.str(jvmdowngrader$concat$laneRowTooltip$3(LangManager.translateToLocal(jvmdowngrader$concat$laneRowTooltip$2(w)))));
        }
    }

    private void selfRowTooltip(RichTooltip t) {
        t.addLine(IKey.str(LangManager.translateToLocalFormatted("proghatches.cyclic.lane.title", 0)));
        t.addLine(IKey.str(LangManager.translateToLocal("proghatches.cyclic.lane.self.bind")));
    }

    // Holding shift on the client shows the patterns instead of their lanes.
    private boolean showPattern() {
        // The server never reports shift as held, so it always takes the lane view.
        return !isServer() && Interactable.hasShiftDown();
    }

    private void laneSlotTooltip(int slot, RichTooltip t) {
        if (showPattern()) {
            if (pattern[slot] != null) {
                t.addFromItem(pattern[slot]);
            }
            return;
        }
        int lane = clientLane(slot);
        t.addLine(IKey.str(LangManager.translateToLocalFormatted("proghatches.cyclic.lane.line", lane,
                laneTargetText(lane))));
        addLangLines(t, "proghatches.cyclic.lane.click");
    }

    // Cycles the slot's lane through 0..8 in the given direction.
    void stepPatternLane(int slot, int dir) {
        if (slot >= 0 && slot < patternLane.length) {
            // floorMod wraps in both directions: lane 0 with dir -1 becomes 8, and lane 8 with dir
            // +1 becomes 0. The modulus 9 must match the nine LANE_COLORS. Slots out of range are
            // ignored.
            setPatternLane(slot, Math.floorMod(patternLane[slot] + dir, 9));
            return;
        }
    }

    static final IDrawable HOVER = (context, x, y, w, h, theme) -> GuiDraw.drawRect(x, y, w, h, 1090519039);
    static final UITexture SELF_ARROW = GTGuiTextures.PICTURE_ARROW_WHITE_DOWN.withColorOverride(-1);
    static final UITexture SELF_ARROW_SHADOW = GTGuiTextures.PICTURE_ARROW_WHITE_DOWN.withColorOverride(-12632257);
    // Centered down arrow with a 10:16 aspect ratio and a one pixel shadow.
    static final IDrawable SELF_ICON = (context, x, y, w, h, theme) -> {
        // The arrow is fitted inside the box at 10:16 using integer division. A 16x16 box gives ah
        // = 16 and aw = 10, centered 3 pixels in from the left.
        int ah = Math.min(h, w * 16 / 10);
        int aw = ah * 10 / 16;
        int ax = x + (w - aw) / 2;
        int ay = y + (h - ah) / 2;
        SELF_ARROW_SHADOW.draw(context, ax + 1, ay + 1, aw, ah, theme);
        SELF_ARROW.draw(context, ax, ay, aw, ah, theme);
    };

    // One pixel frame inset by one pixel, in the lane's color.
    static IDrawable laneRing(int lane) {
        return (context, x, y, w, h, theme) -> {
            int c = LANE_COLORS[lane];
            // The vertical edges start at y + 2 and span h - 4, so the corners already drawn by
            // the horizontal edges are not drawn twice.
            GuiDraw.drawRect(x + 1, y + 1, w - 2, 1.0F, c);
            GuiDraw.drawRect(x + 1, y + h - 2, w - 2, 1.0F, c);
            GuiDraw.drawRect(x + 1, y + 2, 1.0F, h - 4, c);
            GuiDraw.drawRect(x + w - 2, y + 2, 1.0F, h - 4, c);
        };
    }

    private IDrawable laneSlotBackground(int slot) {
        return (context, x, y, w, h, theme) -> {
            int lane = clientLane(slot);
            // Lane 0 slots without a pattern, and every slot while shift is held, get only the
            // neutral stripes.
            if (!showPattern() && (lane != 0 || pattern[slot] != null)) {
                int c = LANE_COLORS[lane];
                // The outer border uses the lane's RGB at alpha 0xb0; the inner area uses the lane
                // color as it is.
                GuiDraw.drawRect(x, y, w, h, 0xb0000000 | c & 0xffffff);
                GuiDraw.drawRect(x + 1, y + 1, w - 2, h - 2, c);
                drawSlotStripes(slot, x, y, w, h, stripeColorOn(c));
                return;
            }
            drawSlotStripes(slot, x, y, w, h, 1342177280);
        };
    }

    // Pattern slot that renders the lane's target icon instead of the pattern unless shift is held.
    private final class LaneSlot extends PatternSlot {
        private final int index;

        LaneSlot(int index) {
            super();
            this.index = index;
        }

        @Override
        protected ItemStack getItemStackForRendering(ItemStack stack, boolean dragging) {
            if (CyclicPatternDualInputHatch.this.showPattern()) {
                return super.getItemStackForRendering(stack, dragging);
            }
            if (stack != null && !dragging) {
                int lane = CyclicPatternDualInputHatch.this.clientLane(index);
                // A pattern in lane 0 shows no item; draw overlays SELF_ICON in its place.
                if (lane == 0) {
                    return null;
                }
                ItemStack icon = CyclicPatternDualInputHatch.this.clientLaneState(lane)
                        == 0 ? null : CyclicPatternDualInputHatch.this.cLaneIcon[lane];
                // If the lane has no known target icon, the pattern itself is shown.
                return icon != null ? icon : stack;
            }
            return stack;
        }

        @Override
        protected void drawSlotAmountText(int amount, String format) {
            // Stack counts appear only in the pattern view, because a lane icon's count would be
            // misleading.
            if (CyclicPatternDualInputHatch.this.showPattern()) {
                super.drawSlotAmountText(amount, format);
            }
        }

        @Override
        public IDrawable getCurrentBackground(WidgetThemeEntry<?> widgetTheme) {
            // Occupied slots always use the background set on this widget, whatever the theme's
            // hover or default background is.
            return isSynced() && getSlot().func_75211_c() != null ? getBackground()
                    : super.getCurrentBackground(widgetTheme);
        }

        @Override
        public void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {
            super.draw(context, widgetTheme);
            // These conditions match the null returned for lane 0 in getItemStackForRendering, so
            // the arrow appears exactly where the item was hidden.
            if (isSynced()
                    && !CyclicPatternDualInputHatch.this.showPattern()
                    && getSlot().func_75211_c() != null
                    && CyclicPatternDualInputHatch.this.clientLane(index)
                    == 0) {
                SELF_ICON.draw(context, 1, 1, 16, 16, widgetTheme.getTheme());
            }
        }
    }
}
