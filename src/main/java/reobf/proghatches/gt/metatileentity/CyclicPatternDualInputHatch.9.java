package reobf.proghatches.gt.metatileentity;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IGuiAction;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.drawable.GuiDraw;
import com.cleanroommc.modularui.drawable.ItemDrawable;
import com.cleanroommc.modularui.screen.RichTooltip;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.utils.Color;
import com.cleanroommc.modularui.value.sync.BooleanSyncValue;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.InteractionSyncHandler;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widget.Widget;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ToggleButton;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.modularui2.GTGuiTextures;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalyzer;
import reobf.proghatches.gt.metatileentity.cycle.CycleItemSetting;
import reobf.proghatches.gt.metatileentity.cycle.CyclePattern;

@IMetaTileEntity.SkipGenerateDescription
public class CyclicPatternDualInputHatch extends PatternDualInputHatch {

    /**
     * Inner subclass of the hatch it lives in; supportsFluids and page defer to that enclosing
     * instance instead of this one's own settings.
     */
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

    int cycMultiplier = 1;
    boolean autoSeed = true;
    int autoSeedMult = 1;
    int autoSeedChanceMult = 4;
    int growthPercent = 50;
    /**
     * Three lane boundaries splitting the 36 lanes into four groups; group g covers lanes from the
     * previous boundary (0 for the first) up to its own (36 for the last), so the default is four
     * groups of 9.
     */
    final int[] groupEnd = {9, 18, 27};
    /**
     * Starts true so the first analysis always runs; the seed settings below set it again when
     * they change on the server.
     */
    boolean analysisDirty = true;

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

        /**
         * Argument order matches the CycleItemSetting constructor: target, output, input, tol.
         */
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

    // Slider with three handles that split the 36 lanes into four groups
    private final class GroupTrack extends Widget<GroupTrack> implements Interactable {
        private final IntSyncValue sync;
        /**
         * Working copy of the boundaries while a handle is held; groupEnd itself only changes once
         * the sanitized result comes back through the sync value.
         */
        private final int[] drag = new int[3];
        /**
         * Index of the handle being dragged, or -1 when none is held.
         */
        private int handle = -1;

        GroupTrack(IntSyncValue sync) {
            this.sync = sync;
            listenGuiAction((IGuiAction.MouseReleased) button -> {
                // With no handle held the release is left for other listeners.
                if (handle < 0) return false;
                handle = -1;
                // The drag is sanitized before packing, so a handle pulled past a neighbour never
                // reaches the sync value out of order.
                sync.setIntValue(packGroups(sanitizeGroups(drag)), true, true);
                return true;
            });
            tooltipDynamic(this::buildTooltip);
            tooltipAutoUpdate(true);
        }

        private int[] shown() {
            // Shows the saved boundaries until a drag starts, then the sanitized drag so the
            // preview matches what will be sent.
            return handle < 0 ? groupEnd : sanitizeGroups(drag);
        }

        /**
         * Each lane is 2 px wide after a 1 px border, clamped to 0..36; for example x=19 gives 9
         * and x=20 rounds 9.5 up to 10.
         */
        private int unitAt(int mx) {
            return Math.max(0, Math.min(36, Math.round((mx - 1) / 2f)));
        }

        private void buildTooltip(RichTooltip t) {
            addLangLines(t, "proghatches.cyclic.groups");
            int[] e = shown();
            for (int g = 0; g < 4; g++) {
                t.addLine(IKey.str(groupTitle(g, g == 0 ? 0 : e[g - 1], g == 3 ? 36 : e[g])));
            }
        }

        @Override
        public Result onMousePressed(int mouseButton) {
            // Only the left button starts a drag.
            if (mouseButton != 0) return Result.IGNORE;
            // Each press starts from the saved boundaries, so an earlier drag that was never
            // released leaves nothing behind.
            System.arraycopy(groupEnd, 0, drag, 0, drag.length);
            int u = unitAt(getContext().getMouseX());
            handle = 0;
            for (int i = 1; i < drag.length; i++)
                if (Math.abs(drag[i] - u) < Math.abs(drag[handle] - u)) handle = i;
            drag[handle] = u;
            return Result.SUCCESS;
        }

        @Override
        public void onMouseDrag(int mouseButton, long timeSinceClick) {
            if (handle >= 0) drag[handle] = unitAt(getContext().getMouseX());
        }

        @Override
        public void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {
            int[] e = shown();
            int h = getArea().height;
            GTGuiTextures.SLOT_ITEM_STANDARD.draw(context, 0, 2, getArea().width, h - 4, widgetTheme.getTheme());
            for (int g = 0; g < 4; g++) {
                int a = g == 0 ? 0 : e[g - 1];
                int b = g == 3 ? 36 : e[g];
                int w = (b - a) * 2;
                // A group with no lanes is skipped so it draws no stripes and no count.
                if (w <= 0) continue;
                drawStripes(g, 1 + a * 2, 3, w, h - 6, 3f, 1f, 0x50000000);
                String n = String.valueOf(b - a);
                int tw = Minecraft.func_71410_x().field_71466_p.func_78256_a(n);
                // The lane count is drawn only when its text fits inside the group's width.
                if (tw + 1 <= w) GuiDraw.drawText(n, 1 + a * 2 + (w - tw + 1) / 2, 3, 1f, Color.WHITE.main, true);
            }
            // Fixed tick marks every 9 lanes (at x = 1 + 18k), the positions of the default
            // boundaries.
            for (int k = 1; k < 4; k++) GuiDraw.drawRect(1 + k * 9 * 2, h - 2, 1, 2, 0xFF555555);
            for (int i = 0; i < e.length; i++) {
                int x = 1 + e[i] * 2;
                GTGuiTextures.BUTTON_STANDARD.draw(context, x - 2, 0, 4, h, widgetTheme.getTheme());
                // Highlights the handle whose shown position equals the one being dragged.
                if (handle >= 0 && e[i] == drag[handle]) {
                    GuiDraw.drawRect(x - 1, 1, 2, h - 2, 0x80FFFFFF);
                }
            }
        }
    }

    private ParentWidget<?> createGeneralPage(PanelSyncManager sm) {
        ParentWidget<?> page = new ParentWidget<>().size(78, 168);
        for (int g = 0; g < 4; g++) {
            final int gg = g;
            page.child(new Widget<>()
                    .background(GTGuiTextures.SLOT_ITEM_STANDARD, groupStripes(g, 3f, 1f, 0x50000000))
                    .pos(3, 4 + g * 11).size(9, 9));
            page.child(IKey.dynamic(() -> groupHeader(gg)).asWidget()
                    .color(() -> levelColor(gg))
                    .tooltipDynamic(t -> groupTooltip(gg, t))
                    .tooltipAutoUpdate(true)
                    .pos(13, 4 + g * 11).size(62, 10));
        }
        IntSyncValue groups = new IntSyncValue(() -> packGroups(groupEnd), v ->{
            // The server applies the value through setGroups; the client only copies it for
            // display.
            if(isServer())setGroups(unpackGroups(v));
            else System.arraycopy(unpackGroups(v), 0, groupEnd, 0, groupEnd.length);
        }).allowC2S();
        sm.syncValue("cyc_groups", groups);
        page.child(new GroupTrack(groups).pos(2, 50).size(74, 14));
        InteractionSyncHandler sh = new InteractionSyncHandler()
                .setOnMousePressed(d -> {
                    // Seeds are synced only on the server side of the interaction.
                    if (!sm.isClient()) syncSeeds();
                });
        sm.syncValue("cyc_sync", sh);
        page.child(
                new ButtonWidget<>()
                        .syncHandler(sh)
                        .background(GTGuiTextures.BUTTON_STANDARD)
                        .overlay(GTGuiTextures.OVERLAY_BUTTON_AUTOPULL_ME)
                        .tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.sync"))
                        .pos(3, 66)
                        .size(16, 16));
        page.child(
                IKey.lang("proghatches.cyclic.sync.short").asWidget()
                        .pos(21, 70)
                        .size(54, 9));
        page.child(
                new ToggleButton()
                        .value(new BooleanSyncValue(() -> autoSeed, v -> {
                            autoSeed = v;
                            if (isServer()) {
                                // Changing a seed setting marks the analysis for a rerun.
                                analysisDirty = true;
                                func_70296_d();
                            }
                        }).allowC2S())
                        .overlay(true, GTGuiTextures.OVERLAY_BUTTON_CHECKMARK)
                        .overlay(false, GTGuiTextures.OVERLAY_BUTTON_CROSS)
                        .tooltipBuilder(true, t -> addLangLines(t, "proghatches.cyclic.autoseed.on"))
                        .tooltipBuilder(false, t -> addLangLines(t, "proghatches.cyclic.autoseed.off"))
                        .pos(3, 84)
                        .size(16, 16));
        page.child(
                new TextFieldWidget()
                        .value(new IntSyncValue(() -> autoSeedMult, v -> {
                            // Clamped to at least 1 here too, because this setter also takes
                            // synced values that bypass the field's limit.
                            autoSeedMult = Math.max(1, v);
                            if (isServer()) {
                                analysisDirty = true;
                                func_70296_d();
                            }
                        }).allowC2S())
                        .formatAsInteger(true)
                        .numbersInt(1, Integer.MAX_VALUE)
                        .setTextColor(Color.WHITE.main)
                        .background(GTGuiTextures.BACKGROUND_TEXT_FIELD)
                        .tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.autoseed.mult"))
                        .pos(21, 84)
                        .size(26, 16));
        page.child(
                new TextFieldWidget()
                        .value(new IntSyncValue(() -> autoSeedChanceMult, v -> {
                            // Same lower bound of 1 as the seed multiplier.
                            autoSeedChanceMult = Math.max(1, v);
                            if (isServer()) {
                                analysisDirty = true;
                                func_70296_d();
                            }
                        }).allowC2S())
                        .formatAsInteger(true)
                        .numbersInt(1, Integer.MAX_VALUE)
                        .setTextColor(Color.WHITE.main)
                        .background(GTGuiTextures.BACKGROUND_TEXT_FIELD)
                        .tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.autoseed.chancemult"))
                        .pos(49, 84)
                        .size(26, 16));
        InteractionSyncHandler rh = new InteractionSyncHandler()
                .setOnMousePressed(d -> {
                    if (sm.isClient()) return;
                    // Shift-click forgets what is owed; a plain click returns the seeds instead.
                    if (d.shift) forgetOwed();
                    else returnSeeds();
                });
        sm.syncValue("cyc_return", rh);
        page.child(
                new ButtonWidget<>()
                        .syncHandler(rh)
                        .background(GTGuiTextures.BUTTON_STANDARD)
                        .overlay(new ItemDrawable(new ItemStack(Items.field_151014_N)).asIcon().size(14, 14))
                        .tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.return"))
                        .pos(3, 102)
                        .size(16, 16));
        page.child(
                IKey.lang("proghatches.cyclic.return.short").asWidget()
                        .pos(21, 106)
                        .size(54, 9));
        page.child(createRefundButton2(sm).pos(3, 120));
        page.child(
                IKey.lang("proghatches.pattern_window.refund").asWidget()
                        .pos(21, 124)
                        .size(54, 9));
        page.child(
                IKey.lang("proghatches.cyclic.multiplier.short").asWidget()
                        .pos(3, 140)
                        .size(36, 9));
        page.child(
                new TextFieldWidget()
                        .value(new IntSyncValue(() -> cycMultiplier, v -> {
                            // The server applies the multiplier through setCycMultiplier; the
                            // client stores the synced value unchanged.
                            if (isServer()) setCycMultiplier(v);
                            else cycMultiplier = v;
                        }).allowC2S())
                        .formatAsInteger(true)
                        .numbersInt(1, Integer.MAX_VALUE)
                        .setTextColor(Color.WHITE.main)
                        .background(GTGuiTextures.BACKGROUND_TEXT_FIELD)
                        .tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.multiplier"))
                        .pos(3, 150)
                        .size(36, 16));
        page.child(
                IKey.lang("proghatches.cyclic.growth.short").asWidget()
                        .pos(41, 140)
                        .size(34, 9));
        page.child(
                new TextFieldWidget()
                        .value(new IntSyncValue(() -> growthPercent, v -> {
                            // Clamped again because synced values do not pass through the field's
                            // 0..100 limit.
                            growthPercent = clampPercent(v);
                            if (isServer()) func_70296_d();
                        }).allowC2S())
                        .formatAsInteger(true)
                        .numbersInt(0, 100)
                        .setTextColor(Color.WHITE.main)
                        .background(GTGuiTextures.BACKGROUND_TEXT_FIELD)
                        .tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.growth"))
                        .pos(41, 150)
                        .size(34, 16));
        return page;
    }
}
