package reobf.proghatches.gt.metatileentity;
import appeng.api.config.Actionable;
import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.MachineSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.networking.storage.IStorageInterceptor;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.GridAccessException;
import appeng.me.cache.NetworkMonitor;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.util.Platform;
import appeng.util.inv.MEInventoryCrafting;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;
import codechicken.nei.ItemStackMap;
import codechicken.nei.ItemStackSet;
import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IGuiAction;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.drawable.GuiDraw;
import com.cleanroommc.modularui.drawable.GuiTextures;
import com.cleanroommc.modularui.drawable.ItemDrawable;
import com.cleanroommc.modularui.drawable.UITexture;
import com.cleanroommc.modularui.screen.RichTooltip;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.utils.Color;
import com.cleanroommc.modularui.utils.item.IItemHandlerModifiable;
import com.cleanroommc.modularui.utils.serialization.ByteBufAdapters;
import com.cleanroommc.modularui.value.ObjectValue;
import com.cleanroommc.modularui.value.sync.BooleanSyncValue;
import com.cleanroommc.modularui.value.sync.FluidSlotSyncHandler;
import com.cleanroommc.modularui.value.sync.GenericSyncValue;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.InteractionSyncHandler;
import com.cleanroommc.modularui.value.sync.LongSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.StringSyncValue;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widget.Widget;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ItemDisplayWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.PageButton;
import com.cleanroommc.modularui.widgets.PagedWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.cleanroommc.modularui.widgets.ToggleButton;
import com.cleanroommc.modularui.widgets.slot.FluidSlot;
import com.cleanroommc.modularui.widgets.slot.ItemSlot;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;
import com.glodblock.github.common.item.ItemFluidDrop;
import com.glodblock.github.common.item.ItemFluidPacket;
import com.glodblock.github.loader.ItemAndBlockHolder;
import com.glodblock.github.util.FluidPatternDetails;
import com.google.common.collect.ImmutableMap;

import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;
import gregtech.api.modularui2.GTGuiTextures;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTUtility;
import gregtech.common.gui.modularui.util.PatternSlot;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;
import net.minecraftforge.fluids.IFluidTank;
import org.apache.commons.lang3.tuple.Pair;

import reobf.proghatches.ae.TileChanceController;
import reobf.proghatches.gt.metatileentity.chance.ChanceMark;
import reobf.proghatches.gt.metatileentity.cycle.CycleAmount;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalysis;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalyzer;
import reobf.proghatches.gt.metatileentity.cycle.CycleBalancing;
import reobf.proghatches.gt.metatileentity.cycle.CycleItemSetting;
import reobf.proghatches.gt.metatileentity.cycle.CycleLimits;
import reobf.proghatches.gt.metatileentity.cycle.CyclePattern;
import reobf.proghatches.gt.metatileentity.cycle.CycleWarning;
import reobf.proghatches.gt.metatileentity.util.PushStaging;
import reobf.proghatches.item.ItemProgrammingCircuit;
import reobf.proghatches.lang.LangManager;
import reobf.proghatches.main.Config;
import reobf.proghatches.main.MyMod;

/**
 * A PatternDualInputHatch that analyses its patterns, split into four groups, for cycles
 * and publishes balanced cyclic patterns built from them.
 * Each group is analysed on its own.
 */
@IMetaTileEntity.SkipGenerateDescription
@SuppressWarnings("unchecked")
public class CyclicPatternDualInputHatch extends PatternDualInputHatch {

  /**
   * State of the staged analysis: the four groups are solved one after another across ticks. A group
   * whose targets were raised is solved a second time.
   */
  static final class AnalysisRun {

    final List<List<CyclePattern<SKey>>> pats = new ArrayList<>();

    int group; // next group to solve

    boolean second;

    boolean redo;

    boolean withdrawn;

    CycleAnalyzer.Job<SKey> job; // running solve for this group
  }

  static final int GROUPS = 4;
  static final int SLOTS = 36;
  static final int COLS = 4;
  static final int ROWS = 9;
  static final int MAX_ROWS = 8;
  static final int DEBOUNCE = 10;

  public CyclicPatternDualInputHatch(int id, String name, String nameRegional, int tier, boolean mMultiFluid,
      int bufferNum, boolean sf, int page) {
    super(id, name, nameRegional, tier, mMultiFluid, bufferNum, sf, page,
        Config.get("CPDIH", ImmutableMap.of("bufferNum", bufferNum, "fluidSlots", page * 16, "mMultiFluid",
            mMultiFluid, "slots", page * 16)));

    // One settings map and one warning list per group, four groups. The index is the group number.
    for (int i = 0; i < GROUPS; i++) {
      settings.add(new LinkedHashMap<SKey, CycSetting>());
      hatchWarnings.add(new ArrayList<CycleWarning<SKey>>());

    }
    // Row defaults match CycSetting's defaults: output on, tolerance 5.
    for (int g = 0; g < GROUPS; g++) {
      Arrays.fill(cOut[g], true);
      Arrays.fill(cTol[g], 5);
    }
  }

  public CyclicPatternDualInputHatch(String mName, byte mTier, int slots, String[] desc, ITexture[][][] tex,
      boolean mMultiFluid, int bufferNum) {
    super(mName, mTier, slots, desc, tex, mMultiFluid, bufferNum);

    for (int i = 0; i < GROUPS; i++) {
      settings.add(new LinkedHashMap<SKey, CycSetting>());
      hatchWarnings.add(new ArrayList<CycleWarning<SKey>>());

    }
    for (int g = 0; g < GROUPS; g++) {
      Arrays.fill(cOut[g], true);
      Arrays.fill(cTol[g], 5);
    }
  }

  /**
   * Inner instance, so it reads fluid support and page from the hatch that created it.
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

  @Override
  public MetaTileEntity newMetaEntity(IGregTechTileEntity te) {
    return new CInst(mName, mTier, page() * 16 + 1, mDescriptionArray, mTextures, mMultiFluid, bufferNum);
  }

  static final CycleLimits LIMITS = new CycleLimits(36, 16, 400, 2_000_000L, 2_000_000_000L);
  /**
   * LinkedHashMap keeps the settings in insertion order.
   */
  final List<LinkedHashMap<SKey, CycSetting>> settings = new ArrayList<>();
  /**
   * Insertion order is kept for iteration.
   */
  final LinkedHashMap<SKey, SeedState> seeds = new LinkedHashMap<>();
  final ArrayDeque<Dose> doses = new ArrayDeque<>(); // FIFO: oldest first
  int cycMultiplier = 1;
  boolean autoSeed = true;
  // Auto-seed target = multiplier × seed need; the chance multiplier applies when a balancing runs a chance-marked pattern.
  int autoSeedMult = 1;
  int autoSeedChanceMult = 4;
  int growthPercent = 50;
  /**
   * End indices over the 36 pattern slots. Three cut points give four groups of nine.
   * Boundaries are in column-major order, so the defaults make each group one column of 9 slots.
   */
  final int[] groupEnd = { 9, 18, 27 };

  /**
   * An entry is null while its group has no analysis. Such groups add no cyclic keys or targets.
   */
  CycleAnalysis<SKey>[] analysis = new CycleAnalysis[GROUPS];

  final List<List<CycleWarning<SKey>>> hatchWarnings = new ArrayList<>();

  final ItemStack[] analysedPattern = new ItemStack[SLOTS];
  List<IAEStack<?>>[] memberRuns = new List[SLOTS];
  List<CycleAmount<SKey>>[] memberIn = new List[SLOTS];
  List<CycleAmount<SKey>>[] memberOut = new List[SLOTS];
  /**
   * Starts true so the first analysis always runs; the seed settings below set it again when
   * they change on the server.
   */
  boolean analysisDirty = true;
  long nextAnalysisTick = 0;

  /**
   * Starts as empty arrays rather than null.
   */
  ICraftingPatternDetails[] published = new ICraftingPatternDetails[0];
  ICraftingPatternDetails[] offered = new ICraftingPatternDetails[0];
  final HashMap<ICraftingPatternDetails, BalRef> lookup = new HashMap<>();
  final SeedInterceptor interceptor = new SeedInterceptor();
  boolean removed; // set once the hatch is destroyed, removed or unloaded

  boolean interceptorCheck = true;
  boolean hasOwed;

  boolean selfIo; // set while this hatch does its own ME extraction
  MachineSource seedSource;

  // World tick of the last UI cache rebuild.
  long uiCacheTick = -1;

  static final int LANES = 8;
  /**
   * LANE_UNBOUND is 0, so a fresh patternLane array starts with every slot unbound.
   */
  static final int LANE_UNBOUND = 0, LANE_OK = 1, LANE_UNLOADED = 2, LANE_INVALID = 3;
  /** Lane of each pattern slot; 0 means this hatch. */
  final int[] patternLane = new int[SLOTS];
  /**
   * Sized LANES + 1 so the lane number indexes directly. Index 0 stays unused because lane 0 is
   * unbound.
   */
  final int[][] laneOffset = new int[LANES + 1][];
  /** Icon last seen for each lane. */
  final ItemStack[] laneIconSeen = new ItemStack[LANES + 1];
  int laneSignature = -1;
  /** Tick each lane was first seen unusable while holding doses. */
  final long[] laneBadSince = new long[LANES + 1];

  /**
   * Nanosecond values: 4 ms and 0.5 ms.
   */
  static final long SLICE_NANOS = 4_000_000L;
  static final long MIN_SLICE_NANOS = 500_000L;
  static final long STEP_WORK = 50_000L;

  final SeedInput seedInput = new SeedInput();
  final List<WeakReference<NetworkMonitor<?>>> monitors = new ArrayList<>();

  static final class SKey {

    final IAEStack<?> st;

    private SKey(IAEStack<?> st) {
      this.st = st;
    }

    /**
     * Keys are stored as a copy with size 1, so later size changes on the caller's stack never
     * reach a map key. Equality and hashing come from the wrapped stack alone.
     */
    static SKey of(IAEStack<?> s) {
      IAEStack<?> c = s.copy();
      c.setStackSize(1);
      return new SKey(c);
    }

    /**
     * Wraps the given stack without copying, for lookups only. Storing a probe key would tie the
     * map entry to a stack the caller can still change.
     */
    static SKey probe(IAEStack<?> s) {
      return new SKey(s);
    }

    /**
     * Returns a fresh copy with the requested size so the key's own stack is never resized.
     */
    IAEStack<?> toAE(long n) {
      IAEStack<?> c = st.copy();
      c.setStackSize(n);
      return c;
    }

    boolean isFluid() {
      return st.isFluid();
    }

    String name() {
      return st.isItem() ? ((IAEItemStack) st).getItemStack().func_82833_r()
          : ((IAEFluidStack) st).getFluidStack().getLocalizedName();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof SKey k && st.equals(k.st);
    }

    @Override
    public int hashCode() {
      return st.hashCode();
    }

    @Override
    public String toString() {
      return String.valueOf(st);
    }
  }

  static final class SeedState {

    long stock; // seeds held by this hatch

    long owed;

    long flight;

    long borrowed; // sustain seeds pulled for a non-cyclic raised target,
    // repaid to the network as that target drains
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
     * Argument order matches the CycleItemSetting constructor: target, output, input, tol.
     */
    CycleItemSetting toCore() {
      return new CycleItemSetting(target, output, input, tol);
    }
  }

  static final class Dose {

    final List<IAEStack<?>> run;

    long runs;
    final int lane;

    final boolean circuitsPaid;

    final ItemStack pattern;
    ICraftingPatternDetails details;

    final boolean growth;

    final List<CycleAmount<SKey>> seed;

    final List<CycleAmount<SKey>> yield;

    final String batch;

    Dose(List<IAEStack<?>> run, long runs, int lane, ItemStack pattern, boolean circuitsPaid) {
      this(run, runs, lane, pattern, circuitsPaid, false, null, null, null);
    }

    Dose(List<IAEStack<?>> run, long runs, int lane, ItemStack pattern, boolean circuitsPaid, boolean growth,
        List<CycleAmount<SKey>> seed, List<CycleAmount<SKey>> yield, String batch) {
      this.run = run;
      this.runs = runs;
      this.lane = lane;
      this.pattern = pattern;
      this.circuitsPaid = circuitsPaid;
      this.growth = growth;
      this.seed = seed;
      this.yield = yield;
      this.batch = batch;
    }

    /**
     * Compares everything but runs and the cached details, so two doses that differ only in run
     * count count as the same work. Stack sizes are checked separately from equals.
     */
    boolean sameWork(Dose o) {
      if (lane != o.lane || circuitsPaid != o.circuitsPaid || growth != o.growth) return false;
      if (run.size() != o.run.size() || !ItemStack.func_77989_b(pattern, o.pattern)) return false;
      if (!Objects.equals(batch, o.batch)) return false;
      if (!Objects.equals(seed, o.seed) || !Objects.equals(yield, o.yield)) return false;
      for (int i = 0; i < run.size(); i++) {
        IAEStack<?> a = run.get(i), b = o.run.get(i);
        if (!a.equals(b) || a.getStackSize() != b.getStackSize()) return false;
      }
      return true;
    }

    boolean pays(SKey k) {
      if (seed != null) {
        for (CycleAmount<SKey> c : seed) {
          if (c.key.equals(k)) return true;
        }
      }
      return false;
    }
  }

  static final class BalRef {

    final int group;

    final CycleBalancing<SKey> bal;

    final List<CycleAmount<SKey>> inputs;

    final List<IAEStack<?>>[] memberRun;

    final int[] memberLane;

    final ItemStack[] memberPattern;

    final List<CycleAmount<SKey>>[] memberSeed;

    final List<CycleAmount<SKey>>[] memberYield;

    final List<CycleAmount<SKey>> cyclicInputs;

    final String batch;

    BalRef(int group, CycleBalancing<SKey> bal, List<IAEStack<?>>[] memberRun, int[] memberLane,
        ItemStack[] memberPattern, List<CycleAmount<SKey>> inputs, List<CycleAmount<SKey>>[] memberSeed,
        List<CycleAmount<SKey>>[] memberYield, List<CycleAmount<SKey>> cyclicInputs) {
      this.group = group;
      this.bal = bal;
      this.inputs = inputs;
      this.memberRun = memberRun;
      this.memberLane = memberLane;
      this.memberPattern = memberPattern;
      this.memberSeed = memberSeed;
      this.memberYield = memberYield;
      this.cyclicInputs = cyclicInputs;
      // Batch id is "group/ids/runs", so a change in a group's pattern ids or run counts gives a
      // different id, and sameWork then tells the doses apart.
      this.batch = group + "/"
          + join(bal.getPatternIds())
          + "/"
          + join(bal.getRuns());
    }

    boolean ahead() {
      return bal.hasGrowth();
    }
  }

  /**
   * Resolves the pattern once and caches it on the dose. Any failure, including a non-pattern
   * item, is swallowed and leaves details null, so the next call tries again.
   */
  ICraftingPatternDetails doseDetails(Dose d) {
    if (d.pattern == null) return null;
    if (d.details == null) try {
      d.details = ((ICraftingPatternItem) d.pattern.func_77973_b()).getPatternForItem(d.pattern,
          getBaseMetaTileEntity().getWorld());
    } catch (Exception ignored) {
    }
    return d.details;
  }

  static boolean isCircuit(IAEStack<?> s) {
    return s != null && s.isItem() && ((IAEItemStack) s).getItem() instanceof ItemProgrammingCircuit;
  }

  static List<PushStaging.Part> toParts(List<IAEStack<?>> run) {
    List<PushStaging.Part> parts = new ArrayList<>(run.size());
    for (IAEStack<?> s : run) {
      if (s.isFluid()) parts.add(PushStaging.Part.fluid(((IAEFluidStack) s).getFluidStack(), s.getStackSize()));
      else parts.add(PushStaging.Part.item(((IAEItemStack) s).getItemStack(), s.getStackSize()));
    }
    return parts;
  }

  /**
   * Returns an unmodifiable list. Null amounts give an empty one.
   */
  static List<CycleAmount<SKey>> cyclicPart(List<CycleAmount<SKey>> amounts, Set<SKey> cyclic) {
    List<CycleAmount<SKey>> ret = new ArrayList<>();
    if (amounts != null) {
      for (CycleAmount<SKey> c : amounts) if (cyclic.contains(c.key)) ret.add(c);
    }
    return List.copyOf(ret);
  }

  private static List<CycleAmount<SKey>> toAmounts(IAEStack<?>[] arr) {
    List<CycleAmount<SKey>> ret = new ArrayList<>();
    // A null array gives an empty list. Circuits and non-positive amounts are dropped.
    if (arr == null) return ret;
    for (IAEStack<?> s : arr) if (s != null && !isCircuit(s) && s.getStackSize() > 0)
      ret.add(new CycleAmount<>(SKey.of(s), s.getStackSize()));
    return ret;
  }

  BufferedDualInputHatch laneHatch(int lane) {
    int[] o = (lane > 0 && lane <= LANES) ? laneOffset[lane] : null;
    if (o == null) return null;
    IGregTechTileEntity me = getBaseMetaTileEntity();
    World w = me.getWorld();
    int x = me.getXCoord() + o[0], y = me.getYCoord() + o[1], z = me.getZCoord() + o[2];
    // The position must exist before the tile entity is fetched. Otherwise an unloaded target
    // would be read instead of reported as missing.
    if (!w.func_72899_e(x, y, z)) return null;
    return validTarget(w.func_147438_o(x, y, z));
  }

  BufferedDualInputHatch validTarget(TileEntity te) {
    if (te instanceof IGregTechTileEntity g) {
      IMetaTileEntity m = g.getMetaTileEntity();
      if (m instanceof BufferedDualInputHatch b) {
        // Other cyclic hatches, this one included, are never valid lane targets, so lanes cannot
        // chain through a cyclic hatch.
        if (!(b instanceof CyclicPatternDualInputHatch) && b != this) return b;
      }
    }
    return null;
  }

  int laneState(int lane) {
    int[] o = (lane > 0 && lane <= LANES) ? laneOffset[lane] : null;
    if (o == null) return LANE_UNBOUND;
    IGregTechTileEntity me = getBaseMetaTileEntity();
    World w = me.getWorld();
    int x = me.getXCoord() + o[0], y = me.getYCoord() + o[1], z = me.getZCoord() + o[2];
    if (!w.func_72899_e(x, y, z)) return LANE_UNLOADED;
    return validTarget(w.func_147438_o(x, y, z)) != null ? LANE_OK : LANE_INVALID;
  }

  /**
   * Lane 0 needs no binding. An unloaded target still counts as usable, so only unbound or invalid
   * lanes are refused.
   */
  boolean laneUsable(int lane) {
    if (lane == 0) return true;
    int s = laneState(lane);
    return s == LANE_OK || s == LANE_UNLOADED;
  }

  void setPatternLane(int slot, int lane) {
    if (slot < 0 || slot >= patternLane.length) return;
    // Out-of-range lanes are clamped, not rejected: 12 becomes 8 and -1 becomes 0.
    int v = Math.max(0, Math.min(LANES, lane));
    // An unchanged lane returns early, so the analysis and UI cache are not invalidated for
    // nothing.
    if (patternLane[slot] == v) return;
    patternLane[slot] = v;
    analysisDirty = true;
    uiCacheTick = -1;
    func_70296_d();
  }

  static boolean isDataStick(ItemStack st) {
    return st != null && ItemList.Tool_DataStick.isStackEqual(st, false, true);
  }

  static boolean isLinkStick(ItemStack st) {
    return isDataStick(st) && st.func_77942_o() && "ProgHatchesDualInput".equals(st.func_77978_p().func_74779_i("type"));
  }

  /**
   * Returns null on success or when the lane already points at the same block. Otherwise it
   * returns a reason key. A link stick on the cursor wins, then one in hand, then any data stick
   * on the cursor, then the held item.
   */
  String bindLane(int lane, EntityPlayer p) {
    if (lane < 1 || lane > LANES || p == null) return null;

    ItemStack cur = p.field_71071_by.func_70445_o(), held = p.field_71071_by.func_70448_g();
    ItemStack st = isLinkStick(cur) ? cur : (isLinkStick(held) ? held : (isDataStick(cur) ? cur : held));
    if (!isDataStick(st)) return "nostick";
    NBTTagCompound t = st.func_77978_p();
    String type = t == null ? "" : t.func_74779_i("type");
    if ("CraftingInputBuffer".equals(type)) return "crib";
    if (!"ProgHatchesDualInput".equals(type)) return "empty";
    int x = t.func_74762_e("x"), y = t.func_74762_e("y"), z = t.func_74762_e("z");
    IGregTechTileEntity me = getBaseMetaTileEntity();
    World w = me.getWorld();

    // The dimension is checked only when the stick records one.
    if (t.func_74764_b("dim") && t.func_74762_e("dim") != w.field_73011_w.field_76574_g) return "dim";
    if (!w.func_72899_e(x, y, z)) return "unloaded";
    if (validTarget(w.func_147438_o(x, y, z)) == null) return "invalid";
    // Stored relative to this hatch, so the binding is kept as an offset from its own position.
    int[] o = { x - me.getXCoord(), y - me.getYCoord(), z - me.getZCoord() };
    if (Arrays.equals(o, laneOffset[lane])) return null;
    // A lane with queued doses cannot be moved, or those doses would go to a different target.
    if (laneHasDoses(lane)) return "busy";
    laneOffset[lane] = o;
    laneIconSeen[lane] = null;
    analysisDirty = true;
    uiCacheTick = -1;
    func_70296_d();
    return null;
  }

  /**
   * Unbinding a lane that is already unbound is a no-op. A lane with queued doses is refused, the
   * same as for rebinding.
   */
  String unbindLane(int lane) {
    if (lane < 1 || lane > LANES || laneOffset[lane] == null) return null;
    if (laneHasDoses(lane)) return "busy";
    laneOffset[lane] = null;
    laneIconSeen[lane] = null;
    analysisDirty = true;
    uiCacheTick = -1;
    func_70296_d();
    return null;
  }

  /**
   * Base-31 hash of each lane's state and target meta id. It changes when a lane becomes unloaded
   * or invalid, or is bound to a different kind of hatch.
   */
  private int computeLaneSignature() {
    int sig = 1;
    for (int l = 1; l <= LANES; l++) {
      int s = laneState(l);
      BufferedDualInputHatch t = s == LANE_OK ? laneHatch(l) : null;
      sig = sig * 31 + s;
      sig = sig * 31 + (t == null ? 0 : t.getBaseMetaTileEntity().getMetaTileID());
    }
    return sig;
  }

  // Client-side copies of the values synced from the server.
  final long[][] cTarget = new long[GROUPS][MAX_ROWS];
  final boolean[][] cOut = new boolean[GROUPS][MAX_ROWS];
  final boolean[][] cIn = new boolean[GROUPS][MAX_ROWS];
  final int[][] cTol = new int[GROUPS][MAX_ROWS];
  final int[] cRows = new int[GROUPS];
  /**
   * ROWS - 1 equals MAX_ROWS (8), so the row lines line up with the per-row arrays.
   */
  final String[][] cRowLine = new String[GROUPS][ROWS - 1];
  final String[] cReport = new String[GROUPS];
  final String[] cSummary = new String[GROUPS];
  final ItemStack[][] cIcon = new ItemStack[GROUPS][MAX_ROWS];
  final int[] cLevel = new int[GROUPS];
  // ---- UI cache, per group (and per row) ----
  private final String[][] sRowLine = new String[GROUPS][ROWS - 1];
  private final String[] sReport = new String[GROUPS];
  private final String[] sSummary = new String[GROUPS];
  private final ItemStack[][] sIcon = new ItemStack[GROUPS][MAX_ROWS];
  private final int[] sLevel = new int[GROUPS];

  String cLanes = "";
  final String[] cLaneInfo = new String[LANES + 1];
  final ItemStack[] cLaneIcon = new ItemStack[LANES + 1];
  final String[] cLaneWarn = new String[LANES + 1];

    /** Bounds of group g in visual order. */
    int groupStart(int g) { return g == 0 ? 0 : groupEnd[g - 1]; }

    int groupStop(int g) { return g == 3 ? SLOTS : groupEnd[g]; }

    /** The run as the hatch receives it: circuits are dropped unless the hatch is programmable. */
    static List<IAEStack<?>> runFor(BufferedDualInputHatch t, List<IAEStack<?>> run) {
        // A programmable hatch gets the same list instance, not a copy.
        if (t.program) return run;
        List<IAEStack<?>> r = new ArrayList<>(run.size());
        for (IAEStack<?> s : run) if (!isCircuit(s)) r.add(s);
        return r;
    }

    boolean laneHasDoses(int lane) {
        for (Dose d : doses) if (d.lane == lane) return true;
        return false;
    }

    /** A lane that holds doses but stays unusable for 200 ticks has its doses refunded, together with the rest of their batches. */
    private void refundStrandedDoses(long now) {
        for (int l = 1; l <= LANES; l++) {
            // Lane states 1 and 2 count as usable. A lane with no doses, or a usable one, resets
            // its timer, and 0 means the lane is not being timed.
            if (!laneHasDoses(l)) { laneBadSince[l] = 0; continue; }
            int s = laneState(l);
            if (s == LANE_OK || s == LANE_UNLOADED) { laneBadSince[l] = 0; continue; }
            if (laneBadSince[l] == 0) { laneBadSince[l] = now; continue; }
            // The first unusable tick only starts the timer. Refunds begin 200 ticks later.
            if (now - laneBadSince[l] < 200) continue;
            Set<String> batches = new HashSet<>();
            // Doses on other lanes that share a batch with this lane's doses are refunded with
            // them, so no batch is left half delivered.
            for (Dose d : doses) if (d.lane == l && d.batch != null) batches.add(d.batch);
            List<Dose> stranded = new ArrayList<>();
            for (Iterator<Dose> it = doses.iterator(); it.hasNext();) {
                Dose d = it.next();
                // Stranded doses leave the queue before any refund runs.
                if (d.lane == l || (d.batch != null && batches.contains(d.batch))) { stranded.add(d); it.remove(); }
            }
            for (Dose d : stranded) refundDose(d);
            MyMod.LOG.warn("stranded doses: lane " + l + " dead, refunded " + stranded.size());
            laneBadSince[l] = 0;
            func_70296_d();
        }
    }

    /** Refunds and drops every dose of the named batches. */
    void abortBatches(Set<String> batches) {
        // An empty set changes nothing and does not mark the tile dirty.
        if (batches.isEmpty()) return;
        List<Dose> drop = new ArrayList<>();
        for (Iterator<Dose> it = doses.iterator(); it.hasNext();) {
            Dose d = it.next();
            if (d.batch != null && batches.contains(d.batch)) { drop.add(d); it.remove(); }
        }
        for (Dose d : drop) refundDose(d);
        func_70296_d();
    }

    private NBTTagList writeLaneOffsets() {
        NBTTagList list = new NBTTagList();
        for (int l = 1; l <= LANES; l++) {
            // Unbound lanes are not written. The reader clears every lane first, so they read back
            // unbound.
            if (laneOffset[l] == null) continue;
            NBTTagCompound c = new NBTTagCompound();
            c.func_74768_a("l", l);
            c.func_74768_a("dx", laneOffset[l][0]);
            c.func_74768_a("dy", laneOffset[l][1]);
            c.func_74768_a("dz", laneOffset[l][2]);
            list.func_74742_a(c);
        }
        return list;
    }

    private void readLaneOffsets(NBTTagList list) {
        // Cached icons are cleared too, so they are seen again against the loaded offsets.
        Arrays.fill(laneOffset, null);
        Arrays.fill(laneIconSeen, null);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound c = list.func_150305_b(i);
            int l = c.func_74762_e("l");
            // Entries with lane numbers outside 1..8 are ignored.
            if (l >= 1 && l <= LANES) laneOffset[l] = new int[] { c.func_74762_e("dx"), c.func_74762_e("dy"), c.func_74762_e("dz") };
        }
    }

    /** Row-major slot (4 per row) to column-major order, and back. */
    static int order(int slot) {
        // Slot 5 (row 1, column 1) maps to order 1*9 + 1 = 10, and slotAt(10) = 1*4 + 1 = 5 gives
        // it back. The two are inverses for 0..35 only.
        return ((slot % 4) * 9) + slot / 4;
    }

    static int slotAt(int order) {
        return ((order % 9) * 4) + order / 9;
    }

    /** Which group a row-major visual slot belongs to. */
    int groupOf(int slot) {
        int o = order(slot);
        int g = 0;
        while (g < 3 && o >= groupEnd[g]) g++;
        return g;
    }

    /** Clamp a persisted or synced boundary triple to valid, ascending order. */
    static int[] sanitizeGroups(int[] src) {
        int[] e = Arrays.copyOf(src, 3);
        // Clamping to 0..36 and sorting keeps groupStart(g) <= groupStop(g) for every group, so
        // the visual walk never runs backwards.
        for (int i = 0; i < e.length; i++) e[i] = Math.max(0, Math.min(SLOTS, e[i]));
        Arrays.sort(e);
        return e;
    }

    /** 6 bits per boundary pack the whole config into 18; unpack re-sanitizes so a corrupted buffer reads back valid. */
    static int packGroups(int[] e) {
        // Each boundary fits in 6 bits only because sanitized values are at most 36. The defaults
        // {9, 18, 27} pack to 9 + 1152 + 110592 = 111753.
        return e[0] | (e[1] << 6) | (e[2] << 12);
    }

    static int[] unpackGroups(int v) {
        // Masked fields can reach 63 and are clamped back to 36.
        return sanitizeGroups(new int[] { v & 63, (v >> 6) & 63, (v >> 12) & 63 });
    }

    /** Applies new group boundaries and marks the analysis dirty. */
    void setGroups(int[] e) {
        // An unchanged triple returns early, so no new analysis starts. e must hold exactly 3
        // entries.
        if (Arrays.equals(e, groupEnd)) return;
        System.arraycopy(e, 0, groupEnd, 0, groupEnd.length);
        analysisDirty = true;
        uiCacheTick = -1L;
        func_70296_d();
    }

    /** Copies lane assignments, clamped to 0..8; missing entries become 0. */
    private void readPatternLanes(int[] src) {
        // A source shorter than the slot array leaves the remaining slots on lane 0.
        for (int i = 0; i < patternLane.length; i++) patternLane[i] = i < src.length ? Math.max(0, Math.min(LANES, src[i])) : 0;
    }

    /** Analysis time budget (nanoseconds) shared by all hatches within one server tick. */
    static long sliceTick = Long.MIN_VALUE;
    static long sliceLeft;
    AnalysisRun analysisRun;
    static final int STRIPE_DARK = 0x50000000;
    static final int STRIPE_LIGHT = 0x60FFFFFF;

    /** Remaining budget for this tick; refilled once per tick, shrinking as the world tick time grows. */
    private static long analysisSlice() {
        MinecraftServer srv = MinecraftServer.func_71276_C();
        // With no server the tick reads as 0, so the budget is refilled only once.
        long tick = srv == null ? 0 : srv.func_71259_af();
        if (tick != sliceTick) {
            sliceTick = tick;
            double t = RecipeFilterCRIB.getWorldTickTimeAll();
            // Below 0.05 the budget is 4,000,000 ns. From 0.05 to 0.1 it falls linearly, so 0.075
            // gives 4,000,000 - 0.5 * 3,500,000 = 2,250,000. From 0.1 up it is 500,000.
            sliceLeft = t < 0.05 ? SLICE_NANOS : t < 0.1 ? (long) (SLICE_NANOS - (t - 0.05) / 0.05 * 3_500_000) : MIN_SLICE_NANOS;
        }
        // sliceLeft goes negative when a step overshoots. Later callers in the same tick then get
        // 0.
        return Math.max(0L, sliceLeft);
    }

    /** Spends the tick's budget on the running analysis. */
    private void driveAnalysis() {
        AnalysisRun r = analysisRun;
        long start = analysisSlice(), used = 0;
        long t0 = System.nanoTime();
        // The loop ends once the run publishes, because advanceAnalysis nulls analysisRun. It also
        // ends when the budget is spent, which is checked only between steps. A budget of 0 runs
        // no step.
        while (analysisRun == r && used < start) {
            advanceAnalysis(r);
            used = System.nanoTime() - t0;
        }
        sliceLeft -= used;
        // A run that did not finish within its budget withdraws the published patterns until it completes.
        if (analysisRun == r && !r.withdrawn) withdraw(r);
    }

    /** Hides the published patterns while the analysis is still running. */
    private void withdraw(AnalysisRun r) {
        r.withdrawn = true;
        uiCacheTick = -1L;
        // With nothing published, only the flag and UI cache change, and no pattern sync is
        // requested.
        if (published.length == 0) return; // nothing published
        lookup.clear();
        published = new ICraftingPatternDetails[0];
        rebuildOffered();
        needPatternSync = true;
    }

    /** True while a running analysis has withdrawn the published patterns. */
    private boolean analysing() {
        return analysisRun != null && analysisRun.withdrawn;
    }

    /** Steps the current group's solve; a finished group moves on to the next, and after the last one the result is published. */
    private void advanceAnalysis(AnalysisRun r) {
        LinkedHashMap<SKey, CycSetting> gs = settings.get(r.group);
        if (r.job == null) r.job = new CycleAnalyzer.Job<>(r.pats.get(r.group), coreSettings(gs), cycMultiplier, LIMITS);
        CycleAnalysis<SKey> a;
        try {
            // An unfinished job is kept and resumed on the next call.
            if (!r.job.step(STEP_WORK)) return;
            a = r.job.result();
        } catch (RuntimeException e) {
            MyMod.LOG.error("cyclic pattern analysis failed", e);
            // A failed solve falls back to the analysis of an empty pattern list, so that group
            // publishes nothing and the run still moves on.
            a = CycleAnalyzer.analyze(new ArrayList<>(), coreSettings(gs), cycMultiplier, LIMITS);
        }
        // The job is dropped so that a second pass builds a new one from the raised targets.
        r.job = null;

        if (autoSeed && raiseTargets(a, gs)) {
            // Each group is solved again at most once per run.
            if (!r.second) {
                r.second = true; // solve this group again with the raised targets
                return;
            }
            // Targets that still rise on the second pass trigger one more full run after
            // publishing. It repeats until the targets settle.
            r.redo = true; // still rising: analyse again after publishing
        }
        for (SKey k : a.getCyclic()) if (!gs.containsKey(k)) {
            gs.put(k, new CycSetting()); // default settings
        }
        analysis[r.group] = a;
        List<SKey> cyc = a.getCyclic();
        // More than 8 cyclic keys add a warning carrying the count and the limit of 8.
        if (cyc.size() > MAX_ROWS) hatchWarnings.get(r.group)
            .add(new CycleWarning<>(CycleWarning.Code.ROWS_HIDDEN, null, -1, cyc.size(), MAX_ROWS));

        // Reset so the next group gets its own second pass.
        r.second = false;
        if (++r.group < GROUPS) return;
        // Every group solved: publish.
        analysisRun = null;
        publish();
        if (r.redo) analysisDirty = true;
        needPatternSync = true;
        uiCacheTick = -1L;
        func_70296_d();
    }

    /** Reads every group's patterns into a snapshot and starts a new staged analysis run. */
    void startAnalysis() {
        World w = getBaseMetaTileEntity().getWorld();
        // Slots that are rejected below stay null, and publish drops every balancing that uses
        // them.
        Arrays.fill(memberRuns, null);
        Arrays.fill(memberIn, null);
        Arrays.fill(memberOut, null);

        AnalysisRun ar = new AnalysisRun();
        // Withdrawn patterns stay hidden across a restart until the new run publishes.
        ar.withdrawn = analysisRun != null && analysisRun.withdrawn; // a restart keeps the withdrawn state
        for (int g = 0; g < GROUPS; g++) {
            List<CycleWarning<SKey>> hw = hatchWarnings.get(g);
            hw.clear();

            List<CyclePattern<SKey>> pats = new ArrayList<>();
            Set<SKey> consumed = new HashSet<>();
            Set<SKey> produced = new HashSet<>();
            // Walk the group in visual order.
            for (int o = groupStart(g); o < groupStop(g); o++) {
                int s = slotAt(o);
                ItemStack st = pattern[s];
                // The stack seen at analysis time, null included, is what chance marks are read
                // from later.
                analysedPattern[s] = st;
                if (st == null) continue;

                ICraftingPatternDetails d = null;
                try {
                    Item item = st.func_77973_b();
                    if (item instanceof ICraftingPatternItem pi) {
                        d = pi.getPatternForItem(st, w);
                    }
                } catch (Exception e) {
                    // treat as invalid below
                }
                // Only processing patterns are accepted. Crafting-table patterns and unreadable
                // stacks are both warned as invalid.
                if (d == null || d.isCraftable()) {
                    hw.add(new CycleWarning<>(CycleWarning.Code.INVALID_PATTERN, null, s, 0, 0));
                } else if (d.canSubstitute()) {
                    hw.add(new CycleWarning<>(CycleWarning.Code.SUBSTITUTION, null, s, 0, 0));
                } else {
                    // Amounts come from the condensed lists; the run keeps the raw inputs.
                    List<CycleAmount<SKey>> in, out;
                    List<IAEStack<?>> run = new ArrayList<>();
                    try {
                        in = toAmounts(d.getCondensedAEInputs());
                        out = toAmounts(d.getCondensedAEOutputs());
                        IAEStack<?>[] raw = d.getAEInputs();
                        // Without raw inputs the condensed list is used as the run.
                        if (raw == null) raw = d.getCondensedAEInputs();
                        if (raw != null) for (IAEStack<?> x : raw) {
                            // Null and zero-sized entries are dropped. The rest are copied so the
                            // pattern's own stacks are never shared.
                            if (x != null && x.getStackSize() > 0) run.add(x.copy());
                        }
                    } catch (RuntimeException e) {
                        hw.add(new CycleWarning<>(CycleWarning.Code.INVALID_PATTERN, null, s, 0, 0));
                        continue;
                    }
                    if (out.isEmpty() || run.isEmpty()) {
                        hw.add(new CycleWarning<>(CycleWarning.Code.INVALID_PATTERN, null, s, 0, 0));
                        continue;
                    }
                    // A run that cannot be staged on its lane's hatch is rejected.
                    BufferedDualInputHatch stager = patternLane[s] == 0 ? this : laneHatch(patternLane[s]);
                    if (stager != null && stager.stageParts(toParts(runFor(stager, run))) == null) {
                        hw.add(new CycleWarning<>(CycleWarning.Code.TOO_LARGE_TO_STAGE, null, s, 0, 0));
                        continue;
                    }
                    try {
                        pats.add(new CyclePattern<>(s, in, out));
                    } catch (IllegalArgumentException e) {
                        // rejected by CyclePattern
                        hw.add(new CycleWarning<>(CycleWarning.Code.INVALID_PATTERN, null, s, 0, 0));
                        continue;
                    }
                    memberRuns[s] = run;
                    memberIn[s] = in;
                    memberOut[s] = out;
                    // Keys both consumed and produced within the group are cyclic.
                    for (CycleAmount<SKey> c : in) consumed.add(c.key);
                    for (CycleAmount<SKey> c : out) produced.add(c.key);
                }
            }

            LinkedHashMap<SKey, CycSetting> gs = settings.get(g);
            // A key is cyclic only when the same group both consumes and produces it. Keys that
            // already have settings keep them.
            for (SKey k : consumed) if (produced.contains(k) && !gs.containsKey(k)) {
                CycSetting cs = new CycSetting();
                cs.output = true;
                gs.put(k, cs); // new cyclic key gets default settings
            }

            ar.pats.add(pats);
        }
        analysisRun = ar;

        analysisDirty = false;
        uiCacheTick = -1L;
    }

    private static Map<SKey, CycleItemSetting> coreSettings(Map<SKey, CycSetting> gs) {
        Map<SKey, CycleItemSetting> cs = new HashMap<>();
        for (Map.Entry<SKey, CycSetting> e : gs.entrySet()) cs.put(e.getKey(), e.getValue().toCore());
        return cs;
    }

    /** Raises seed targets to the scaled seed need of each balancing; returns whether any target changed. */
    private boolean raiseTargets(CycleAnalysis<SKey> a, Map<SKey, CycSetting> gs) {
        boolean changed = false;
        for (CycleBalancing<SKey> b : a.getBalancings()) {
            if (b.getNetInputs().isEmpty()) continue; // no net inputs: nothing to seed for
            boolean oversized = false;
            for (CycleAmount<SKey> c : b.getSeedNeed()) if (c.amount == Long.MAX_VALUE) oversized = true;
            if (oversized) continue; // unbounded seed need
            // Balancings that run a chance-marked pattern use the chance multiplier.
            long mult = Math.max(1, runsChance(b) ? autoSeedChanceMult : autoSeedMult);
            for (CycleAmount<SKey> c : b.getSeedNeed()) {
                CycSetting s = gs.get(c.key);
                long want;
                try { want = Math.multiplyExact(c.amount, mult); }
                catch (ArithmeticException e) { continue; } // overflowing target is left unchanged
                // Targets only ever rise. Keys without a setting are skipped.
                if (s != null && s.target < want) { s.target = want; changed = true; }
            }
        }
        return changed;
    }

    private boolean runsChance(CycleBalancing<SKey> b) {
        int[] ids = b.getPatternIds();
        long[] runs = b.getRuns();
        // Only members that actually run (runs > 0) and have in-range ids are checked for a chance
        // mark.
        for (int j = 0; j < ids.length; j++) if (runs[j] > 0 && ids[j] >= 0 && ids[j] < analysedPattern.length && ChanceMark.isMarked(analysedPattern[ids[j]])) return true;
        return false;
    }

    /** Rebuilds the published cyclic patterns from the analysis, one per publishable balancing. */
    void publish() {
        // The lookup is rebuilt from scratch, so stale details never map to a balancing.
        lookup.clear();
        List<ICraftingPatternDetails> list = new ArrayList<>();
        World w = getBaseMetaTileEntity().getWorld();
        for (int g = 0; g < GROUPS; g++)
         if (analysis[g] != null) for (CycleBalancing<SKey> bal : analysis[g].getPublishable()) {
            int[] ids = bal.getPatternIds();
            long[] runs = bal.getRuns();
            List<IAEStack<?>>[] mr = new List[ids.length];
            int[] lanes = new int[ids.length];
            ItemStack[] mp = new ItemStack[ids.length];
            boolean ok = true;
            for (int j = 0; j < ids.length; j++) {
                // An id outside the slot range, or a slot rejected during analysis, makes the
                // whole balancing unpublishable.
                mr[j] = ids[j] >= 0 && ids[j] < memberRuns.length ? memberRuns[ids[j]] : null;
                if (mr[j] == null) ok = false;
                else {
                    lanes[j] = patternLane[ids[j]];
                    if (ChanceMark.isMarked(analysedPattern[ids[j]])) mp[j] = analysedPattern[ids[j]];
                }
                // A member that runs must sit on a usable lane.
                if (mr[j] != null && runs[j] > 0 && !laneUsable(lanes[j])) {
                    ok = false;
                    CycleWarning<SKey> lw = new CycleWarning<>(CycleWarning.Code.LANE_UNBOUND, null, ids[j], lanes[j], 0);
                    // Each warning is added to the group's list at most once, even when publish
                    // runs again.
                    if (!hatchWarnings.get(g).contains(lw)) hatchWarnings.get(g).add(lw);
                }
            }
            if (!ok) continue;

            List<CycleAmount<SKey>> inputs;
            // An overflow while scaling inputs skips only this balancing.
            try { inputs = executionInputs(bal, mr); }
            catch (ArithmeticException e) {
                CycleWarning<SKey> warning = new CycleWarning<>(CycleWarning.Code.OVERFLOW, null, -1, 0, 0);
                if (!hatchWarnings.get(g).contains(warning)) hatchWarnings.get(g).add(warning);
                continue;
            }
            ItemStack ps = buildCyclicPatternStack(g, bal, inputs);
            if (ps == null) continue;
            ICraftingPatternDetails det = null;
            try {
                det = ((ICraftingPatternItem) ps.func_77973_b()).getPatternForItem(ps, w);
            } catch (Exception e) {
                // skip this balancing
            }
            // When an equal pattern is already published, the first balancing keeps it and later
            // ones are dropped.
            if (det == null || lookup.containsKey(det)) continue;
            Set<SKey> cyc = new HashSet<>(analysis[g].getCyclic());
            @SuppressWarnings("unchecked")
            List<CycleAmount<SKey>>[] seedOf = new List[ids.length];
            @SuppressWarnings("unchecked")
            List<CycleAmount<SKey>>[] yieldOf = new List[ids.length];
            for (int j = 0; j < ids.length; j++) {
                // ids are all in range here, because any bad id set ok to false above.
                seedOf[j] = cyclicPart(memberIn[ids[j]], cyc);
                yieldOf[j] = cyclicPart(memberOut[ids[j]], cyc);
            }
            lookup.put(det, new BalRef(g, bal, mr, lanes, mp, inputs, seedOf, yieldOf, cyclicPart(bal.getNetInputs(), cyc)));
            list.add(det);
        }
        // published is replaced only after the whole list is built.
        published = list.toArray(new ICraftingPatternDetails[0]);
        rebuildOffered();
    }

    // Wraps every published pattern with the cycle multiplier when it is above 1.
    void rebuildOffered() {
        ICraftingPatternDetails[] o = new ICraftingPatternDetails[published.length];
        for (int i = 0; i < published.length; i++)
            o[i] = cycMultiplier > 1 ? new PatternDualInputHatch.MultipliedPattern(published[i], cycMultiplier) : published[i];
        offered = o;
    }

    private static String join(long[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(a[i]);
        }
        return sb.toString();
    }

    private static String join(int[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(a[i]);
        }
        return sb.toString();
    }

    // Net inputs of the balancing plus the programming circuits of every member that runs.
    static List<CycleAmount<SKey>> executionInputs(CycleBalancing<SKey> balancing, List<IAEStack<?>>[] members) {
        LinkedHashMap<SKey, Long> amounts = new LinkedHashMap<>();
        // Overflow throws ArithmeticException to the caller.
        for (CycleAmount<SKey> input : balancing.getNetInputs()) amounts.merge(input.key, input.amount, Math::addExact);
        long[] runs = balancing.getRuns();
        for (int i = 0; i < runs.length; i++) {
            // Circuits are added only for members that actually run, scaled by their run count.
            if (runs[i] <= 0L) continue;
            for (IAEStack<?> input : members[i]) {
                if (isCircuit(input)) {
                    long amount = Math.multiplyExact(input.getStackSize(), runs[i]);
                    amounts.merge(SKey.of(input), amount, Math::addExact);
                }
            }
        }
        List<CycleAmount<SKey>> result = new ArrayList<>();
        for (Map.Entry<SKey, Long> input : amounts.entrySet())
            result.add(new CycleAmount<>(input.getKey(), input.getValue()));
        return List.copyOf(result);
    }

    // Encodes a fluid pattern carrying the group index, run counts and pattern ids; null when inputs or outputs are empty.
    ItemStack buildCyclicPatternStack(int g, CycleBalancing<SKey> b, List<CycleAmount<SKey>> executionInputs) {
        List<IAEStack<?>> inputs = new ArrayList<>();
        for (CycleAmount<SKey> c : executionInputs) inputs.add(c.key.toAE(c.amount));
        List<IAEStack<?>> outputs = new ArrayList<>();
        for (CycleAmount<SKey> c : b.getNetOutputs()) outputs.add(c.key.toAE(c.amount));
        // A pattern with no inputs or no outputs is not encoded.
        if (inputs.isEmpty() || outputs.isEmpty()) return null;
        ItemStack patternStack = new ItemStack(ItemAndBlockHolder.PATTERN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagList tag2;
        tag.func_74782_a("Inputs", tag2 = FluidPatternDetails.writeStackArray(inputs.toArray(new IAEStack[0])));
        tag.func_74782_a("in", tag2.func_74737_b());
        tag.func_74782_a("Outputs", tag2 = FluidPatternDetails.writeStackArray(outputs.toArray(new IAEStack[0])));
        tag.func_74782_a("out", tag2.func_74737_b());
        tag.func_74768_a("combine", 0);
        tag.func_74757_a("beSubstitute", false);
        NBTTagCompound c = new NBTTagCompound();
        c.func_74768_a("g", g);
        // Runs and pattern ids are comma-joined. For example, runs {2,0,5} are stored as "2,0,5".
        c.func_74778_a("x", join(b.getRuns()));
        c.func_74778_a("s", join(b.getPatternIds()));
        tag.func_74782_a("phCyclic", c);
        patternStack.func_77982_d(tag);
        return patternStack;
    }

    @Override
    public void provideCrafting(ICraftingProviderHelper h) {
        if (!isActive()) return;
        for (ICraftingPatternDetails d : offered) h.addCraftingOption(this, d);
    }

    @Override
    public boolean allowsPatternOptimization() {
        // Pattern optimization is turned off, and optimize does nothing.
        return false;
    }

    @Override
    public void optimize(ItemStackMap<Pair<Object, Integer>> m) {}

    @Override
    public void blacklist(ItemStackSet black) {
        // Both the plain and the multiplier-wrapped patterns are blacklisted.
        for (ICraftingPatternDetails p : published) black.add(p.getPattern());
        for (ICraftingPatternDetails p : offered) black.add(p.getPattern());
    }

    void setCycMultiplier(long v) {
        // Clamped to 1..Integer.MAX_VALUE. For example, 0 becomes 1 and 5000000000 becomes
        // Integer.MAX_VALUE.
        int nv = (int) Math.max(1, Math.min(Integer.MAX_VALUE, v));
        // An unchanged value does not mark the analysis dirty.
        if (nv == cycMultiplier) return;
        cycMultiplier = nv;
        analysisDirty = true;
        func_70296_d();
    }

    // Accepts a push only when all start seeds are available and every lane can stage its run; then books the owed
    // seeds, stocks the cyclic inputs and queues one dose per running member.
    @Override
    public boolean pushPattern(ICraftingPatternDetails details, InventoryCrafting table) {
        if (!isActive() && !skipActiveCheck) return false;
        if (!getBaseMetaTileEntity().isServerSide()) return false;
        // Lookup is keyed by the base pattern, so patterns wrapped with the multiplier still
        // resolve.
        BalRef ref = lookup.get(RecipeFilterCRIB.basePattern(details));
        if (ref == null) return false;
        boolean ahead = growthPercent > 0 && ref.ahead();
        // A push needs an empty input buffer. Without ahead mode it also needs an empty dose
        // queue, so only one cyclic batch is in progress at a time.
        if (!isInputEmpty() || !(ahead || doses.isEmpty())) return false;
        // Zero copies means the table does not match the pattern's inputs exactly.
        long k = copiesFromTable(table, ref.inputs);
        if (k <= 0L) return false;
        Ledger ledger = ahead ? new Ledger() : null;
        Map<SKey, Long> owe = new LinkedHashMap<>();
        Map<SKey, Long> supplied = new LinkedHashMap<>();
        List<Dose> add = new ArrayList<>();
        try {
            for (CycleAmount<SKey> c : ref.bal.getStart()) {
                SeedState st = seeds.get(c.key);
                // In ahead mode each start seed is checked against the ledger's held amount (stock
                // plus owed minus pending). Otherwise the current stock must cover the amount
                // times k.
                boolean ok = ahead ? ledger.held(c.key) >= c.amount
                    : st != null && st.stock >= Math.multiplyExact(c.amount, k);
                if (!ok) return false;
            }
            for (CycleAmount<SKey> c : ref.bal.getSeeds()) {
                SeedState st = seeds.get(c.key);
                owe.put(c.key, Math.addExact(st == null ? 0L : st.owed, Math.multiplyExact(c.amount, k)));
            }
            for (CycleAmount<SKey> c : ref.cyclicInputs) supplied.put(c.key, Math.multiplyExact(c.amount, k));
            long[] runs = ref.bal.getRuns();
            // Every lane is test-staged before anything is booked, so a lane that cannot take its
            // run rejects the whole push and leaves the state unchanged.
            for (int j = 0; j < runs.length; j++) {
                if (runs[j] > 0L && ref.memberLane[j] != 0) {
                    BufferedDualInputHatch t = laneHatch(ref.memberLane[j]);
                    if (t == null || t.stageParts(toParts(runFor(t, ref.memberRun[j]))) == null) return false;
                }
            }
            for (int j = 0; j < runs.length; j++) {
                if (runs[j] > 0L) add.add(new Dose(ref.memberRun[j], Math.multiplyExact(runs[j], k), ref.memberLane[j],
                    ref.memberPattern[j], true, ref.bal.isGrowth(j), ref.memberSeed[j], ref.memberYield[j], ref.batch));
            }
        } catch (ArithmeticException e) {
            return false;
        }
        // State is written only after every check has passed. Owed replaces the old value, which
        // already included the previous owed amount.
        for (Map.Entry<SKey, Long> e : owe.entrySet())
            seeds.computeIfAbsent(e.getKey(), x -> new SeedState()).owed = e.getValue();
        for (Map.Entry<SKey, Long> e : supplied.entrySet()) addStock(e.getKey(), e.getValue());
        for (Dose d : add) queue(d);
        recountOwed();
        func_70296_d();
        registerInterceptor();
        drainDoses();
        return true;
    }

    // Merges into a queued dose doing the same work when the run count does not overflow.
    void queue(Dose d) {
        // Only the first dose doing the same work absorbs the new runs. Otherwise the dose goes to
        // the tail, keeping FIFO order.
        for (Dose o : doses) {
            if (o.sameWork(d) && o.runs <= Long.MAX_VALUE - d.runs) {
                o.runs += d.runs;
                return;
            }
        }
        doses.add(d);
    }

    @Override
    public int[] pushPatternMulti(ICraftingPatternDetails d, InventoryCrafting t, int maxTodo) {
        // Multi-push always reports zero pushed, so only pushPattern does work.
        return new int[]{0};
    }

    @Override
    public boolean isBusy() {
        // Queued doses make the hatch busy only when no pattern accepts pushes ahead.
        return !isInputEmpty() || !doses.isEmpty() && !acceptsAhead();
    }

    boolean acceptsAhead() {
        if (growthPercent <= 0) return false;
        for (BalRef r : lookup.values()) if (r.ahead()) return true;
        return false;
    }

    static int clampPercent(int v) {
        return Math.max(0, Math.min(100, v));
    }

    static long satAdd(long a, long b) {
        // Saturates at Long.MAX_VALUE for a non-negative b.
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }

    static long satMul(long a, long b) {
        // The a == 0 guard avoids dividing by zero. For example, a=3 with b above Long.MAX_VALUE/3
        // saturates to Long.MAX_VALUE.
        return (a == 0 || b <= Long.MAX_VALUE / a) ? a * b : Long.MAX_VALUE;
    }

    /**
     * Amount of the given key in the list (0 if absent).
     */
    static long amountOf(List<CycleAmount<SKey>> list, SKey k) {
        if (list != null) for (CycleAmount<SKey> c : list) if (c.key.equals(k)) return c.amount;
        return 0L;
    }

    // Seed bookkeeping over the queued doses: pending seed demand per key, and a growth target scaled by
    // growthPercent from the net seed use of non-growth doses.
    final class Ledger {

        final Map<SKey, Long> pending, dynamic;

        Ledger() {
            pending = new HashMap<>();
            dynamic = new HashMap<>();
            Map<SKey, Long> use = new HashMap<>(), give = new HashMap<>();
            for (Dose d : doses) {
                if (d.seed == null) continue;
                for (CycleAmount<SKey> c : d.seed) pending.merge(c.key, satMul(c.amount, d.runs), CyclicPatternDualInputHatch::satAdd);
                if (d.growth) continue; // growth doses only count as pending
                for (CycleAmount<SKey> c : d.seed) use.merge(c.key, satMul(c.amount, d.runs), CyclicPatternDualInputHatch::satAdd);
                for (CycleAmount<SKey> c : d.yield) give.merge(c.key, satMul(c.amount, d.runs), CyclicPatternDualInputHatch::satAdd);
            }
            // Only keys with a positive net use get a target; large values divide first to avoid overflow.
            for (Map.Entry<SKey, Long> q : use.entrySet()) {
                // Net use is negative when non-growth doses yield more than they use. Such keys
                // get no target.
                long net = q.getValue() - give.getOrDefault(q.getKey(), 0L);
                if (net > 0) dynamic.put(q.getKey(),
                    net > Long.MAX_VALUE / 100 ? net / 100 * CyclicPatternDualInputHatch.this.growthPercent
                        : net * CyclicPatternDualInputHatch.this.growthPercent / 100);
            }
        }

        long pending(SKey k) {
            return pending.getOrDefault(k, 0L);
        }

        long target(SKey k) {
            return dynamic.getOrDefault(k, 0L);
        }

        long held(SKey k) {
            SeedState st = seeds.get(k);
            // Stock plus owed, minus what queued doses still need. This can be negative.
            return (st == null ? 0L : satAdd(st.stock, st.owed)) - pending(k);
        }

        long excess(SKey k) {
            SeedState st = seeds.get(k);
            return (st == null ? 0L : satAdd(st.stock, Math.min(st.flight, st.owed))) - held(k);
        }

        long room(SKey k) {
            long t = target(k), e = excess(k);
            // When excess is negative, the shortfall is added to the target. Long.MIN_VALUE cannot
            // be negated, so it saturates instead. For example, target 100 with excess 30 gives
            // room 70, and excess -20 gives 120.
            return e < 0 ? satAdd(t, e == Long.MIN_VALUE ? Long.MAX_VALUE : -e) : t - e;
        }
    }

    // Number of whole copies of the base inputs found in the table, or 0 when the table does not match exactly.
    long copiesFromTable(InventoryCrafting table, List<CycleAmount<SKey>> base) {
        if (base.isEmpty()) return 0L;
        try {
            Map<SKey, Long> got = new HashMap<>();
            for (int slot = 0; slot < table.func_70302_i_(); slot++) {
                ItemStack view = table.func_70301_a(slot);
                if (view == null) continue;
                // AE stacks are only available when the table is an MEInventoryCrafting. Otherwise
                // fluids are recognised from fluid packets.
                IAEStack<?> ae = table instanceof MEInventoryCrafting
                    ? ((MEInventoryCrafting) table).getAEStackInSlot(slot) : null;
                long amt = PushStaging.realSize(table, slot, view);
                SKey key;
                if (ae instanceof IAEFluidStack) {
                    key = SKey.of(ae);
                } else if (view.func_77973_b() instanceof ItemFluidPacket) {
                    FluidStack fs = ItemFluidPacket.getFluidStack(view);
                    if (fs == null) return 0L;
                    key = SKey.of(AEFluidStack.create(fs));
                } else if (ae instanceof IAEItemStack) {
                    key = SKey.of(ae);
                } else {
                    AEItemStack is = AEItemStack.create(view);
                    if (is == null) return 0L;
                    key = SKey.of(is);
                }
                // Any slot with a non-positive real size rejects the whole table.
                if (amt <= 0L) return 0L;
                got.merge(key, amt, Math::addExact);
            }
            // A different number of distinct keys means extra or missing inputs, so no copy count
            // is possible.
            if (got.size() != base.size()) return 0L;
            CycleAmount<SKey> b0 = base.get(0);
            Long g0 = got.get(b0.key);
            if (g0 == null) return 0L;
            // k comes from the first base entry, and every other entry must then match exactly.
            // For example, base {A:2, B:3} and table {A:6, B:9} give k=3, while {A:6, B:8} gives
            // 0.
            long k = g0 / b0.amount;
            if (k < 1L) return 0L;
            for (CycleAmount<SKey> b : base) {
                Long g = got.get(b.key);
                if (g == null || g != Math.multiplyExact(b.amount, k)) return 0L;
            }
            return k;
        } catch (ArithmeticException e) {
            return 0L;
        }
    }

    // Refunds legacy doses with unpaid circuits, aborts batches whose runs cannot be staged, then hands out growth
    // doses (limited by room) and other doses (limited by the growth reserve).
    void drainDoses() {
        // An empty queue returns early without marking the hatch dirty.
        if (doses.isEmpty()) return;
        boolean changed = false;
        Iterator<Dose> it = doses.iterator();
        while (it.hasNext()) {
            Dose d = it.next();
            // Doses with unpaid circuits are refunded before the staging checks, so they never
            // count toward a batch.
            if (!d.circuitsPaid && d.run.stream().anyMatch(CyclicPatternDualInputHatch::isCircuit)) {
                it.remove();
                refundDose(d);
                MyMod.LOG.warn("Refunded a legacy cyclic dose whose programming circuits were not supplied");
                changed = true;
            }
        }
        Set<String> hold = new HashSet<>();
        Set<String> unfit = new HashSet<>();
        for (Dose d : doses) {
            if (d.batch == null) continue;
            BufferedDualInputHatch t = d.lane == 0 ? this : laneHatch(d.lane);
            if (t == null) {
                // A batch whose lane hatch is missing is held for this pass, not aborted.
                hold.add(d.batch);
                continue;
            }
            List<IAEStack<?>> run = runFor(t, d.run);
            // One dose that cannot be staged aborts its whole batch.
            if (!run.isEmpty() && t.stageParts(toParts(run)) == null) unfit.add(d.batch);
        }
        if (!unfit.isEmpty()) {
            MyMod.LOG.warn("Aborting cyclic batches whose runs can no longer be staged: " + unfit);
            abortBatches(unfit);
            changed = true;
        }
        Map<SKey, Long> reserve = new HashMap<>();
        boolean others = false;
        for (Dose d : doses) {
            if (!d.growth) {
                others = true;
                continue;
            }
            // The reserve per key is the largest single-run seed amount among growth doses, kept
            // back from non-growth doses.
            if (d.seed != null) for (CycleAmount<SKey> c : d.seed) reserve.merge(c.key, c.amount, Math::max);
        }
        Map<SKey, Long> room = null;
        if (growthPercent > 0) {
            Ledger l = new Ledger();
            room = new HashMap<>();
            for (Dose d : doses) {
                // Room is computed once per yield key from a ledger taken before any hand-out.
                if (d.growth && d.yield != null) for (CycleAmount<SKey> c : d.yield) room.computeIfAbsent(c.key, l::room);
            }
        }
        boolean[] starved = {false};
        Set<String> aborted = new HashSet<>();
        // Growth doses go first, limited by room. Non-growth doses follow, limited by the reserve.
        int handed = handOut(true, room, null, null, hold, aborted);
        handed += handOut(false, null, reserve, starved, hold, aborted);
        // growth doses run unthrottled when nothing else could move
        if (room != null && handed == 0 && (starved[0] || !others)) handed += handOut(true, null, null, null, hold, aborted);
        abortBatches(aborted);
        if (changed || handed > 0) func_70296_d();
    }

    private int handOut(boolean growth, Map<SKey, Long> room, Map<SKey, Long> reserve, boolean[] starved,
        Set<String> hold, Set<String> aborted) {
        Set<Integer> blocked = new HashSet<>();
        int handed = 0;
        Iterator<Dose> it = doses.iterator();
        while (it.hasNext()) {
            Dose d = it.next();
            // Doses behind a full lane or in a held batch wait, so FIFO order is kept per lane.
            if (d.growth != growth || blocked.contains(d.lane) || d.batch != null && hold.contains(d.batch)) continue;
            long want = Math.min(d.runs, afford(d, reserve));
            if (want <= 0L) {
                if (starved != null) starved[0] = true;
                continue;
            }
            if (room != null) want = Math.min(want, roomFor(d, room));
            if (want <= 0L) continue;
            BufferedDualInputHatch t = d.lane == 0 ? this : laneHatch(d.lane);
            long taken = 0L;
            if (t != null) {
                List<IAEStack<?>> run = runFor(t, d.run);
                // A dose with no parts for this hatch counts as fully taken without touching the
                // hatch.
                taken = run.isEmpty() ? want : t.takeRuns(toParts(run), want, doseDetails(d));
            }
            // A negative result means the lane refused the run. The dose is refunded and its batch
            // aborted and held. It counts as handed so the change is saved.
            if (taken < 0L) {
                MyMod.LOG.warn("Cyclic lane " + d.lane + " refused a dose; refunded it and aborted its batch");
                it.remove();
                refundDose(d);
                if (d.batch != null) {
                    aborted.add(d.batch);
                    hold.add(d.batch);
                }
                handed++;
                continue;
            }
            if (taken > 0L) {
                pay(d, taken, room);
                d.runs -= taken;
                // Exhausted doses leave the queue. Partly taken doses keep their place.
                if (d.runs <= 0L) it.remove();
                handed++;
            }
            // a lane that took less than asked is full for this pass
            if (taken < want) blocked.add(d.lane);
        }
        return handed;
    }

    private boolean fluidMatchesRow(int g, int r, FluidStack fs) {
        SKey k = rowKey(g, r);
        IAEFluidStack a = fs == null ? null : AEFluidStack.create(fs);
        return k != null && k.isFluid() && a != null && k.equals(SKey.of(a));
    }

    private boolean clickFluidItem(int g, int r, boolean all, PanelSyncManager sm) {
        ItemStack held = sm.getCursorItem();
        // Any held fluid packet or drop consumes the click, even when it does not match the row.
        if (held == null
                || !(held.func_77973_b() instanceof ItemFluidPacket
                        || ItemFluidDrop.getFluidStack(held) != null))
            return false;
        ItemStack part = held.func_77946_l();
        // One item per click, or the whole stack when all is set; the cursor is emptied once the
        // stack reaches zero.
        part.field_77994_a = all ? held.field_77994_a : 1;
        Pair<SKey, Long> s = seedOf(part);
        SKey k = rowKey(g, r);
        if (s != null && k != null && k.equals(s.getKey())) {
            stockChanged(k, s.getValue());
            held.field_77994_a -= part.field_77994_a;
            sm.setCursorItem(held.field_77994_a > 0 ? held : null);
        }

        return true;
    }

    /**
     * Fluid row, item row, or neither. Server decides from the pattern key; the client - which holds
     * placeholder icons but no keys - reads the icon slot instead.
     */
    private boolean rowIsFluid(int g, int r) {
        if (isServer()) {
            SKey k = rowKey(g, r);
            return k != null && k.isFluid();
        }
        return cIcon[g][r] != null
                && GTUtility.getFluidFromDisplayStack(cIcon[g][r]) != null;
    }

    private SKey seedSlotKey(int g, int r) {
        if (isServer()) return rowKey(g, r);
        // The client derives the key from the row's icon; a fluid icon or empty row gives no item
        // key.
        ItemStack ic = cIcon[g][r];
        if (ic == null || GTUtility.getFluidFromDisplayStack(ic) != null)
            return null;
        IAEItemStack a = AEItemStack.create(ic);
        return a == null ? null : SKey.of(a);
    }

    /**
     * Stock a seed ItemStack - shared by the input bus and the seeding slots. Server side only.
     */
    void acceptSeed(ItemStack st) {
        if (!isServer()) return;
        Pair<SKey, Long> s = seedOf(st);
        if (s == null) return;
        stockChanged(s.getKey(), s.getValue());
    }

    private void stockChanged(SKey key, long n) {
        addStock(key, n);
        // Resetting the cache tick makes the UI rebuild its cached view on next use.
        uiCacheTick = -1L;
        func_70296_d();
    }

    final class SeedInput implements IItemHandlerModifiable {

        // 4 groups of 8 rows, one slot per row.
        @Override
        public int getSlots() {
            return GROUPS * MAX_ROWS;
        }

        /**
         * Write-only: accepted stacks go straight into stock, so slots always read empty and
         * nothing can be extracted.
         */
        public ItemStack getStackInSlot(int slot) {
            return null;
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            if (stack != null) acceptSeed(stack);
        }

        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack == null || !isItemValid(slot, stack)) return stack;
            if (!simulate) acceptSeed(stack);
            return null;
        }

        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return null;
        }

        public int getSlotLimit(int slot) {
            return 64;
        }

        public boolean isItemValid(int slot, ItemStack stack) {
            // Each slot accepts exactly its own row's seed, and only for item rows; fluid seeds go
            // through the tank.
            SKey k = seedSlotKey(slot / MAX_ROWS, slot % MAX_ROWS);
            Pair<SKey, Long> s = seedOf(stack);
            return k != null && !k.isFluid() && s != null && k.equals(s.getKey());
        }
    }

    final class SeedTank implements IFluidTank {

        private final int g, r;

        SeedTank(int g, int r) {
            this.g = g;
            this.r = r;
        }

        @Override
        public FluidStack getFluid() {
            return null;
        }

        @Override
        public int getFluidAmount() {
            return 0;
        }

        @Override
        public int getCapacity() {
            return Integer.MAX_VALUE;
        }

        public FluidTankInfo getInfo() {
            return new FluidTankInfo(null, Integer.MAX_VALUE);
        }

        @Override
        public int fill(FluidStack fs, boolean doFill) {
            if (fs == null || fs.amount <= 0) return 0;
            if (doFill && isServer()) {
                SKey k = rowKey(g, r);

                // Fluid matching the row's key keeps that key; any other fluid is stocked under a
                // key built from the incoming stack.
                if (k == null || !k.isFluid() || ((IAEFluidStack) k.st).getFluid() != fs.getFluid()) {
                    IAEFluidStack a = AEFluidStack.create(fs);
                    k = a == null ? null : SKey.of(a);
                }
                if (k != null) stockChanged(k, fs.amount);
            }
            // Reports the full amount as accepted even when simulating or on the client, so the
            // tank never refuses fluid.
            return fs.amount;
        }

        @Override
        public FluidStack drain(int maxDrain, boolean doDrain) {
            return null;
        }
    }

    /** How many runs of the dose the stocked seeds cover, after the optional reserve. */
    private long afford(Dose d, Map<SKey, Long> reserve) {
        long n = Long.MAX_VALUE;
        if (d.seed != null) {
            for (CycleAmount<SKey> c : d.seed) {
                SeedState st = seeds.get(c.key);
                long have = st == null ? 0L : st.stock;
                if (reserve != null) have -= reserve.getOrDefault(c.key, 0L);
                // The reserve is subtracted first and a negative balance counts as zero. E.g.
                // stock 10, reserve 3, 2 per run gives 3 runs. A dose without seeds is limited
                // only by Long.MAX_VALUE.
                n = Math.min(n, Math.max(0L, have) / c.amount);
            }
        }
        return n;
    }

    /** Runs needed (rounded up) for the dose's net gain to fill the largest remaining room. */
    private static long roomFor(Dose d, Map<SKey, Long> room) {
        long n = 0L;
        for (CycleAmount<SKey> c : d.yield) {
            // Net gain subtracts what the dose consumes of the same key; keys that break even or
            // shrink never count toward room.
            long gain = c.amount - amountOf(d.seed, c.key);
            long r = room.getOrDefault(c.key, 0L);
            if (gain > 0L && r > 0L) {
                // Ceiling division. E.g. room 10 and net gain 3 per run give 4 runs.
                n = Math.max(n, r / gain + (r % gain == 0L ? 0 : 1));
            }
        }
        return n;
    }

    private void pay(Dose d, long runs, Map<SKey, Long> room) {
        if (d.seed != null) {
            for (CycleAmount<SKey> c : d.seed) {
                // Expects a SeedState for every seed key; a missing entry throws
                // NullPointerException.
                seeds.get(c.key).stock -= c.amount * runs;
            }
        }
        if (d.yield == null) return;
        for (CycleAmount<SKey> c : d.yield) {
            SeedState st = seeds.computeIfAbsent(c.key, x -> new SeedState());
            // Saturating math keeps flight at Long.MAX_VALUE instead of wrapping.
            st.flight = satAdd(st.flight, satMul(c.amount, runs));
            long gain = c.amount - amountOf(d.seed, c.key);
            if (d.growth && room != null && gain > 0L) {
                // Only growth doses reduce room, and only for keys already in the map; a negative
                // room is clamped to zero before subtracting, so the result can drop below zero.
                room.computeIfPresent(c.key, (x, r) -> Math.max(0L, r) - satMul(gain, runs));
            }
        }
    }

    boolean hasDoses() {
        return !doses.isEmpty();
    }

    @Override
    void refundAll() throws Exception {
        if (!doses.isEmpty()) {
            // Copied and cleared before refunding so the queue is already empty while each dose is
            // refunded.
            List<Dose> all = new ArrayList<>(doses);
            doses.clear();
            for (Dose d : all) refundDose(d);
            func_70296_d();
        }

        super.refundAll();
    }

    private static long doseAmount(IAEStack<?> s, long runs) {
        try {
            // Saturates at Long.MAX_VALUE when runs times stack size overflows.
            return Math.multiplyExact(s.getStackSize(), runs);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    private void addStock(SKey key, long n) {
        // Zero or negative amounts are ignored and never create an entry.
        if (n <= 0L) return;
        SeedState st = seeds.computeIfAbsent(key, x -> new SeedState());
        // E.g. stock at Long.MAX_VALUE - 3 plus 10 sets stock to Long.MAX_VALUE and logs the 7
        // that did not fit.
        if (st.stock > Long.MAX_VALUE - n) {
            // saturate and log the overflowing amount
            MyMod.LOG.warn("Cyclic seed stock of " + key + " is full; " + (n - (Long.MAX_VALUE - st.stock)) + " could not be stored");
            st.stock = Long.MAX_VALUE;
        } else {
            st.stock += n;
        }
    }

    /** Key and amount of a seed stack: fluid packets (not display ones), fluid drops, or plain items. */
    static Pair<SKey, Long> seedOf(ItemStack st) {
        if (st == null || st.field_77994_a <= 0) return null;
        if (st.func_77973_b() instanceof ItemFluidPacket) {
            if (ItemFluidPacket.isDisplay(st)) return null;
            IAEFluidStack f = ItemFluidPacket.getFluidAEStack(st);
            if (f == null || f.getStackSize() <= 0L) return null;
            try {
                // A packet item stands for its fluid amount times the stack size; an overflowing
                // product rejects the stack.
                return Pair.of(SKey.of(f), Math.multiplyExact(f.getStackSize(), (long) st.field_77994_a));
            } catch (ArithmeticException e) {
                return null;
            }
        }
        FluidStack drop = ItemFluidDrop.getFluidStack(st);
        if (drop != null) {
            IAEFluidStack f = AEFluidStack.create(drop);
            // A fluid drop counts one unit per item in the stack.
            return f == null ? null : Pair.of(SKey.of(f), (long) st.field_77994_a);
        }
        IAEItemStack i = AEItemStack.create(st);
        return i == null ? null : Pair.of(SKey.of(i), (long) st.field_77994_a);
    }

    private void insertOrKeep(SKey key, long amount) {
        // Whatever the network refuses goes back into stock, so a refund never loses seeds.
        addStock(key, insertToMe(key, amount));
    }

    /** Insert into the network; returns what did not fit. selfIo keeps the interceptor out of it. */
    private long insertToMe(SKey key, long amount) {
        if (amount <= 0L) return 0L;
        long rest = amount;
        // Raised for the whole insert and always lowered in finally, so the interceptor ignores
        // this insertion even when it throws.
        selfIo = true;
        try {
            IStorageGrid sg = getProxy().getStorage();
            IAEStack<?> r;
            if (key.isFluid()) {
                r = Platform.poweredInsert(getProxy().getEnergy(), sg.getFluidInventory(),
                        (IAEFluidStack) key.toAE(amount), seedSource());
            } else {
                r = Platform.poweredInsert(getProxy().getEnergy(), sg.getItemInventory(),
                        (IAEItemStack) key.toAE(amount), seedSource());
            }
            rest = r == null ? 0L : Math.max(0L, r.getStackSize());
        } catch (GridAccessException e) {
            // Without grid access nothing was inserted, so the full amount is reported as not
            // fitting and insertOrKeep stocks it.
            return rest;
        } finally {
            selfIo = false;
        }
        return rest;
    }

    void refundDose(Dose d) {
        for (IAEStack<?> s : d.run) {
            if (s == null || isCircuit(s)) continue;
            long amount = doseAmount(s, d.runs);
            SKey key = SKey.of(s);
            SeedState st = seeds.get(key);
            if (d.pays(key)) {
                if (st == null) continue;

                // For a seed this dose paid for, the refund first cancels the matching debt, then
                // returns at most the remainder from stock to the network. E.g. owed 5, amount 8,
                // stock 2: owed becomes 0 and 2 units move from stock to the network.
                long cut = Math.min(st.owed, amount);
                st.owed -= cut;
                long kept = Math.min(st.stock, amount - cut);
                st.stock -= kept;
                insertOrKeep(key, kept);
            } else {
                // A dose without seeds refunds into owed debt first, turning it back into stock;
                // only the rest goes to the network.
                if (d.seed == null && st != null && st.owed > 0) {
                    long back = Math.min(st.owed, amount);
                    st.owed -= back;
                    addStock(key, back);
                    amount -= back;
                }
                insertOrKeep(key, amount);
            }
        }
        // Refunds can clear debts, so hasOwed and the flight counters are recomputed before the
        // next interceptor check.
        recountOwed();
        uiCacheTick = -1L;
        func_70296_d();
    }

    void recountOwed() {
        boolean any = false;
        for (SeedState s : seeds.values()) {
            if (s.owed > 0) any = true;
            else s.flight = 0;
        }
        hasOwed = any;
    }

    // ============================================================
    // Storage interceptor - owed seeds absorb matching insertions; self-caused moves pass through
    // ============================================================

    final class SeedInterceptor implements IStorageInterceptor {

        public boolean canAccept(IAEStack<?> s) {
            if (removed || !hasOwed || s == null) return false;
            SeedState st = seeds.get(SKey.probe(s));
            return st != null && st.owed > 0;
        }

        public IAEStack<?> injectItems(IAEStack<?> input, Actionable type, BaseActionSource src) {

            if (input == null) return null;
            // Self-caused moves pass through untouched: insertToMe raises selfIo, and anything
            // inserted under seedSource is matched by identity, so refunds are never re-absorbed
            // into owed seeds.
            if (removed || selfIo || src != null && src == seedSource) return input;
            SeedState st = seeds.get(SKey.probe(input));
            if (st == null || st.owed <= 0) return input;

            // Running CPU jobs owned by this grid's chance controllers are fed first; only what
            // they leave over can settle owed seeds.
            IAEStack<?> rest = feedOrders(input, type, src);
            if (rest == null) return null;
            // Capped by what is owed, what arrived, and the room left below Long.MAX_VALUE in
            // stock, so stock never overflows.
            long take = Math.min(Math.min(st.owed, rest.getStackSize()), Long.MAX_VALUE - st.stock);
            if (take <= 0) return rest;
            // SIMULATE reports the same remainder as MODULATE but changes no state.
            if (type == Actionable.MODULATE) {
                st.owed -= take;
                st.stock += take;
                st.flight = Math.max(0, st.flight - take);
                recountOwed();
                func_70296_d();
            }
            long left = rest.getStackSize() - take;
            if (left <= 0) return null;
            IAEStack<?> part = rest.copy();
            part.setStackSize(left);
            return part;
        }

        public boolean shouldRemoveInterceptor(IAEStack<?> s) {
            return removed || !hasOwed;
        }
    }

    /** Route a passing insertion through OUR chance controllers into the jobs THEY own. */
    IAEStack<?> feedOrders(IAEStack<?> input, Actionable type, BaseActionSource src) {
        List<TileChanceController> controllers = new ArrayList<>();
        ICraftingGrid cg;
        try {
            IGrid grid = getProxy().getGrid();
            for (IGridNode n : grid.getMachines(TileChanceController.class)) {
                IGridHost machine = n.getMachine();
                if (machine instanceof TileChanceController t) {
                    controllers.add(t);
                }
            }
            if (controllers.isEmpty()) return input;
            cg = grid.getCache(ICraftingGrid.class);
        } catch (GridAccessException e) {
            return input;
        }
        for (ICraftingCPU cpu : cg.getCpus()) {
            if (!(cpu instanceof CraftingCPUCluster cl)) continue;
            // Only busy CPU clusters that accept this stack and whose last crafting link a
            // controller here owns receive it; feeding stops once the input is used up.
            if (!cl.isBusy() || !cl.canAccept(input)) continue;
            ICraftingLink link = cl.getLastCraftingLink();
            boolean ours = false;
            for (TileChanceController t : controllers) {
                if (t.owns(link)) {
                    ours = true;
                    break;
                }
            }
            if (!ours) continue;
            input = cl.injectItems(input, type, src);
            if (input == null || input.getStackSize() <= 0) return null;
        }
        return input;
    }

    /** The grid's item and fluid monitors, [item, fluid]; entries are null when unavailable. */
    private NetworkMonitor<?>[] currentMonitors() {
        NetworkMonitor<?>[] ret = new NetworkMonitor<?>[2];
        try {
            IStorageGrid sg = getProxy().getStorage();
            IMEMonitor<?> itemInventory = sg.getItemInventory();
            if (itemInventory instanceof NetworkMonitor) {
                ret[0] = (NetworkMonitor<?>) itemInventory;
            }
            IMEMonitor<?> fluidInventory = sg.getFluidInventory();
            if (fluidInventory instanceof NetworkMonitor) {
                ret[1] = (NetworkMonitor<?>) fluidInventory;
            }
        } catch (GridAccessException e) {
            // no grid: no monitors
        }
        return ret;
    }

    private boolean isStored(NetworkMonitor<?> m) {
        for (WeakReference<NetworkMonitor<?>> r : monitors) {
            if (r.get() == m) return true;
        }
        return false;
    }

    /** Drops stale monitors, then hooks the current ones while anything is owed. */
    void registerInterceptor() {
        if (removed) return;
        NetworkMonitor<?>[] cur = currentMonitors();
        Iterator<WeakReference<NetworkMonitor<?>>> it = monitors.iterator();
        while (it.hasNext()) {
            NetworkMonitor<?> m = it.next().get();
            if (m == null) {
                it.remove();
                continue;
            }
            // Monitors no longer belonging to the current grid are unhooked and forgotten;
            // references that were collected are just dropped.
            if (m != cur[0] && m != cur[1]) {
                m.removeStorageInterceptor(interceptor);
                it.remove();
            }
        }
        // Hooks are added only while something is owed; shouldRemoveInterceptor lets monitors drop
        // them once nothing is.
        if (!hasOwed) return;
        for (NetworkMonitor<?> m : cur) {
            if (m != null) {
                m.addStorageInterceptor(interceptor);
                // Weak references keep a dropped grid's monitors collectable; isStored avoids
                // listing one monitor twice.
                if (!isStored(m)) monitors.add(new WeakReference<>(m));
            }
        }
    }

    void unregisterInterceptor() {
        for (WeakReference<NetworkMonitor<?>> r : monitors) {
            NetworkMonitor<?> m = r.get();
            if (m != null) m.removeStorageInterceptor(interceptor);
        }
        monitors.clear();
        // Current monitors are unhooked as well, in case they were hooked but not listed.
        for (NetworkMonitor<?> m : currentMonitors()) {
            if (m != null) m.removeStorageInterceptor(interceptor);
        }
    }

    MachineSource seedSource() {
        if (seedSource == null) {
            // Created once and reused, since injectItems recognises self-caused insertions by
            // comparing with this exact instance.
            seedSource = new MachineSource((IActionHost) getBaseMetaTileEntity());
        }
        return seedSource;
    }

    // ---------- cyclic targets ----------

    /** Effective target for one key: the SUM of its settings across
     *  whichever analysed groups currently declare it cyclic, saturating
     *  at Long.MAX_VALUE. */
    long effectiveTarget(SKey k) {
        long sum = 0;
        for (int g = 0; g < GROUPS; g++) {
            // Groups that are not analysed, or that do not list the key as cyclic, add nothing, so
            // the target can drop to 0 when a group loses its analysis.
            if (analysis[g] == null || !analysis[g].getCyclic().contains(k)) continue;
            CycSetting s = settings.get(g).get(k);
            if (s != null) {
                long t = s.target;
                // Saturating add: with sum at Long.MAX_VALUE - 3 and t = 5 the result stays
                // Long.MAX_VALUE instead of wrapping negative. This needs t >= 0, which
                // readSettings enforces on load.
                sum = sum > Long.MAX_VALUE - t ? Long.MAX_VALUE : sum + t;
            }
        }
        return sum;
    }

    Set<SKey> cyclicKeys() {
        Set<SKey> ret = new LinkedHashSet<>();
        for (int g = 0; g < GROUPS; g++)
            if (analysis[g] != null) ret.addAll(analysis[g].getCyclic());
        return ret;
    }

    /** Pull sustain seeds for keys whose target is raised above the cyclic
     *  base, and repay borrowed seeds to the network once they are no
     *  longer needed. */
    void balanceBorrowed() {
        if (!getBaseMetaTileEntity().isServerSide() || !getProxy().isActive()) return;
        Ledger l = new Ledger();
        // Keys that still carry a loan are added even when the ledger no longer lists them, so old
        // debts still get repaid.
        Set<SKey> keys = new LinkedHashSet<>(l.dynamic.keySet());
        for (Map.Entry<SKey, SeedState> e : seeds.entrySet())
            if (e.getValue().borrowed > 0) keys.add(e.getKey());
        boolean changed = false;
        for (SKey k : keys) {
            long base = effectiveTarget(k);
            long want = Math.max(base, l.target(k));
            long held = l.held(k);
            // Only the part of the target above the cyclic base is pulled as a loan. Missing seeds
            // below the base are pulled by syncSeeds and are not recorded as borrowed.
            if (want > base && held < want) {
                // non-cyclic target: sustain-pull, tracked for repayment
                long got = pullSeed(k, want - Math.max(held, base));
                // A failed or empty extraction leaves the loan unchanged and does not mark the
                // hatch dirty.
                if (got <= 0) continue;
                SeedState st = seeds.get(k);
                st.borrowed = satAdd(st.borrowed, got);
                changed = true;
            } else {
                SeedState st = seeds.get(k);
                if (st == null || st.borrowed <= 0) continue;
                // Repay no more than the debt, the surplus above the wanted level, and the stock
                // not committed to pending doses. Example: borrowed 10, held 15, want 8, stock 12,
                // pending 5 gives min(10, 7, 7) = 7.
                long n = Math.min(Math.min(st.borrowed, held - want), st.stock - l.pending(k));
                if (n > 0) {
                    // insertToMe returns the part the network refused, so only the amount actually
                    // inserted is taken off stock and debt.
                    long rest = insertToMe(k, n);
                    st.stock -= n - rest;
                    st.borrowed -= n - rest;
                    changed |= rest < n;
                }
                // only keep debt still covered by held stock above the cyclic base
                long keep = Math.min(st.borrowed, Math.max(0, l.held(k) - base));
                changed |= keep != st.borrowed;
                st.borrowed = keep;
            }
        }
        // Without a change the UI cache and dirty flag are left alone. This runs every 10 ticks.
        if (!changed) return;
        uiCacheTick = -1;
        func_70296_d();
    }

    /** Pull missing seeds up to the cyclic target and return excess stock above it. */
    void syncSeeds() {
        if (!getBaseMetaTileEntity().isServerSide() || !getProxy().isActive()) return;

        Ledger l = new Ledger();
        Set<SKey> keys = new LinkedHashSet<>(seeds.keySet());
        keys.addAll(cyclicKeys());
        for (SKey k : keys) {
            SeedState st = seeds.get(k);
            long have = l.held(k);
            long want = effectiveTarget(k);
            // excess is only returned above the higher of both targets,
            // so sustain loans are left alone
            long top = Math.max(want, l.target(k));
            if (have < want) pullSeed(k, want - have);
            else if (have > top && st != null) {
                // Stock reserved for pending doses is never returned. The amount is also capped at
                // the excess above top.
                long n = Math.min(have - top, st.stock - l.pending(k));
                if (n <= 0) continue;
                st.stock -= n;
                insertOrKeep(k, n);
            }
        }
        uiCacheTick = -1;
        func_70296_d();
    }

    /** Extract up to n of the key from the ME network into stock.
     *  Returns the amount actually drawn, so the sustain caller can track
     *  the loan it took out. */
    private long pullSeed(SKey k, long n) {
        // The flag is cleared in finally, so it is reset even when extraction throws.
        selfIo = true;
        try {
            IStorageGrid sg = getProxy().getStorage();
            IAEStack<?> got = k.isFluid()
                ? Platform.poweredExtraction(
                    getProxy().getEnergy(),
                    sg.getFluidInventory(),
                    (IAEFluidStack) k.toAE(n),
                    seedSource())
                : Platform.poweredExtraction(
                    getProxy().getEnergy(),
                    sg.getItemInventory(),
                    (IAEItemStack) k.toAE(n),
                    seedSource());
            if (got == null || got.getStackSize() <= 0) return 0;
            addStock(k, got.getStackSize());
            return got.getStackSize();
        } catch (GridAccessException e) {
            return 0;
        } finally {
            selfIo = false;
        }
    }

    /** Hand stock back to the network; whatever cannot be inserted stays stocked. */
    void returnSeeds() {
        if (!getBaseMetaTileEntity().isServerSide()) return;
        Ledger l = new Ledger();
        for (Map.Entry<SKey, SeedState> e : seeds.entrySet()) {
            SeedState st = e.getValue();
            // stock committed to pending doses stays
            long n = st.stock - l.pending(e.getKey());
            if (n <= 0) continue;
            // insertToMe returns the leftover, so refused amounts stay in stock.
            st.stock -= n - insertToMe(e.getKey(), n);
        }
        uiCacheTick = -1;
        func_70296_d();
    }

    /**
     * Clear all owed and in-flight seed counts without returning stock.
     */
    void forgetOwed() {
        // Only owed and in-flight counts are cleared. Stock and borrowed amounts are kept.
        for (SeedState s : seeds.values()) {
            s.owed = 0;
            s.flight = 0;
        }
        recountOwed();
        uiCacheTick = -1;
        func_70296_d();
    }

    @Override
    public void onBlockDestroyed() {
        removed = true;
        // The interceptor is unregistered first. Stock is then rebuilt from doses, handed to ME,
        // and only what remains is dropped.
        unregisterInterceptor();
        // inputs of buffered doses that are not paid from seeds go back to stock
        for (Dose d : doses) for (IAEStack<?> s : d.run)
            if (s != null && !isCircuit(s) && !d.pays(SKey.of(s))) addStock(SKey.of(s), doseAmount(s, d.runs));
        doses.clear();
        // return uncommitted seeds to ME
        try {
            returnSeeds();
        } catch (Exception ex) {
            MyMod.LOG.warn("cyclic seed return failed", ex);
        }
        IGregTechTileEntity te = getBaseMetaTileEntity();
        World w = te.getWorld();
        // drop what is left into the world (fluids as packets, at most
        // 256 item entities per key) instead of zeroing it
        for (Map.Entry<SKey, SeedState> e : seeds.entrySet()) {
            SKey k = e.getKey();
            SeedState st = e.getValue();
            if (st.stock <= 0) continue;
            if (k.isFluid()) {
                ItemStack pkt = ItemFluidPacket.newStack((IAEFluidStack) k.toAE(st.stock));
                if (pkt != null)
                    w.func_72838_d(
                        new EntityItem(
                            w,
                            te.getXCoord() + 0.5,
                            te.getYCoord() + 0.5,
                            te.getZCoord() + 0.5,
                            pkt));
                else MyMod.LOG.warn("Cyclic hatch removed: could not drop seed " + k + ", " + st.stock + " lost");
                // A fluid is zeroed even when no packet could be made. The loss is only logged.
                st.stock = 0;
                continue;
            }
            ItemStack template = ((IAEItemStack) k.st).getItemStack();
            // At least 1 per entity, so every spawned stack carries items even if the stack limit
            // reads 0. Example: 1000 items with a limit of 64 gives 15 full stacks and one of 40.
            int max = Math.max(1, template.func_77976_d());
            // Item entities are capped at 256 per key. Anything beyond that is logged and zeroed
            // below.
            for (int entities = 0; st.stock > 0 && entities < 256; entities++) {
                int n = (int) Math.min(st.stock, max);
                ItemStack drop = template.func_77946_l();
                drop.field_77994_a = n;
                w.func_72838_d(
                    new EntityItem(w, te.getXCoord() + 0.5, te.getYCoord() + 0.5, te.getZCoord() + 0.5, drop));
                st.stock -= n;
            }
            if (st.stock > 0) {
                MyMod.LOG.warn("Cyclic hatch removed: could not drop seed " + k + ", " + st.stock + " lost");
                st.stock = 0;
            }
        }
        // The parent runs last, after all seed stock has been handled.
        super.onBlockDestroyed();
    }

    @Override
    public void onRemoval() {
        // Set before the parent call, together with unregistering the interceptor, in all three
        // teardown paths.
        removed = true;
        unregisterInterceptor();
        super.onRemoval();
    }

    @Override
    public void onUnload() {
        removed = true;
        unregisterInterceptor();
        super.onUnload();
    }

    @Override
    public void onFirstTick(IGregTechTileEntity te) {
        super.onFirstTick(te);
        analysisDirty = true;
        interceptorCheck = true;
    }

    @Override
    public void gridChanged() {
        super.gridChanged();
        interceptorCheck = true;
    }

    @Override
    public void onPostTick(IGregTechTileEntity te, long t) {
        if (te.isServerSide()) {
            // This is a reference comparison, so any replaced stack object, even an equal one,
            // marks analysis dirty.
            for (int i = 0; i < SLOTS; i++) if (pattern[i] != analysedPattern[i]) {
                analysisDirty = true;
                break;
            }
            // re-analyse when the lane layout changed
            if (t % 100 == 0) {
                int sig = computeLaneSignature();
                if (sig != laneSignature) {
                    laneSignature = sig;
                    analysisDirty = true;
                }
            }
            // refund stranded doses once a second
            if (t % 20 == 0) refundStrandedDoses(t);
            if (analysisDirty && t >= nextAnalysisTick) {
                startAnalysis();
                // The throttle is only set when an analysis starts. A dirty flag raised sooner
                // waits until this tick.
                nextAnalysisTick = t + DEBOUNCE; // at most one analysis start every 10 ticks
            }
            if (analysisRun != null) driveAnalysis();
            if (t % 10 == 0) balanceBorrowed();
            drainDoses();
            // check the interceptor on request or once a second
            if ((t % 20 == 0 || interceptorCheck) && (hasOwed || !monitors.isEmpty())) registerInterceptor();
            interceptorCheck = false;
        }
        super.onPostTick(te, t);
    }

    // ---------- NBT save/load ----------

    private static NBTTagList writeSettings(List<LinkedHashMap<SKey, CycSetting>> settings) {
        NBTTagList list = new NBTTagList();
        for (int g = 0; g < settings.size(); g++) {
            for (Map.Entry<SKey, CycSetting> e : settings.get(g).entrySet()) {
                NBTTagCompound c = new NBTTagCompound();
                c.func_74768_a("g", g);
                // Keys are written with amount 1. Only their identity matters, and the amount is
                // stored separately as target.
                c.func_74782_a(
                    "k",
                    e.getKey()
                        .toAE(1)
                        .toNBTGeneric());
                c.func_74772_a("target", e.getValue().target);
                c.func_74757_a("out", e.getValue().output);
                c.func_74757_a("in", e.getValue().input);
                c.func_74768_a("tol", e.getValue().tol);
                list.func_74742_a(c);
            }
        }
        return list;
    }

    private void readSettings(NBTTagList list) {
        for (LinkedHashMap<SKey, CycSetting> m : settings) m.clear();
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound c = list.func_150305_b(i);
            int g = c.func_74762_e("g");
            // Entries for a group outside 0..3 are skipped. settings must already hold one map per
            // group for get(g).
            if (g < 0 || g >= GROUPS) continue;
            IAEStack<?> k = IAEStack.fromNBTGeneric(c.func_74775_l("k"));
            if (k == null) continue;
            CycSetting s = new CycSetting();
            s.target = Math.max(0, c.func_74763_f("target"));
            s.output = c.func_74767_n("out");
            s.input = c.func_74767_n("in");
            // Tolerance is clamped to 0..100 and target to at least 0, whatever the save holds.
            s.tol = Math.max(0, Math.min(100, c.func_74762_e("tol")));
            settings.get(g)
                .put(SKey.of(k), s);
        }
    }

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        NBTTagList sl = new NBTTagList();
        for (Map.Entry<SKey, SeedState> e : seeds.entrySet()) {
            NBTTagCompound c = new NBTTagCompound();
            c.func_74782_a(
                "k",
                e.getKey()
                    .toAE(1)
                    .toNBTGeneric());
            c.func_74772_a("stock", e.getValue().stock);
            c.func_74772_a("owed", e.getValue().owed);
            c.func_74772_a("flight", e.getValue().flight);
            c.func_74772_a("borrowed", e.getValue().borrowed);
            sl.func_74742_a(c);
        }
        aNBT.func_74782_a("cycSeeds", sl);
        aNBT.func_74782_a("cycSettings", writeSettings(settings));
        aNBT.func_74768_a("cycMultiplier", cycMultiplier);
        aNBT.func_74757_a("cycAutoSeed", autoSeed);
        aNBT.func_74768_a("cycAutoSeedMult", autoSeedMult);
        aNBT.func_74768_a("cycAutoSeedChanceMult", autoSeedChanceMult);
        aNBT.func_74768_a("cycGrowth", growthPercent);
        // The arrays are cloned so the tag does not share storage with the live arrays.
        aNBT.func_74783_a("cycLanes", patternLane.clone());
        aNBT.func_74782_a("cycLaneOffsets", writeLaneOffsets());
        aNBT.func_74783_a("cycGroups", groupEnd.clone());
        NBTTagList dl = new NBTTagList();
        for (Dose d : doses) {
            NBTTagCompound c = new NBTTagCompound();
            c.func_74772_a("runs", d.runs);
            c.func_74768_a("lane", d.lane);
            c.func_74757_a("circuitsPaid", d.circuitsPaid);
            NBTTagList in = new NBTTagList();
            for (IAEStack<?> s : d.run) in.func_74742_a(s.toNBTGeneric());
            c.func_74782_a("in", in);
            if (d.pattern != null) c.func_74782_a("pattern", d.pattern.func_77955_b(new NBTTagCompound()));
            if (d.seed != null) {
                // growth is only stored for doses with seed accounting
                c.func_74757_a("growth", d.growth);
                c.func_74782_a("seed", writeAmounts(d.seed));
                c.func_74782_a("yield", writeAmounts(d.yield));
            }
            if (d.batch != null) c.func_74778_a("batch", d.batch);
            dl.func_74742_a(c);
        }
        aNBT.func_74782_a("cycDoses", dl);
        super.saveNBTData(aNBT);
    }

    private static NBTTagList writeAmounts(List<CycleAmount<SKey>> list) {
        NBTTagList l = new NBTTagList();
        for (CycleAmount<SKey> c : list) {
            NBTTagCompound t = new NBTTagCompound();
            t.func_74782_a(
                "k",
                c.key.toAE(1)
                    .toNBTGeneric());
            t.func_74772_a("n", c.amount);
            l.func_74742_a(t);
        }
        return l;
    }

    private static List<CycleAmount<SKey>> readAmounts(NBTTagList l) {
        List<CycleAmount<SKey>> ret = new ArrayList<>();
        for (int i = 0; i < l.func_74745_c(); i++) {
            NBTTagCompound t = l.func_150305_b(i);
            IAEStack<?> k = IAEStack.fromNBTGeneric(t.func_74775_l("k"));
            long n = t.func_74763_f("n");
            // Unreadable keys and non-positive amounts are dropped. The returned list is an
            // unmodifiable copy.
            if (k != null && n > 0) ret.add(new CycleAmount<>(SKey.of(k), n));
        }
        return List.copyOf(ret);
    }

    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        // Without the "x" tag, all cyclic state keeps its in-memory values and only the parent
        // loads.
        if (aNBT.func_74764_b("x")) {
            seeds.clear();
            NBTTagList sl = aNBT.func_150295_c("cycSeeds", 10);
            for (int i = 0; i < sl.func_74745_c(); i++) {
                NBTTagCompound c = sl.func_150305_b(i);
                IAEStack<?> k = IAEStack.fromNBTGeneric(c.func_74775_l("k"));
                if (k == null) continue;
                SeedState st = new SeedState();
                st.stock = Math.max(0, c.func_74763_f("stock"));
                st.owed = Math.max(0, c.func_74763_f("owed"));
                st.flight = Math.max(0, c.func_74763_f("flight"));
                st.borrowed = Math.max(0, c.func_74763_f("borrowed"));
                seeds.put(SKey.of(k), st);
            }
            readSettings(aNBT.func_150295_c("cycSettings", 10));
            // A missing tag reads as 0, so the multiplier falls back to 1.
            cycMultiplier = Math.max(1, aNBT.func_74762_e("cycMultiplier"));
            // A missing tag means auto seeding is on.
            autoSeed = !aNBT.func_74764_b("cycAutoSeed") || aNBT.func_74767_n("cycAutoSeed");
            if (aNBT.func_74764_b("cycAutoSeedMult"))
                autoSeedMult = Math.max(1, aNBT.func_74762_e("cycAutoSeedMult"));
            if (aNBT.func_74764_b("cycAutoSeedChanceMult"))
                autoSeedChanceMult = Math.max(1, aNBT.func_74762_e("cycAutoSeedChanceMult"));
            if (aNBT.func_74764_b("cycGrowth")) growthPercent = clampPercent(aNBT.func_74762_e("cycGrowth"));
            readPatternLanes(aNBT.func_74759_k("cycLanes"));
            readLaneOffsets(aNBT.func_150295_c("cycLaneOffsets", 10));
            int[] ge = aNBT.func_74759_k("cycGroups");
            // The stored group ends are only used if there are exactly three of them. Otherwise
            // the defaults 9, 18 and 27 stay.
            if (ge.length == 3) System.arraycopy(sanitizeGroups(ge), 0, groupEnd, 0, ge.length);
            doses.clear();
            NBTTagList dl = aNBT.func_150295_c("cycDoses", 10);
            for (int i = 0; i < dl.func_74745_c(); i++) {
                NBTTagCompound c = dl.func_150305_b(i);
                long runs = c.func_74763_f("runs");
                // Doses with no runs, or with no readable inputs, are dropped on load.
                if (runs <= 0) continue;
                NBTTagList in = c.func_150295_c("in", 10);
                List<IAEStack<?>> run = new ArrayList<>();
                for (int j = 0; j < in.func_74745_c(); j++) {
                    IAEStack<?> s = IAEStack.fromNBTGeneric(in.func_150305_b(j));
                    if (s != null) run.add(s);
                }
                if (!run.isEmpty()) {
                    ItemStack pattern = c.func_74764_b("pattern")
                        ? ItemStack.func_77949_a(c.func_74775_l("pattern"))
                        : null;
                    // doses without seed accounting load without growth
                    boolean paid = !c.func_74764_b("seed");
                    doses.add(
                        new Dose(
                            run,
                            runs,
                            Math.max(0, Math.min(LANES, c.func_74762_e("lane"))),
                            pattern,
                            c.func_74767_n("circuitsPaid"),
                            // growth travels with an accounting payload only
                            !paid && c.func_74767_n("growth"),
                            paid ? null : readAmounts(c.func_150295_c("seed", 10)),
                            paid ? null : readAmounts(c.func_150295_c("yield", 10)),
                            c.func_74764_b("batch") ? c.func_74779_i("batch") : null));
                }
            }
            // Owed totals are recounted from the loaded state, and analysis and the interceptor
            // are rechecked on the next tick.
            recountOwed();
            analysisDirty = true;
            interceptorCheck = true;
        }
        super.loadNBTData(aNBT);
    }

    // Same read budget as the game uses for NBT received over the network.
    private static final long MAX_PASTE_NBT_BYTES = 2097152L;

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
        return this.analysis[group] == null ? 0 : Math.min(MAX_ROWS, this.analysis[group].getCyclic().size());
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
                    .translateToLocalFormatted(p[1], Arrays.copyOfRange(p, 2, p.length)));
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
        String key = "proghatches.cyclic.warn."
            + w.code.name()
                .toLowerCase(Locale.ROOT);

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
            : line + "\n" + enc("", "proghatches.cyclic.row.growth", use);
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
            return first + "\n" + enc("§e", "proghatches.cyclic.status.busy");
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
                return first + "\n" + enc("§c", "proghatches.cyclic.status.red", red);
            } else if (yellow > 0) {
                return first + "\n" + enc("§e", "proghatches.cyclic.status.yellow", yellow);
            } else {
                return first + "\n" + enc("§a", "proghatches.cyclic.status.ok");
            }
        }
        sLevel[group] = 0;
        return first + "\n" + enc("", "proghatches.cyclic.status.empty");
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
        for (int g = 0; g < GROUPS; g++) {
            this.sReport[g] = report(g);
            this.sSummary[g] = summary(g);
            for (int i = 0; i < MAX_ROWS; i++) {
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
        return new IDrawable[] { GTGuiTextures.SLOT_ITEM_STANDARD, slotStripes(slot, STRIPE_DARK) };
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
        return Color.getRed(rgb) * 299 + Color.getGreen(rgb) * 587 + Color.getBlue(rgb) * 114 > 128000 ? STRIPE_DARK
            : STRIPE_LIGHT;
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
        return LangManager.translateToLocalFormatted("proghatches.cyclic.group.short",
                g + 1) + " " + summaryLines(g)[1].replaceAll("\u00a7.", "");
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
        for (int g = 0; g < GROUPS; g++) {
            // This is a per-iteration copy so the sync lambdas capture a fixed group index.
            int gg = g;
            sm.syncValue("cyc_sum" + g,
                    new StringSyncValue(() -> isServer() ? serverSummary(gg) : cSummary[gg],
                    v -> cSummary[gg] = v));
            sm.syncValue("cyc_lvl" + g,
                    new IntSyncValue(() -> isServer() ? serverLevel(gg) : cLevel[gg], v -> cLevel[gg] = v));
            sm.syncValue("cyc_rep" + g,
                    new StringSyncValue(() -> isServer() ? serverReport(gg) : cReport[gg],
                    v -> cReport[gg] = v));
            sm.syncValue("cyc_rows" + g,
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
     * Indexed by clientLaneState, so every lane state must stay within 0..3. Index 1 is also used
     * for the hatch's own lane.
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
        return slot < cLanes.length() ? Math.max(0, Math.min(LANES, cLanes.charAt(slot) - 48)) : 0;
    }

    // "state" or "state,x,y,z" with the absolute position of the bound hatch.
    String laneInfo(int lane) {
        int s = laneState(lane);
        // Unbound lanes send only the state, so laneTargetName finds fewer than four fields and
        // shows no position.
        if (s == LANE_UNBOUND) {
            return "0";
        }
        IGregTechTileEntity me = getBaseMetaTileEntity();
        int[] o = laneOffset[lane];
        // laneOffset is relative to this hatch. For example, a hatch at (100, 64, -20) with offset
        // (3, 0, -1) reports the position 103, 64, -21.
        return s + "," + (me.getXCoord() + o[0]) + "," + (me.getYCoord() + o[1]) + "," + (me.getZCoord() + o[2]);
    }

    // Keeps the last seen icon while the bound hatch is unloaded, drops it otherwise.
    ItemStack laneIcon(int lane) {
        int s = laneState(lane);
        // State 1 is "ok" and state 2 is "unloaded" in LANE_STATE_KEYS. Only a loaded target
        // refreshes the icon.
        if (s == LANE_OK) {
            BufferedDualInputHatch t = laneHatch(lane);
            ItemStack ic = t.getMachineCraftingIcon();
            // When the target has no crafting icon, its own item form is used instead.
            laneIconSeen[lane] = ic != null ? ic : t.getStackForm(1L);
        } else if (s != LANE_UNLOADED) {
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
        return LangManager.translateToLocal("proghatches.cyclic.lane." + LANE_STATE_KEYS[clientLaneState(lane)] + ".short");
    }

    private String laneTargetName(int lane) {
        if (clientLaneState(lane) == LANE_UNBOUND) {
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
        String name = s == LANE_OK ? laneTargetName(lane) : null;
        if (name != null) {
            return name;
        }
        // Unloaded targets are shown in gold; unbound and invalid ones are shown in red.
        return (s == LANE_UNLOADED ? "\u00a76" : "\u00a7c") + laneShort(lane);
    }

    private void laneRowTooltip(int lane, RichTooltip t) {
        t.addLine(IKey.str(LangManager.translateToLocalFormatted("proghatches.cyclic.lane.title", lane)));
        int s = clientLaneState(lane);
        t.addLine(IKey.str(LANE_TIP_COLORS[s]
                + LangManager.translateToLocal("proghatches.cyclic.lane." + LANE_STATE_KEYS[s])));
        String name = laneTargetName(lane);
        if (name != null) {
            t.addLine(IKey.str(name));
        }
        String w = cLaneWarn[lane];
        if (w != null && !w.isEmpty()) {
            t.addLine(IKey.str("\u00a7c" + LangManager.translateToLocal("proghatches.cyclic.lane.warn." + w)));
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

    /**
     * Translucent overlay drawn over a widget's background while the pointer is on it.
     */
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
            drawSlotStripes(slot, x, y, w, h, STRIPE_DARK);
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
                        == LANE_UNBOUND ? null : CyclicPatternDualInputHatch.this.cLaneIcon[lane];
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

    private ParentWidget<?> createLanePage(PanelSyncManager sm) {
        final ParentWidget<?> page = new ParentWidget<>().size(PAGE_W, PAGE_H);
        // The server sends laneString(); the client only keeps the last received value in cLanes.
        sm.syncValue("cyc_lanes", new StringSyncValue(() -> isServer() ? laneString() : cLanes, v -> cLanes = v));
        // Read-only view of the 36 pattern slots; clicks go to the button placed over each slot.
        final var shownPattern = new com.cleanroommc.modularui.utils.item.ItemStackHandler(pattern);
        // 36 slots in 4 columns and 9 rows of 18 pixels. For example, slot 5 sits at column 1, row
        // 1, which is (21, 21). The last row ends at 3 + 9 * 18 = 165, inside the page height of
        // 168.
        for (int i = 0; i < SLOTS; i++) {
            final int ii = i;
            int sx = 3 + (i % 4) * 18;
            int sy = 3 + (i / 4) * 18;
            var slot = new LaneSlot(i)
                    .slot(
                            new ModularSlot(shownPattern, i)
                                    .accessibility(false, false))
                    .background(GTGuiTextures.SLOT_ITEM_STANDARD,
                                laneSlotBackground(i));
            page.child(slot.pos(sx, sy));
            // Left click steps the slot's lane forward, right click steps it
            // back, middle click clears it; scrolling steps it as well.
            var ih = new InteractionSyncHandler()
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
        final ParentWidget<?> page = new ParentWidget<>().size(PAGE_W, PAGE_H);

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
                        .color(LANE_STATE_COLORS[LANE_OK])
                        .tooltipBuilder(this::selfRowTooltip)
                        .pos(11, 3 + 5).size(45, 9));
        page.child(
                IDrawable.of(GTGuiTextures.SLOT_ITEM_STANDARD, laneRing(0), SELF_ICON.asIcon().size(14, 13))
                        .asWidget()
                        .tooltipBuilder(this::selfRowTooltip)
                        .pos(57, 3).size(18, 18));

        IDrawable stick = new ItemDrawable(ItemList.Tool_DataStick.get(1)).asIcon().size(14, 14);

        for (int l = 1; l <= LANES; l++) {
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
                var bh = new InteractionSyncHandler()
                        .setOnMousePressed(d -> {
                            if (sm.isClient()) return;
                            // bindLane receives the clicking player. Both calls return the message
                            // to show, which may be null.
                            String w = d.shift ? unbindLane(ll) : bindLane(ll, sm.getPlayer());
                            warn[ll] = w;
                            // Expiry is 100 ticks after the click, compared with the same world
                            // tick in the getter above.
                            warnUntil[ll] = getBaseMetaTileEntity().getWorld().func_82737_E() + LANE_WARN_TICKS;
                        });
                sm.syncValue("cyc_wrm" + l, bh);
                // Shows the bound machine's icon, or a data stick while the lane is unbound.
                var icon = new ItemDrawable();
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
                                () -> clientLaneState(ll) == LANE_UNBOUND ? unbound : bound))
                        .hoverBackground(new com.cleanroommc.modularui.drawable.DynamicDrawable(
                                () -> clientLaneState(ll) == LANE_UNBOUND ? unboundHover : boundHover))
                        .overlay(new com.cleanroommc.modularui.drawable.DynamicDrawable(() -> {
                            // State 0 means unbound. A bound lane with no synced icon yet draws no
                            // overlay.
                            if (clientLaneState(ll) == LANE_UNBOUND) return stick;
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
        final ParentWidget<?> page = new ParentWidget<>().size(PAGE_W, PAGE_H);
        final var groupController = new PagedWidget.Controller();

        // One page per group, selected by the tab strip above it.
        var groups = new PagedWidget<>()
                .controller(groupController)
                .pos(0, GROUP_PAGE_Y).size(PAGE_W, 147);
        // Four groups with eight rows each give 32 seed slots, indexed g * 8 + r.
        for (int g = 0; g < GROUPS; g++) {
            final int gg = g;
            groups.addPage(createGroupPage(sm, g));
            var dot = new PageButton(g, groupController) {

                @Override
                public Interactable.Result onMousePressed(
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
                            groupStripes(g, 4, 1.5f, STRIPE_DARK))
                    .overlay(IKey.str(
                            String.valueOf(g + 1)).color(Color.WHITE.main).shadow(true))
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
        int h = RH * MAX_ROWS + 3;
        final ParentWidget<?> page = new ParentWidget<>().size(PAGE_W, h);
        page.child(
                IKey.dynamic(() -> groupHeader(g)).asWidget()
                        .color(() -> levelColor(g))
                        .alignment(Alignment.Center)
                        .background(groupStripes(g, 4, 1.5f, 0x20000000))
                        .tooltipDynamic(t -> groupTooltip(g, t))
                        .tooltipAutoUpdate(true)
                        .pos(3, 0).size(72, 11));
        ListWidget<IWidget, ?> list = new ListWidget<>();
        // The list starts below the 11-pixel header and is h - 16 = 131 pixels tall, so not all 8
        // rows fit without scrolling.
        list.crossAxisAlignment(Alignment.CrossAxis.START)
                .pos(3, 13).size(72, h - 16);
        for (int r = 0; r < MAX_ROWS; r++) {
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
                .setTextColor(Color.WHITE.main)
                .background(GTGuiTextures.BACKGROUND_TEXT_FIELD)
                .tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.target"))
                .pos(19, 1).size(30, 16));

        // Seed item slot, shown on item rows.
        row.child(new ItemSlot()
                .slot(new ModularSlot(seedInput, g * MAX_ROWS + r).accessibility(true, false))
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
                .setTextColor(Color.WHITE.main)
                .background(GTGuiTextures.BACKGROUND_TEXT_FIELD)
                .tooltipBuilder(t -> addLangLines(t, "proghatches.cyclic.tolerance"))
                .pos(19, 19).size(26, 16));
        row.child(new TextWidget(IKey.str("%"))
                .pos(46, 23).size(6, 9));
        return row;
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
            return Math.max(0, Math.min(SLOTS, Math.round((mx - 1) / 2f)));
        }

        private void buildTooltip(RichTooltip t) {
            addLangLines(t, "proghatches.cyclic.groups");
            int[] e = shown();
            for (int g = 0; g < GROUPS; g++) {
                t.addLine(IKey.str(groupTitle(g, g == 0 ? 0 : e[g - 1], g == 3 ? SLOTS : e[g])));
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
            for (int g = 0; g < GROUPS; g++) {
                int a = g == 0 ? 0 : e[g - 1];
                int b = g == 3 ? SLOTS : e[g];
                int w = (b - a) * 2;
                // A group with no lanes is skipped so it draws no stripes and no count.
                if (w <= 0) continue;
                drawStripes(g, 1 + a * 2, 3, w, h - 6, 3f, 1f, STRIPE_DARK);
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
        ParentWidget<?> page = new ParentWidget<>().size(PAGE_W, PAGE_H);
        for (int g = 0; g < GROUPS; g++) {
            final int gg = g;
            page.child(new Widget<>()
                    .background(GTGuiTextures.SLOT_ITEM_STANDARD, groupStripes(g, 3f, 1f, STRIPE_DARK))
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
