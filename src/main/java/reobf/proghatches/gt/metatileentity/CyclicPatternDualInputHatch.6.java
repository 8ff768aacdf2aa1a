package reobf.proghatches.gt.metatileentity;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.utils.Color;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.modularui2.GTGuiTextures;
import gregtech.api.util.GTUtility;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import reobf.proghatches.gt.metatileentity.cycle.CycleAmount;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalysis;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalyzer;
import reobf.proghatches.gt.metatileentity.cycle.CycleBalancing;
import reobf.proghatches.gt.metatileentity.cycle.CycleItemSetting;
import reobf.proghatches.gt.metatileentity.cycle.CyclePattern;
import reobf.proghatches.gt.metatileentity.cycle.CycleWarning;
import reobf.proghatches.lang.LangManager;
import reobf.proghatches.main.MyMod;

/**
 * Pattern Dual Input Hatch for cyclic patterns. Its pattern slots are split into four groups, each of
 * which is analysed on its own.
 */
@IMetaTileEntity.SkipGenerateDescription
public class CyclicPatternDualInputHatch extends PatternDualInputHatch {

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

    static final class CycSetting {

        long target;
        boolean output = true;
        boolean input;
        int tol = 5;

        CycleItemSetting toCore() {
            return new CycleItemSetting(target, output, input, tol);
        }
    }

    static final class SeedState {

        long stock;
        long owed;
        long flight;
        long borrowed;
    }

    static final class AnalysisRun {

        final List<List<CyclePattern<SKey>>> pats = new ArrayList<>();
        int group;
        boolean second;
        boolean redo;
        boolean withdrawn;
        CycleAnalyzer.Job<SKey> job;
    }

    final List<LinkedHashMap<SKey, CycSetting>> settings = new ArrayList<>();
    final LinkedHashMap<SKey, SeedState> seeds = new LinkedHashMap<>();
    int cycMultiplier = 1;
    boolean autoSeed = true;
    int autoSeedMult = 1;
    int autoSeedChanceMult = 4;
    int growthPercent = 50;
    // Last slot order (exclusive) of the first three groups; the fourth group takes the rest.
    final int[] groupEnd = new int[] { 9, 18, 27 };
    @SuppressWarnings("unchecked")
    CycleAnalysis<SKey>[] analysis = new CycleAnalysis[4];
    final List<List<CycleWarning<SKey>>> hatchWarnings = new ArrayList<>();
    boolean analysisDirty = true;
    final HashMap<ICraftingPatternDetails, BalRef> lookup = new HashMap<>();
    // World tick of the last UI cache rebuild.
    long uiCacheTick = -1L;
    // ---- UI cache, per group (and per row) ----
    private final String[][] sRowLine;
    private final String[] sReport;
    private final String[] sSummary;
    private final ItemStack[][] sIcon;
    private final int[] sLevel;

    static final int LANE_UNBOUND = 0;

    // Same read budget as the game uses for NBT received over the network.
    private static final long MAX_PASTE_NBT_BYTES = 2097152L;

    final int[] patternLane;
    final ArrayDeque<Dose> doses = new ArrayDeque<>();

    @Override
    public NBTTagCompound getCopiedData(EntityPlayer player) {
        NBTTagCompound ret = super.getCopiedData(player);
        // The cyclic settings travel as one compressed, base64-encoded compound.
        NBTTagCompound c = new NBTTagCompound();
        c.func_74782_a("settings", writeSettings(this.settings));
        c.func_74768_a("multiplier", this.cycMultiplier);
        c.func_74757_a("autoSeed", this.autoSeed);
        c.func_74768_a("autoSeedMult", this.autoSeedMult);
        c.func_74768_a("autoSeedChanceMult", this.autoSeedChanceMult);
        c.func_74768_a("growth", this.growthPercent);
        c.func_74783_a("lanes", this.patternLane.clone());
        c.func_74782_a("laneOffsets", writeLaneOffsets());
        c.func_74783_a("groups", this.groupEnd.clone());
        try {
            ret.func_74778_a("cyc", Base64.getEncoder().encodeToString(CompressedStreamTools.func_74798_a(c)));
        } catch (IOException e) {
            MyMod.LOG.warn("could not copy cyclic pattern settings", e);
        }
        return ret;
    }

    @Override
    public boolean pasteCopiedData(EntityPlayer player, NBTTagCompound nbt) {
        if (!super.pasteCopiedData(player, nbt)) {
            return false;
        }
        if (nbt.func_74764_b("cyc")) {
            try {
                NBTTagCompound c = readCompressed(nbt.func_74779_i("cyc"));
                readSettings(c.func_150295_c("settings", 10));
                if (c.func_74764_b("multiplier")) {
                    setCycMultiplier(c.func_74762_e("multiplier"));
                }
                if (c.func_74764_b("autoSeed")) {
                    this.autoSeed = c.func_74767_n("autoSeed");
                }
                if (c.func_74764_b("autoSeedMult")) {
                    this.autoSeedMult = Math.max(1, c.func_74762_e("autoSeedMult"));
                }
                if (c.func_74764_b("autoSeedChanceMult")) {
                    this.autoSeedChanceMult = Math.max(1, c.func_74762_e("autoSeedChanceMult"));
                }
                if (c.func_74764_b("growth")) {
                    this.growthPercent = clampPercent(c.func_74762_e("growth"));
                }
                int[] ge = c.func_74759_k("groups");
                if (ge.length == 3) {
                    setGroups(sanitizeGroups(ge));
                }
                // Lane bindings are only taken over while no dose is pending.
                if (this.doses.isEmpty()) {
                    if (c.func_74764_b("lanes")) {
                        readPatternLanes(c.func_74759_k("lanes"));
                    }
                    if (c.func_74764_b("laneOffsets")) {
                        readLaneOffsets(c.func_150295_c("laneOffsets", 10));
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                MyMod.LOG.warn("could not paste cyclic pattern settings", e);
            }
        }
        this.analysisDirty = true;
        func_70296_d();
        return true;
    }

    private static NBTTagCompound readCompressed(String encoded) throws IOException {
        try {
            return CompressedStreamTools.func_152457_a(
                Base64.getDecoder().decode(encoded),
                new NBTSizeTracker(MAX_PASTE_NBT_BYTES));
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    static final int[] LEVEL_COLORS = { 0xFF303030, 0xFF005400, 0xFF6A4200, 0xFF940000 };

    static final int PAGE_W = 78;
    static final int PAGE_H = 168;

    static final int GROUP_PAGE_Y = 21;

    String cLanes;
    final String[] cLaneInfo;
    final ItemStack[] cLaneIcon;

    final String[] cLaneWarn;

    private boolean isServer() {
        return getBaseMetaTileEntity() != null && getBaseMetaTileEntity().isServerSide();
    }

    /** The cyclic key shown in row {@code index} of the group, or null if there is none. */
    private SKey rowKey(int group, int index) {
        if (this.analysis[group] == null) return null;
        List<SKey> cyc = this.analysis[group].getCyclic();
        return index < cyc.size() ? cyc.get(index) : null;
    }

    private CycSetting getSetting(int group, int index) {
        SKey k = rowKey(group, index);
        CycSetting set = k == null ? null : this.settings.get(group).get(k);
        return set == null ? new CycSetting() : set;
    }

    private CycSetting editSetting(int group, int index) {
        SKey k = rowKey(group, index);
        if (k == null) {
            return null;
        }
        return this.settings.get(group).computeIfAbsent(k, key -> new CycSetting());
    }

    void setTarget(int group, int index, long v) {
        CycSetting s = editSetting(group, index);
        if (s == null) return;
        s.target = Math.max(0, v);
        this.analysisDirty = true;
        func_70296_d();
    }

    void setOutput(int group, int index, boolean v) {
        CycSetting s = editSetting(group, index);
        if (s == null) return;
        s.output = v;
        this.analysisDirty = true;
        func_70296_d();
    }

    void setInput(int group, int index, boolean v) {
        CycSetting s = editSetting(group, index);
        if (s == null) return;
        s.input = v;
        this.analysisDirty = true;
        func_70296_d();
    }

    void setTol(int group, int index, int v) {
        CycSetting s = editSetting(group, index);
        if (s == null) return;
        s.tol = Math.max(0, Math.min(100, v));
        this.analysisDirty = true;
        func_70296_d();
    }

    /** The number of cyclic rows in the group, at most 8. */
    int rowCount(int group) {
        return this.analysis[group] == null ? 0 : Math.min(8, this.analysis[group].getCyclic().size());
    }

    /** Encodes a color prefix, a lang key and its arguments, separated by \u0001, for {@link #decode}. */
    private static String enc(String color, String key, Object... args) {
        StringBuilder sb = new StringBuilder(color).append((char) 1).append(key);
        for (Object a : args) sb.append((char) 1).append(a);
        return sb.toString();
    }

    /** Translates the lines built by {@link #enc} into the local language. */
    static String decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        String[] lines = encoded.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) sb.append('\n');
            String[] p = lines[i].split("\u0001", -1);
            if (p.length < 2) {
                sb.append(p[0]);
            } else {
                sb.append(p[0]).append(LangManager
                    .translateToLocalFormatted(p[1], java.util.Arrays.copyOfRange(p, 2, p.length)));
            }
        }
        return sb.toString();
    }

    /** Formatting of quantities for display. */
    private static String fmt(List<CycleAmount<SKey>> list, long mult) {
        StringBuilder sb = new StringBuilder();
        try {
            for (CycleAmount<SKey> c : list) {
                if (sb.length() > 0) sb.append(" + ");

                sb.append(Math.multiplyExact(c.amount, mult))
                    .append(' ')
                    .append(
                        c.key.name());
            }
        } catch (ArithmeticException e) {
            return "overflow";
        }
        return sb.toString();
    }

    private static String color(CycleWarning.Severity s) {
        return s == CycleWarning.Severity.RED ? "§c" : "§e";
    }

    private static String warnLine(CycleWarning<SKey> w) {
        String key = jvmdowngrader$concat$warnLine$1(
            w.code.name()
                .toLowerCase(Locale.ROOT));

        String c = color(w.severity);
        String name = w.key == null ? "" : w.key.name();

        switch (w.code) {

            case INVALID_PATTERN:
                case SUBSTITUTION:
                case TOO_LARGE_TO_STAGE:
            return enc(c, key, order(w.patternId) + 1);

            case LANE_UNBOUND:
            return enc(c, key, order(w.patternId) + 1, w.a);

            case TOO_MANY_PATTERNS:
                case TOO_MANY_ITEMS:
                case ROWS_HIDDEN:
            return enc(c, key, w.a, w.b);

            case SEARCH_LIMIT:
            return enc(c, key, name, w.a);

            case NO_BALANCING:
                case NOT_MINIMAL:
                case NO_NET_INPUT:
                case NEED_OVERFLOW:
                case OVERFLOW:
            return enc(c, key, name);

            case SEED_OVER_TARGET:
                case STOCK_LOW:
            return enc(c, key, name, w.a, w.b);

            default:
                return enc(c, key);
        }
    }

    private String rowLine(int group, int index) {
        SKey k = rowKey(group, index);
        if (k == null) {
            return "";
        }
        SeedState st = this.seeds.get(k);
        // Largest seed need of this key over all balancings, -1 if none needs it.
        long need = -1;
        for (CycleBalancing<SKey> b : this.analysis[group].getBalancings())
            for (CycleAmount<SKey> s : b.getSeedNeed()) if (s.key.equals(k)) need = Math.max(need, s.amount);

        String line = enc("", "proghatches.cyclic.row", k.name(), st == null ? 0L : st.stock,
            st == null ? 0L : st.owed, need < 0 ? "-" : String.valueOf(need));
        long use = new Ledger().target(k);

        return use <= effectiveTarget(k) ? line
            : jvmdowngrader$concat$rowLine$1(line, enc("", "proghatches.cyclic.row.growth", use));
    }

    private boolean groupEmpty(int group) {
        for (int i = groupStart(group); i < groupStop(group); i++) {
            if (this.pattern[slotAt(i)] != null) {
                return false;
            }
        }
        return true;
    }

    private String report(int group) {
        if (!groupEmpty(group) && analysing()) {
            List<String> lines = new ArrayList<>();

            lines.add(enc("§e", "proghatches.cyclic.busy"));

            for (CycleWarning<SKey> w : this.hatchWarnings.get(group)) {
                lines.add(warnLine(w));
            }
            return String.join("\n", lines);
        }
        if (!groupEmpty(group) && this.analysis[group] != null) {
            List<String> lines = new ArrayList<>();
            CycleAnalysis<SKey> a = this.analysis[group];
            for (CycleBalancing<SKey> b : a.getBalancings()) {
                lines.add(
                    enc(
                        b.isPublishable() ? "§a" : "",
                        b.isPublishable() ? "proghatches.cyclic.balancing"
                            : "proghatches.cyclic.balancing.unpublished",
                        fmt(b.getNetInputs(), this.cycMultiplier),
                        fmt(b.getNetOutputs(), this.cycMultiplier),
                        join(b.getRuns()),
                        fmt(b.getSeedNeed(), 1)));
                if (!b.getSurplus()
                    .isEmpty()) {
                    lines.add(enc("", "proghatches.cyclic.surplus", fmt(b.getSurplus(), this.cycMultiplier)));
                }
            }
            for (CycleWarning<SKey> w : warnings(group)) {
                lines.add(warnLine(w));
            }
            return String.join("\n", lines);
        }
        return enc("", "proghatches.cyclic.none");
    }

    private List<CycleWarning<SKey>> warnings(int group) {
        List<CycleWarning<SKey>> ret = new ArrayList<>(this.hatchWarnings.get(group));
        CycleAnalysis<SKey> a = this.analysis[group];
        if (a == null) return ret;
        ret.addAll(a.getWarnings());
        // One STOCK_LOW warning per key whose stock is below the seed need of a publishable balancing.
        Set<SKey> low = new HashSet<>();
        for (CycleBalancing<SKey> b : a.getPublishable()) {
            for (CycleAmount<SKey> s : b.getSeedNeed()) {
                SeedState st = this.seeds.get(s.key);
                long stock = st == null ? 0 : st.stock;
                if (stock < s.amount && low.add(s.key)) {
                    ret.add(new CycleWarning<>(CycleWarning.Code.STOCK_LOW, s.key, -1, stock, s.amount));
                }
            }
        }
        return ret;
    }

    /** Summary line of a group; also sets its level (0 empty, 1 ok, 2 warnings or busy, 3 errors). */
    private String summary(int group) {
        // Count of the group's published patterns.
        int pub = 0;
        for (BalRef r : this.lookup.values()) {
            if (r.group == group) {
                pub++;
            }
        }
        String first = enc("", "proghatches.cyclic.summary.published", pub);
        if (!groupEmpty(group) && analysing()) {
            sLevel[group] = 2;
            return jvmdowngrader$concat$rowLine$1(first, enc("§e", "proghatches.cyclic.status.busy"));
        }
        if (!groupEmpty(group) && this.analysis[group] != null) {
            int red = 0;
            int yellow = 0;
            for (CycleWarning<SKey> w : warnings(group)) {
                if (w.severity == CycleWarning.Severity.RED) red++;
                else yellow++;
            }
            sLevel[group] = red > 0 ? 3 : (yellow > 0 ? 2 : 1);
            if (red > 0) {
                return jvmdowngrader$concat$rowLine$1(first, enc("§c", "proghatches.cyclic.status.red", red));
            } else if (yellow > 0) {
                return jvmdowngrader$concat$rowLine$1(first, enc("§e", "proghatches.cyclic.status.yellow", yellow));
            } else {
                return jvmdowngrader$concat$rowLine$1(first, enc("§a", "proghatches.cyclic.status.ok"));
            }
        }
        sLevel[group] = 0;
        return jvmdowngrader$concat$rowLine$1(first, enc("", "proghatches.cyclic.status.empty"));
    }

    private ItemStack rowIcon(int group, int index) {
        SKey k = rowKey(group, index);
        if (k == null) {
            return null;
        }
        if (k.isFluid()) {
            return GTUtility.getFluidDisplayStack(
                ((IAEFluidStack) k.st).getFluidStack(),
                false);
        }
        ItemStack is = ((IAEItemStack) k.st).getItemStack();
        is.field_77994_a = 1;
        return is;
    }

    /** Rebuilds the cached UI strings and icons of all groups, at most once per world tick. */
    private void refreshUiCache() {
        long tick = getBaseMetaTileEntity().getWorld()
            .func_82737_E();
        if (tick == this.uiCacheTick) {
            return;
        }
        this.uiCacheTick = tick;
        for (int g = 0; g < 4; g++) {
            this.sReport[g] = report(g);
            this.sSummary[g] = summary(g);
            for (int i = 0; i < 8; i++) {
                this.sRowLine[g][i] = rowLine(g, i);

                this.sIcon[g][i] = rowIcon(g, i);
            }
        }
    }

    private ItemStack serverRowIcon(int g, int i) {
        refreshUiCache();
        return this.sIcon[g][i];
    }

    private String serverSummary(int g) {
        refreshUiCache();
        return this.sSummary[g];
    }

    private int serverLevel(int g) {
        refreshUiCache();
        return this.sLevel[g];
    }

    private String serverRowLine(int g, int i) {
        refreshUiCache();
        return this.sRowLine[g][i];
    }

    private String serverReport(int g) {
        refreshUiCache();
        return this.sReport[g];
    }

    @Override
    protected boolean showMultiplierPages() {
        return false;
    }

    @Override
    protected IDrawable[] patternSlotBackground(int slot) {
        return new IDrawable[] { GTGuiTextures.SLOT_ITEM_STANDARD, slotStripes(slot, 0x50000000) };
    }

    /** Draws the stripe pattern of the slot's group; diagonal groups get a period of 3·√2. */
    private void drawSlotStripes(int slot, float x, float y, float w, float h, int color) {
        int g = groupOf(slot);
        drawStripes(g, x, y, w, h, g < 2 ? 4.5F : 4.2426405F, 1.5F, color);
    }

    private IDrawable slotStripes(int slot, int color) {
        return (ctx, x, y, w, h, pt) -> drawSlotStripes(slot, x, y, w, h, color);
    }

    /** Dark stripes on a bright background, light stripes on a dark one. */
    static int stripeColorOn(int rgb) {
        return Color.getRed(rgb) * 299 + Color.getGreen(rgb) * 587 + Color.getBlue(rgb) * 114 > 128000 ? 0x50000000
            : 0x60FFFFFF;
    }

    static IDrawable groupStripes(int g, float period, float thick, int color) {
        return (ctx, x, y, w, h, pt) -> drawStripes(g, x + 1, y + 1, w - 2, h - 2, period, thick, color);
    }

    /**
     * Fills the rectangle with parallel stripes whose direction depends on the group: horizontal,
     * vertical or one of the two diagonals.
     */
    static void drawStripes(int g, float x, float y, float w, float h, float period, float thick, int color) {
        float d = 0.7071067811865475f;
        float nx = g == 0 ? 0 : g == 1 ? 1 : d;
        float ny = g == 0 ? 1 : g == 1 ? 0 : g == 2 ? d : -d;
        float[] sx = { x, x, x + w, x + w };
        float[] sy = { y, y + h, y + h, y };
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {

            lo = Math.min(lo, sx[i] * nx + sy[i] * ny);
            hi = Math.max(hi, sx[i] * nx + sy[i] * ny);
        }
        float mid = (lo + hi) / 2;
        float half = (hi - lo) / 2 - thick / 4;
        int ceil = (int) (half / period);
        // Shift by half a period where needed so that the stripes lie symmetrically around the middle.
        float phase = 2 * ceil + 1 > 2 * (int) (half / period + 0.5f) ? 0 : 0.5f;
        int k0 = (int) Math.floor((lo - mid) / period - phase);
        int k1 = (int) Math.ceil((hi - mid) / period - phase);
        int r = Color.getRed(color), gr = Color.getGreen(color), b = Color.getBlue(color), a = Color.getAlpha(color);
        float[] px = new float[16], py = new float[16], qx = new float[16], qy = new float[16];
        com.cleanroommc.modularui.utils.Platform.setupDrawColor();
        com.cleanroommc.modularui.utils.Platform.startDrawing(
            com.cleanroommc.modularui.utils.Platform.DrawMode.TRIANGLES,
            com.cleanroommc.modularui.utils.Platform.VertexFormat.POS_COLOR, buffer -> {

            for (int k = k0; k <= k1; k++) {
                float c = mid + (k + phase) * period;
                // Clip the rectangle to the band between the two stripe edges, then fan-triangulate it.
                int n = clipHalfPlane(sx, sy, 4, nx, ny, c - thick / 2, qx, qy);
                n = clipHalfPlane(qx, qy, n, -nx, -ny, -(c + thick / 2), px, py);
                for (int i = 1; i + 1 < n; i++) {
                    buffer.pos(px[0], py[0], 0.0)
                        .color(r, gr, b, a)
                        .endVertex();
                    buffer.pos(px[i], py[i], 0.0)
                        .color(r, gr, b, a)
                        .endVertex();
                    buffer.pos(px[i + 1], py[i + 1], 0.0)
                        .color(r, gr, b, a)
                        .endVertex();

                }
            }
        });
        com.cleanroommc.modularui.utils.Platform.endDrawColor();
    }
}
