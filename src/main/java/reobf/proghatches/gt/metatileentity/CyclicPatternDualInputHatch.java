package reobf.proghatches.gt.metatileentity;
import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.security.MachineSource;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.cache.NetworkMonitor;
import com.google.common.collect.ImmutableMap;

import gregtech.api.enums.ItemList;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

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
import reobf.proghatches.main.Config;

import xyz.wagyourtail.jvmdg.j11.NestHost;

@IMetaTileEntity.SkipGenerateDescription
@SuppressWarnings("unchecked")
public class CyclicPatternDualInputHatch extends PatternDualInputHatch {

  @NestHost(CyclicPatternDualInputHatch.class)
  static final class AnalysisRun {

    final List<List<CyclePattern<SKey>>> pats = new ArrayList<>();

    int group;

    boolean second;

    boolean redo;

    boolean withdrawn;

    CycleAnalyzer.Job<SKey> job;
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
    for (int i = 0; i < 4; i++) {
      settings.add(new LinkedHashMap<SKey, CycSetting>());
      hatchWarnings.add(new ArrayList<CycleWarning<SKey>>());

    }
    // Row defaults match CycSetting's defaults: output on, tolerance 5.
    for (int g = 0; g < 4; g++) {
      Arrays.fill(cOut[g], true);
      Arrays.fill(cTol[g], 5);
    }
  }

  public CyclicPatternDualInputHatch(String mName, byte mTier, int slots, String[] desc, ITexture[][][] tex,
      boolean mMultiFluid, int bufferNum) {
    super(mName, mTier, slots, desc, tex, mMultiFluid, bufferNum);

    for (int i = 0; i < 4; i++) {
      settings.add(new LinkedHashMap<SKey, CycSetting>());
      hatchWarnings.add(new ArrayList<CycleWarning<SKey>>());

    }
    for (int g = 0; g < 4; g++) {
      Arrays.fill(cOut[g], true);
      Arrays.fill(cTol[g], 5);
    }
  }

  /**
   * Inner instance, so it reads fluid support and page from the hatch that created it.
   */
  @NestHost(CyclicPatternDualInputHatch.class)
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
  final LinkedHashMap<SKey, SeedState> seeds = new LinkedHashMap<>();
  final ArrayDeque<Dose> doses = new ArrayDeque<>();
  int cycMultiplier = 1;
  boolean autoSeed = true;
  int autoSeedMult = 1;
  int autoSeedChanceMult = 4;
  int growthPercent = 50;
  /**
   * End indices over the 36 pattern slots. Three cut points give four groups of nine.
   */
  final int[] groupEnd = { 9, 18, 27 };

  CycleAnalysis<SKey>[] analysis = new CycleAnalysis[4];

  final List<List<CycleWarning<SKey>>> hatchWarnings = new ArrayList<>();

  final ItemStack[] analysedPattern = new ItemStack[36];
  List<IAEStack<?>>[] memberRuns = new List[36];
  List<CycleAmount<SKey>>[] memberIn = new List[36];
  List<CycleAmount<SKey>>[] memberOut = new List[36];
  boolean analysisDirty = true;
  long nextAnalysisTick = 0;

  /**
   * Starts as empty arrays rather than null.
   */
  ICraftingPatternDetails[] published = new ICraftingPatternDetails[0];
  ICraftingPatternDetails[] offered = new ICraftingPatternDetails[0];
  final HashMap<ICraftingPatternDetails, BalRef> lookup = new HashMap<>();
  final SeedInterceptor interceptor = new SeedInterceptor();
  boolean removed;

  boolean interceptorCheck = true;
  boolean hasOwed;

  boolean selfIo;
  MachineSource seedSource;

  long uiCacheTick = -1;

  static final int LANES = 8;
  /**
   * LANE_UNBOUND is 0, so a fresh patternLane array starts with every slot unbound.
   */
  static final int LANE_UNBOUND = 0, LANE_OK = 1, LANE_UNLOADED = 2, LANE_INVALID = 3;
  final int[] patternLane = new int[36];
  /**
   * Sized LANES + 1 so the lane number indexes directly. Index 0 stays unused because lane 0 is
   * unbound.
   */
  final int[][] laneOffset = new int[LANES + 1][];
  final ItemStack[] laneIconSeen = new ItemStack[LANES + 1];
  int laneSignature = -1;
  final long[] laneBadSince = new long[LANES + 1];

  /**
   * Nanosecond values: 4 ms and 0.5 ms.
   */
  static final long SLICE_NANOS = 4_000_000L;
  static final long MIN_SLICE_NANOS = 500_000L;
  static final long STEP_WORK = 50_000L;

  final SeedInput seedInput = new SeedInput();
  final List<WeakReference<NetworkMonitor<?>>> monitors = new ArrayList<>();

  @NestHost(CyclicPatternDualInputHatch.class)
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
      return o instanceof SKey && st.equals(((SKey) o).st);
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

  @NestHost(CyclicPatternDualInputHatch.class)
  static final class SeedState {

    long stock;

    long owed;

    long flight;

    long borrowed;
  }

  @NestHost(CyclicPatternDualInputHatch.class)
  static final class CycSetting {

    long target;

    boolean output = true;

    boolean input;

    int tol = 5;

    CycleItemSetting toCore() {
      return new CycleItemSetting(target, output, input, tol);
    }
  }

  @NestHost(CyclicPatternDualInputHatch.class)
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

  @NestHost(CyclicPatternDualInputHatch.class)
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
          + CyclicPatternDualInputHatch.jvmdowngrader$nest$reobf_proghatches_gt_metatileentity_CyclicPatternDualInputHatch$join(bal.getPatternIds())
          + "/"
          + CyclicPatternDualInputHatch.jvmdowngrader$nest$reobf_proghatches_gt_metatileentity_CyclicPatternDualInputHatch$join(bal.getRuns());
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
    if (te instanceof IGregTechTileEntity) {
      IGregTechTileEntity g = (IGregTechTileEntity) te;
      IMetaTileEntity m = g.getMetaTileEntity();
      if (m instanceof BufferedDualInputHatch) {
        BufferedDualInputHatch b = (BufferedDualInputHatch) m;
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

  final long[][] cTarget = new long[4][MAX_ROWS];
  final boolean[][] cOut = new boolean[4][MAX_ROWS];
  final boolean[][] cIn = new boolean[4][MAX_ROWS];
  final int[][] cTol = new int[4][MAX_ROWS];
  final int[] cRows = new int[4];
  /**
   * ROWS - 1 equals MAX_ROWS (8), so the row lines line up with the per-row arrays.
   */
  final String[][] cRowLine = new String[4][ROWS - 1];
  final String[] cReport = new String[4];
  final String[] cSummary = new String[4];
  final ItemStack[][] cIcon = new ItemStack[4][MAX_ROWS];
  final int[] cLevel = new int[4];
  private final String[][] sRowLine = new String[4][ROWS - 1];
  private final String[] sReport = new String[4];
  private final String[] sSummary = new String[4];
  private final ItemStack[][] sIcon = new ItemStack[4][MAX_ROWS];
  private final int[] sLevel = new int[4];

  String cLanes = "";
  final String[] cLaneInfo = new String[LANES + 1];
  final ItemStack[] cLaneIcon = new ItemStack[LANES + 1];
  final String[] cLaneWarn = new String[LANES + 1];
}
