/*
 * Runs a cyclic pattern hatch on a fake server, world and ME grid, with three patterns that feed
 * one another: a reactor in slot 0, a chance sifter in slot 4 and an enrichment in slot 8. After
 * analysis the hatch publishes one combined pattern to the crafting grid. Its seeds are pulled
 * from ME storage up to per-key targets and booked as stock and owed amounts when a push runs.
 * Helpers build AE stacks, fluid patterns and CPU crafting tables. The tests then cover
 * publishing, push rules, lanes to a bound buffered hatch, group boundaries, NBT and copy-paste,
 * returns on break, and the synced window.
 */
package reobf.proghatches.gt.metatileentity;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.Grid;
import appeng.util.inv.MEInventoryCrafting;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;

import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.StringSyncValue;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widget.WidgetTree;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.PagedWidget;
import com.glodblock.github.loader.ItemAndBlockHolder;
import com.glodblock.github.util.FluidPatternDetails;
import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.registry.GameRegistry;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.ItemList;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.util.GTUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

import reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch.CycSetting;
import reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch.Dose;
import reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch.SKey;
import reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch.SeedState;
import reobf.proghatches.gt.metatileentity.cycle.CycleAmount;
import reobf.proghatches.gt.metatileentity.cycle.CycleWarning;
import reobf.proghatches.item.ItemProgrammingCircuit;
import reobf.proghatches.main.MyMod;

/** The cyclic hatch on the palladium line: reactor, sifter and enrichment in slots 0, 4 and 8 of group 1. */
class CyclicPatternDualInputHatchTest {

    /**
     * `ID` is the cyclic hatch that `place` builds. `LANE_ID` holds a buffered hatch used as a
     * lane target.
     */
    static final int ID = 30182, LANE_ID = 30032;
    static final ItemStack POWDER = new ItemStack(Items.field_151042_j), SALT = new ItemStack(Items.field_151043_k),
            RAW = new ItemStack(Items.field_151145_ak);
    /** Ammonia and enriched ammonia. */
    static final Fluid AMMONIA = FluidRegistry.WATER, ENRICHED = FluidRegistry.LAVA;
    static final BaseActionSource SRC = new BaseActionSource();

    static {
        // Registered only if not set already, so an earlier setup in the same JVM is reused.
        // `circuit` wraps integrated circuits in this item.
        if (MyMod.progcircuit == null)
            MyMod.progcircuit = GameRegistry.registerItem(new ItemProgrammingCircuit(), "prog_circuit", MyMod.MODID);
        // The instance is not kept, yet `place(…, ID)` later gets a cyclic hatch for this id. The
        // lane hatch, by contrast, is stored into the table directly.
        new CyclicPatternDualInputHatch(ID, "cyclic", "Cyclic Pattern Dual Input Hatch", 10, true, 16, true, 2);
        GregTechAPI.METATILEENTITIES[LANE_ID] = new BufferedDualInputHatch("lane", (byte) 4, 17, new String[0], null,
                true, 2);
    }

    /**
     * Field initializers run in declaration order before the constructor body, so `world` exists
     * when `hatch` is placed. The server is only set afterwards, in the constructor.
     */
    final MinecraftServer server = new MinecraftServer();
    final World world = new WorldServer();
    final Grid grid = new Grid();
    final FakePlayer player = new FakePlayer((WorldServer) world, new GameProfile(UUID.randomUUID(), "tester"));
    final CyclicPatternDualInputHatch hatch = (CyclicPatternDualInputHatch) place(0, 64, 0, ID);

    CyclicPatternDualInputHatchTest() {
        MinecraftServer.setServer(server);
        // Joining the grid gives the hatch's proxy the storage and crafting caches that the tests
        // query.
        grid.join(hatch.getProxy());
    }

    IMetaTileEntity place(int x, int y, int z, int id) {
        BaseMetaTileEntity base = new BaseMetaTileEntity();
        // Sets the base entity at the given coordinates of the test world, then initializes it
        // from the id, which picks the meta tile entity.
        world.func_147455_a(x, y, z, base);
        base.setInitialValuesAsNBT(null, (short) id);
        return base.getMetaTileEntity();
    }

    void tick(int n) {
        for (int t = 0; t < n; t++) {
            // Each tick advances the server before the world, in that order, `n` times.
            server.tick();
            world.func_72835_b();
        }
    }

    static IAEStack<?> item(ItemStack s, long n) {
        return AEItemStack.create(s).setStackSize(n);
    }

    static IAEStack<?> fluid(Fluid f, long n) {
        return AEFluidStack.create(new FluidStack(f, 1)).setStackSize(n);
    }

    static IAEStack<?> circuit(int c) {
        // One programming-circuit item wrapping integrated circuit `c`.
        return item(ItemProgrammingCircuit.wrap(GTUtility.getIntegratedCircuit(c)), 1);
    }

    static ItemStack pattern(boolean chance, IAEStack<?>[] in, IAEStack<?>... out) {
        ItemStack p = new ItemStack(ItemAndBlockHolder.PATTERN);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("Inputs", FluidPatternDetails.writeStackArray(in));
        tag.func_74782_a("Outputs", FluidPatternDetails.writeStackArray(out));
        // The flag is written only for chance patterns; in `installLine` that is the sifter in
        // slot 4.
        if (chance) tag.func_74757_a("phChance", true);
        p.func_77982_d(tag);
        return p;
    }

    void setting(IAEStack<?> key, boolean output, boolean input, int tol) {
        CycSetting s = new CycSetting();
        s.output = output;
        s.input = input;
        s.tol = tol;
        // Settings live per group, keyed by `SKey`; a second call for the same key replaces the
        // first. Only group 0 is written.
        hatch.settings.get(0).put(SKey.of(key), s);
    }

    void installLine() {
        // Salt and enriched fluid allow a tolerance of 5, powder 0. Only the enriched fluid has
        // `input` set.
        setting(item(SALT, 1), false, false, 5);
        setting(fluid(ENRICHED, 1), false, true, 5);
        setting(item(POWDER, 1), false, false, 0);
        hatch.getPatterns().func_70299_a(0, pattern(false,
                new IAEStack<?>[] { circuit(9), item(POWDER, 9), fluid(ENRICHED, 9000) }, item(SALT, 16), item(RAW, 2)));
        hatch.getPatterns().func_70299_a(4, pattern(true, new IAEStack<?>[] { item(SALT, 16) }, item(POWDER, 15)));
        hatch.getPatterns().func_70299_a(8, pattern(false,
                new IAEStack<?>[] { circuit(1), item(POWDER, 1), fluid(AMMONIA, 1000) }, fluid(ENRICHED, 1000)));
    }

    void tickUntilPublished() {
        // Stops at the first tick with a published pattern, or after 60 ticks; it asserts nothing
        // itself, so callers check `published`.
        for (int t = 0; t < 60 && hatch.published.length == 0; t++) tick(1);
    }

    void store(IAEStack<?> s) {
        IStorageGrid sg = grid.getCache(IStorageGrid.class);
        // A null return means ME took the whole stack, which the test requires.
        assertNull((s.isItem() ? sg.getItemInventory() : sg.getFluidInventory()).injectItems(s, Actionable.MODULATE, SRC));
    }

    long stored(IAEStack<?> s) {
        IStorageGrid sg = grid.getCache(IStorageGrid.class);
        IAEStack<?> have = s.isItem() ? sg.getItemInventory().getAvailableItem((IAEItemStack) s, 0)
                : sg.getFluidInventory().getAvailableItem((IAEFluidStack) s, 0);
        // 0 when ME holds none of the stack.
        return have == null ? 0 : have.getStackSize();
    }

    SeedState seed(IAEStack<?> k) {
        return hatch.seeds.get(SKey.of(k));
    }

    /** The line published, its seeds pulled from ME to their targets; the pattern as AE offers it. */
    ICraftingPatternDetails publishedLine() {
        installLine();
        tickUntilPublished();
        // 70 powder against a target of 60 leaves 10 in storage after `syncSeeds`. Salt (64) and
        // enriched (24000) match their targets exactly.
        store(item(POWDER, 70));
        store(item(SALT, 64));
        store(fluid(ENRICHED, 24000));
        hatch.syncSeeds();
        // Takes the first pattern the crafting grid offers for raw; only the published line makes
        // raw here.
        return grid.getCache(ICraftingGrid.class).getCraftingFor(item(RAW, 1), null, -1, world).iterator().next();
    }

    /** A CPU's crafting table holding the stacks. */
    static MEInventoryCrafting table(IAEStack<?>... in) {
        // One row with one slot per stack, in the order given.
        MEInventoryCrafting t = new MEInventoryCrafting(null, in.length, 1);
        for (int k = 0; k < in.length; k++) t.setInventorySlotContents(k, in[k]);
        return t;
    }

    static IAEStack<?>[] times(IAEStack<?>[] in, long k) {
        IAEStack<?>[] r = new IAEStack<?>[in.length];
        // Copies each stack before scaling, so the published pattern's own stacks stay unchanged.
        for (int i = 0; i < in.length; i++) r[i] = in[i].copy().setStackSize(in[i].getStackSize() * k);
        return r;
    }

    static long amount(IAEStack<?>[] list, IAEStack<?> what) {
        long n = 0;
        // AE stack equality ignores size, so a size-1 probe matches every stack of that kind and
        // the sizes add up.
        for (IAEStack<?> s : list) if (s.equals(what)) n += s.getStackSize();
        return n;
    }

    @Test
    void thePalladiumLineIsPublishedOnceItsTargetsAllowIt() {
        // With auto-seeding off, all three seeds exceed their targets, so nothing is published.
        hatch.autoSeed = false;
        installLine();
        tick(12);
        assertEquals(0, hatch.published.length);
        assertEquals(3, hatch.analysis[0].getWarnings().stream()
                .filter(w -> w.code == CycleWarning.Code.SEED_OVER_TARGET).count());

        hatch.autoSeed = true;
        // Marking the analysis dirty makes the next ticks analyse again with auto-seeding on.
        hatch.analysisDirty = true;
        tickUntilPublished();
        assertEquals(1, hatch.published.length);
        // The sifter is a chance pattern, so the targets are four times the seed need.
        assertEquals(60, hatch.settings.get(0).get(SKey.of(item(POWDER, 1))).target);
        assertEquals(64, hatch.settings.get(0).get(SKey.of(item(SALT, 1))).target);
        assertEquals(24000, hatch.settings.get(0).get(SKey.of(fluid(ENRICHED, 1))).target);

        ICraftingPatternDetails d = grid.getCache(ICraftingGrid.class).getCraftingFor(item(RAW, 1), null, -1, world)
                .iterator().next();
        IAEStack<?>[] in = d.getCondensedAEInputs();
        // The reactor needs 9000 mB enriched: 3000 comes from ME and 6000 from six enrichment runs
        // of 1000 mB ammonia each.
        assertEquals(3000, amount(in, fluid(ENRICHED, 1)));
        assertEquals(6000, amount(in, fluid(AMMONIA, 1)));
        assertEquals(6, amount(in, circuit(1)), "six enrichment runs, one circuit each");
        assertEquals(1, amount(in, circuit(9)));
        assertEquals(2, amount(d.getCondensedAEOutputs(), item(RAW, 1)));
    }

    @Test
    void onlyExactWholeCopiesOfThePublishedInputsArePushed() {
        ICraftingPatternDetails d = publishedLine();
        IAEStack<?>[] in = times(d.getCondensedAEInputs(), 2);
        IAEStack<?>[] wrong = in.clone(), shortOf = in.clone();
        // The three bad tables each break one rule: a different item in slot 0, one unit short in
        // slot 1, and an extra stack.
        wrong[0] = item(SALT, in[0].getStackSize());
        shortOf[1] = in[1].copy().setStackSize(in[1].getStackSize() - 1);
        List<IAEStack<?>> extra = new ArrayList<>(List.of(in));
        extra.add(item(RAW, 1));
        assertFalse(hatch.pushPattern(d, table(wrong)));
        assertFalse(hatch.pushPattern(d, table(shortOf)));
        assertFalse(hatch.pushPattern(d, table(extra.toArray(new IAEStack<?>[0]))));
        assertEquals(0, seed(item(SALT, 1)).owed, "a refused push books nothing");

        assertTrue(hatch.pushPattern(d, table(in)));
        // Two rounds: the reactor runs twice and makes 32 salt, which the sifter's 32 seeds are owed from.
        assertEquals(32, seed(item(SALT, 1)).owed);
        assertEquals(30, seed(item(POWDER, 1)).owed);
        assertTrue(hatch.doses.isEmpty(), "every dose went to the hatch's own buffers");
        // 30 = 60 − 2 × 9 reactor powder − 12 × 1 enrichment powder.
        assertEquals(60 - 18 - 12, seed(item(POWDER, 1)).stock, "two reactor runs and twelve enrichments paid");
    }

    @Test
    void aDoseReachesTheHatchBoundToItsLane() {
        // The lane hatch sits at another position in the same world; its copied data on a held
        // stick is what `bindLane` reads.
        BufferedDualInputHatch lane = (BufferedDualInputHatch) place(3, 64, 0, LANE_ID);
        ItemStack stick = ItemList.Tool_DataStick.get(1);
        stick.func_77982_d(lane.getCopiedData(player));
        player.field_71071_by.func_70437_b(stick);
        // A null result means the binding worked. `setPatternLane(4, 1)` then sends the sifter's
        // slot to lane 1.
        assertNull(hatch.bindLane(1, player));
        hatch.setPatternLane(4, 1);

        ICraftingPatternDetails d = publishedLine();
        assertTrue(hatch.pushPattern(d, table(d.getCondensedAEInputs())));
        ItemStack sifted = lane.buffers.get(0).getItemInputs()[0];
        // The sifter's input goes to the lane's first buffer, and 16 salt leaves the seed stock.
        assertTrue(ItemStack.func_77989_b(sifted, new ItemStack(Items.field_151043_k, 16)), "one sifter run of salt");
        assertEquals(64 - 16, seed(item(SALT, 1)).stock);

        // A lane hatch that is not programmable gets no circuits, so a run filling its 16 item slots fits.
        lane.program = false;
        // 16 × 128 = 2048 salt exactly fills sixteen slots of 128.
        hatch.getPatterns().func_70299_a(27, pattern(false, new IAEStack<?>[] { circuit(2), item(SALT, 16 * 128) },
                item(POWDER, 1)));
        hatch.setPatternLane(27, 1);
        // Marking the analysis dirty makes the next ticks re-check the new slot against its lane.
        hatch.analysisDirty = true;
        tick(12);
        assertFalse(hatch.hatchWarnings.get(3).stream().anyMatch(w -> w.code == CycleWarning.Code.TOO_LARGE_TO_STAGE));
    }

    @Test
    void aBindingNeedsAStickNamingAHatchThatIsNotCyclic() {
        // With nothing in hand, `bindLane` returns "nostick". With a stick copied from a cyclic
        // hatch, it returns "invalid" and the lane stays unbound.
        assertEquals("nostick", hatch.bindLane(1, player));
        ItemStack stick = ItemList.Tool_DataStick.get(1);
        stick.func_77982_d(hatch.getCopiedData(player));
        player.field_71071_by.func_70437_b(stick);
        assertEquals("invalid", hatch.bindLane(1, player));
        assertNull(hatch.laneOffset[1]);
    }

    @Test
    void seedsAreSyncedToTheirTargetsAndOwedSeedsAreIntercepted() {
        ICraftingPatternDetails d = publishedLine();
        assertEquals(60, seed(item(POWDER, 1)).stock);
        // 70 stored − 60 pulled = 10.
        assertEquals(10, stored(item(POWDER, 1)), "only the target is pulled");

        assertTrue(hatch.pushPattern(d, table(d.getCondensedAEInputs())));
        SeedState salt = seed(item(SALT, 1));
        long stock = salt.stock;
        // After one push, 16 salt are owed. Of the 21 stored, 16 are taken into stock and the
        // other 5 reach ME.
        store(item(SALT, 21));
        assertEquals(0, salt.owed);
        assertEquals(stock + 16, salt.stock);
        assertEquals(5, stored(item(SALT, 1)), "what is not owed reaches storage");
    }

    @Test
    void groupBoundariesDecideWhichPatternsFormACycle() {
        installLine();
        // Boundaries after slots 1, 2 and 27 put the reactor, sifter and enrichment in separate
        // groups, so none forms a cycle.
        hatch.setGroups(new int[] { 1, 2, 27 });
        tick(12);
        for (int g = 0; g < 3; g++) assertTrue(hatch.analysis[g].getCyclic().isEmpty(), "each pattern is alone");
        ICraftingPatternDetails d = grid.getCache(ICraftingGrid.class).getCraftingFor(item(RAW, 1), null, -1, world)
                .iterator().next();
        // Offered on its own, the reactor asks for its full 9 powder, since no sifter run makes
        // any.
        assertEquals(9, amount(d.getCondensedAEInputs(), item(POWDER, 1)), "the reactor is offered on its own");
        // Fields of 63, 5 and 2, packed six bits apart, unpack to 2, 5 and 36.
        assertArrayEquals(new int[] { 2, 5, 36 }, CyclicPatternDualInputHatch.unpackGroups(63 | 5 << 6 | 2 << 12));
    }

    @Test
    void nbtAndCopyPasteKeepTheCyclicState() {
        publishedLine();
        // The multiplier, growth, lane, groups and a queued dose are all set, so the tag
        // comparison covers each one.
        hatch.setCycMultiplier(3);
        hatch.growthPercent = 20;
        hatch.setPatternLane(8, 2);
        hatch.setGroups(new int[] { 4, 18, 30 });
        hatch.doses.add(new Dose(List.of(fluid(AMMONIA, 1000), item(POWDER, 1)), 5, 0, null, true));
        NBTTagCompound tag = new NBTTagCompound();
        ((BaseMetaTileEntity) hatch.getBaseMetaTileEntity()).func_145841_b(tag);
        BaseMetaTileEntity copy = new BaseMetaTileEntity();
        // Reading into a fresh base entity and writing again must give the same tag.
        copy.func_145839_a(tag);
        NBTTagCompound again = new NBTTagCompound();
        copy.func_145841_b(again);
        assertEquals(tag, again);

        CyclicPatternDualInputHatch other = (CyclicPatternDualInputHatch) place(6, 64, 0, ID);
        NBTTagCompound data = hatch.getCopiedData(player);
        // The doses are cleared after the data is copied, which leaves the source hatch without
        // queued doses before the paste.
        hatch.doses.clear();
        assertTrue(other.pasteCopiedData(player, data));
        assertEquals(data.func_74779_i("cyc"), other.getCopiedData(player).func_74779_i("cyc"));
        assertEquals(3, other.cycMultiplier);
        // The pasted hatch keeps the multiplier of 3 and the powder target of 60.
        assertEquals(60, other.settings.get(0).get(SKey.of(item(POWDER, 1))).target);
    }

    @Test
    void breakingTheHatchReturnsSeedsAndQueuedInputsToME() {
        publishedLine();
        // The dose asks for 5 rounds of 1000 mB ammonia and 1 powder; its powder amount of 1 is
        // tied to the powder seed.
        hatch.doses.add(new Dose(List.of(fluid(AMMONIA, 1000), item(POWDER, 1)), 5, 0, null, true, false,
                List.of(new CycleAmount<>(SKey.of(item(POWDER, 1)), 1)), List.of(), "b"));
        hatch.onBlockDestroyed();
        assertTrue(hatch.doses.isEmpty());
        // Powder comes back to 70 (60 stock + 10 left in ME), not 75, because the dose's powder
        // was counted in stock.
        assertEquals(70, stored(item(POWDER, 1)), "the queued powder was still in stock");
        assertEquals(64, stored(item(SALT, 1)));
        assertEquals(24000, stored(fluid(ENRICHED, 1)));
        // The dose's 5 × 1000 mB of ammonia goes back to ME.
        assertEquals(5000, stored(fluid(AMMONIA, 1)));
        for (SeedState s : hatch.seeds.values()) assertEquals(0, s.stock);
    }

    @Test
    void whatMECannotTakeIsDropped() {
        // With the proxy off the grid, ME can take nothing, so all 100 accepted seeds must end up
        // as dropped items.
        grid.leave(hatch.getProxy());
        hatch.acceptSeed(new ItemStack(Items.field_151043_k, 100));
        hatch.onBlockDestroyed();
        long dropped = 0;
        // Counts dropped item stacks in the one-block box at the hatch's position.
        for (Object e : world.func_72872_a(EntityItem.class, AxisAlignedBB.func_72330_a(0, 64, 0, 1, 65, 1)))
            dropped += ((EntityItem) e).func_92059_d().field_77994_a;
        assertEquals(100, dropped);
    }

    /** The server's value of a synced line as the client shows it. */
    static String shown(PanelSyncManager sm, String key) {
        // Reads the raw synced string for `key` in panel 0 and decodes it the way the client does.
        return CyclicPatternDualInputHatch.decode(((StringSyncValue) sm.findSyncHandlerNullable(key, 0)).getValue());
    }

    @Test
    void theWindowShowsTheGroupsAndASlotButtonStepsItsLane() {
        publishedLine();
        PanelSyncManager sm = new PanelSyncManager(new ModularSyncManager(false), false);
        PagedWidget<?> paged = new PagedWidget<>();
        assertEquals(4, hatch.addExtraPatternWindowPages(sm, paged, new ParentWidget<>(),
                new PagedWidget.Controller(), 1));
        // The forced send fills the sync values before they are read.
        sm.detectAndSendChanges(true);
        assertEquals("1 published\n\u00a7aOK", shown(sm, "cyc_sum0"));
        assertEquals("item.iron_ingot.name: stock 60, owed 0, seed need 15", shown(sm, "cyc_row0_0"));
        ((ButtonWidget<?>) WidgetTree.findFirstWithNameNullable(paged, "cyc_pbtn4")).onMousePressed(0);
        assertEquals(1, hatch.patternLane[4]);
        ((ButtonWidget<?>) WidgetTree.findFirstWithNameNullable(paged, "cyc_pbtn4")).onMousePressed(1);
        assertEquals(0, hatch.patternLane[4]);
    }
}
