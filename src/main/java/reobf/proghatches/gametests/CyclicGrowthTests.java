/*
 * Game tests for a cyclic pattern hatch that runs a two-step line on a reactor: a growth recipe A
 * + B → 2A multiplies a seed item, and a conversion recipe A + D → C uses it up. Each test builds
 * a Line, which places the reactor, registers both recipes, loads a 64k cell into the drive and
 * starts a per-tick trace. Two tests order C through the ME crafting grid and then check that
 * every count ends balanced. The other tests reach the hatch's private fields, nested types and
 * no-argument methods by reflection, queue a round by hand and check what is refunded to ME.
 */
package reobf.proghatches.gametests;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.GridAccessException;
import appeng.tile.crafting.TileCraftingTile;
import appeng.util.item.AEItemStackType;

import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;

import gregtech.api.enums.GTValues;
import gregtech.api.enums.TierEU;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;

import reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.cycle.CycleAmount;
import reobf.proghatches.main.Config;

// Tests for the cyclic hatch's seed growth: how the growth percentage drives the seed stock,
// borrowing seeds from ME, and refunding a queued round that cannot be handed out.
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance")
public class CyclicGrowthTests {

    // The amount of C ordered, and of B and D stored in the cell.
    private static final long ORDER = 16L;

    /**
     * One action source, shared by every injection, simulated extraction and job submission in all
     * tests.
     */
    private static BaseActionSource SOURCE = new BaseActionSource();

    // At 100% growth the seed should multiply well beyond a single one before the conversions.
    @GameTest(template = "palladium", timeoutTicks = 3000)
    public static void fullGrowthMultipliesTheSeedFirst(GameTestHelper helper) {
        // Metadata 0 to 3 become A, B, D and C, and the cell holds exactly one A, so only the seed
        // can be grown.
        Line line = new Line(helper, 0, 0L);
        // peakStock is the highest seed stock the per-tick trace saw over the whole run, not the
        // final stock.
        line.order(100, () -> helper.assertTrue(line.peakStock > 8,
                "The seed should multiply before the conversions, peak " + line.peakStock + line.why()));
    }

    // At 0% growth the line takes one craft at a time, so the stock never exceeds 2.
    @GameTest(template = "palladium", timeoutTicks = 3000)
    public static void zeroGrowthTakesOneCraftAtATime(GameTestHelper helper) {
        // Starts at metadata 4, so A, B, D and C are metadata 4 to 7, distinct from the items used
        // by the other tests.
        Line line = new Line(helper, 4, 0L);
        // With no growth ahead of time, one A + B → 2A run turns the single seed into two before a
        // conversion takes one back, which is where the bound of 2 comes from.
        line.order(0, () -> helper.assertTrue(line.peakStock <= 2,
                "One craft at a time should keep at most two seeds, peak " + line.peakStock + line.why()));
    }

    // With 64 spare A in ME, a 50% growth target should borrow seeds from ME.
    @GameTest(template = "palladium", timeoutTicks = 3000)
    public static void growthTargetBorrowsFromMe(GameTestHelper helper) {
        // With a spare of 64 the cell holds 65 A; order() turns one into the seed and checks that
        // 64 stay in ME.
        Line line = new Line(helper, 8, 64L);
        // The check looks only at the peak of the borrowed counter; order() has already asserted
        // that it is back to 0 at the end.
        line.order(50, () -> helper.assertTrue(line.peakBorrowed > 0,
                "The growth target should borrow seeds from ME" + line.why()));
    }

    // A queued round whose seeds are returned should be refunded as a whole, growth and conversion.
    @GameTest(template = "palladium", timeoutTicks = 600)
    public static void strandedGrowthRefundsItsWholeBalancing(GameTestHelper helper) {
        // Metadata 12 to 15 with no spare, so ME holds one A, 16 B and 16 D, and syncSeeds is
        // never called here.
        Line line = new Line(helper, 12, 0L);
        helper.startSequence()
                .thenWaitUntil("wait for the ME network and the CPU", 120, line::assertReady)
                // One round of two doses, queued by hand, then the seeds are returned.
                .thenExecute("queue one round and return the seeds", () -> {
                    // Sets A's seed state to stock 2 and owed 2, and queues a growth dose (A 1, B
                    // 1) followed by a conversion dose (A 1, D 1).
                    line.queueRound(2, 1);
                    // Called directly rather than waiting for the hatch to return seeds on its
                    // own, so the check below sees the state right after one call.
                    line.invoke("returnSeeds");
                    helper.assertEquals(2L, line.seed("stock"),
                            "The queued round should keep its seeds" + line.why());
                    // The single A in ME is the cell's own, never pulled as a seed, so it must
                    // still read 1.
                    helper.assertEquals(1L, line.stored(line.a), "No seed should leave for ME" + line.why());
                })
                .thenWaitUntil("wait for the stranded lane's refund", 500, () -> {
                    // The doses are not dropped by returnSeeds itself; this waits up to 500 ticks
                    // for the hatch's own processing to empty the queue.
                    helper.assertEquals(0L, ((Collection<?>) line.get("doses")).size(),
                            "Both doses should be refunded" + line.why());
                    helper.assertEquals(2L, line.seed("stock"), "The seeds should stay" + line.why());
                    helper.assertEquals(0L, line.seed("owed"), "No seed should stay owed" + line.why());
                    // 16 B from the cell plus the 1 B held by the growth dose gives 17.
                    helper.assertEquals(17L, line.stored(line.b),
                            "The growth input should be back in ME" + line.why());
                    // 16 D plus the conversion dose's 1 D gives 17.
                    helper.assertEquals(17L, line.stored(line.d),
                            "The conversion input should be back in ME" + line.why());
                    helper.assertEquals(0L, line.stored(line.c), "No conversion should run" + line.why());
                })
                .thenSucceed();
    }

    // A round whose growth dose does not fit its lane should be refunded as a whole when drained.
    @GameTest(template = "palladium", timeoutTicks = 400)
    public static void unfitGrowthRefundsItsWholeBalancing(GameTestHelper helper) {
        // Uses a different block at metadata 0 to 3, so these items cannot collide with those of
        // the other tests.
        Line line = new Line(helper, Blocks.field_150325_L, 0, 0L);
        // The growth dose asks for this much B, far more than a single lane can take.
        long big = 100_000L;
        helper.startSequence()
                .thenWaitUntil("wait for the ME network and the CPU", 120, line::assertReady)
                .thenExecute("queue a round whose growth run does not fit its lane, then hand it out", () -> {
                    // Points lane 3, the lane number passed to the growth dose in queueRound, at a
                    // newly placed machine.
                    line.bindSmallLane(3);
                    // A growth dose too big for lane 3 and a conversion dose, drained at once.
                    line.queueRound(2, big);
                    // Unlike the stranded test, the queue is drained at once, so all the checks
                    // run in the same tick.
                    line.invoke("drainDoses");
                    // Both doses must leave the queue, the fitting conversion dose as well as the
                    // oversized growth dose.
                    helper.assertEquals(0L, ((Collection<?>) line.get("doses")).size(),
                            "Both doses should be refunded" + line.why());
                    helper.assertEquals(2L, line.seed("stock"), "Both seeds should stay" + line.why());
                    helper.assertEquals(0L, line.seed("owed"), "No seed should stay owed" + line.why());
                    // The refund returns the dose's full B input, so ME reads the cell's 16 plus
                    // 100000 = 100016.
                    helper.assertEquals(16 + big, line.stored(line.b),
                            "The growth input should be back in ME" + line.why());
                    // 16 D plus the conversion dose's 1 D gives 17.
                    helper.assertEquals(17L, line.stored(line.d),
                            "The conversion input should be back in ME" + line.why());
                })
                .thenSucceed();
    }

    /**
     * Holds one test's items, the cyclic hatch and the trace, and gives the tests reflective
     * access to the hatch's internals; the constructor does all setup, including the per-tick
     * trace.
     */
    static final class Line {

        final GameTestHelper helper;
        /**
         * A is the seed and occurs in both recipes; B is consumed by growth, D by conversion, and
         * C is the ordered product.
         */
        final ItemStack a;
        final ItemStack b;
        final ItemStack d;
        final ItemStack c;
        /**
         * How many extra A beyond the single seed go into the cell.
         */
        final long spare;
        /**
         * Resolved once in the constructor; every reflective helper reads or writes this instance.
         */
        final CyclicPatternDualInputHatch cyclic;

        /**
         * Only states that differ from the previous tick are appended, so the list holds changes
         * rather than one line per tick.
         */
        final List<String> trace = new ArrayList<>();
        /**
         * Both peaks start at 0 and are raised each tick by startTrace; a missing seed state reads
         * -1, so it never lowers them.
         */
        long peakStock;
        long peakBorrowed;

        Line(GameTestHelper helper, int color, long spare) {
            // Uses the default block for all tests that pass only a metadata start.
            this(helper, Blocks.field_150406_ce, color, spare);
        }

        // A, B, D and C are four consecutive metadata of the block, starting at color.
        Line(GameTestHelper helper, Block block, int color, long spare) {
            this.helper = helper;
            this.spare = spare;
            a = new ItemStack(block, 1, color);
            b = new ItemStack(block, 1, color + 1);
            d = new ItemStack(block, 1, color + 2);
            c = new ItemStack(block, 1, color + 3);

            // Builds the shared reactor layout, passing the id offset plus 182, and must run
            // before the hatch lookup below.
            PalladiumLineTests.buildReactor(helper, Config.metaTileEntityOffset + 182);
            // Fails the test at once if the tile at the hatch position is not a cyclic hatch.
            cyclic = helper
                    .assertInstanceOf(CyclicPatternDualInputHatch.class, helper.gtnh()
                            .metaTileEntity(PalladiumLineTests.CYCLIC), "The cyclic hatch should be placed");

            // The growth recipe A + B -> 2A.
            helper.gtnh().withTestRecipe(helper.gtnh().multiblock(PalladiumLineTests.REACTOR),
                    GTValues.RA.stdBuilder()
                            .itemInputs(a.func_77946_l(), b.func_77946_l())
                            .itemOutputs(ChancePatternTests.sized(a, 2))
                            .duration(20)
                            .eut(TierEU.RECIPE_LV));
            // The conversion recipe A + D -> C.
            helper.gtnh().withTestRecipe(helper.gtnh().multiblock(PalladiumLineTests.REACTOR),
                    GTValues.RA.stdBuilder()
                            .itemInputs(a.func_77946_l(), d.func_77946_l())
                            .itemOutputs(c.func_77946_l())
                            .duration(20)
                            .eut(TierEU.RECIPE_LV));

            // The cell goes into slot 0 of the drive, which puts A, B and D into network storage.
            helper.setSlot("drive", 0, cell());
            // The trace starts at construction, so its tick count includes the wait for the
            // network.
            startTrace();
        }

        // A 64k cell with one A for the seed plus the spare, 16 B and 16 D.
        ItemStack cell() {
            // A fresh 64k cell; its inventory handler is written to directly before the cell is
            // placed in the drive.
            ItemStack cell = AEApi.instance().definitions().items().cell64k().maybeStack(1).get();
            IMEInventoryHandler<IAEItemStack> inv = AEApi.instance()
                    .registries()
                    .cell()
                    .getHandler(cell)
                    .getCellInventory(cell, null, AEItemStackType.ITEM_STACK_TYPE);
            // injectItems returns what did not fit, so null means the cell took all 1 + spare A.
            helper.assertNull(inv.injectItems(ChancePatternTests.ae(a, 1 + spare), Actionable.MODULATE, SOURCE),
                    "The cell should take A");
            // ORDER B is exactly enough growth input: 16 growth runs net +16 A, the 16 conversions
            // use those up, and the single seed is left over.
            helper.assertNull(inv.injectItems(ChancePatternTests.ae(b, ORDER), Actionable.MODULATE, SOURCE),
                    "The cell should take B");
            helper.assertNull(inv.injectItems(ChancePatternTests.ae(d, ORDER), Actionable.MODULATE, SOURCE),
                    "The cell should take D");
            return cell;
        }

        // Installs the growth and conversion patterns, pulls one seed, orders ORDER C
        // and checks that the line ends balanced before running the given check.
        void order(int growth, Runnable check) {
            // The link is created in one step and read in a later step, so the lambdas share it
            // through this holder.
            AtomicReference<ICraftingLink> link = new AtomicReference<>();
            helper.startSequence()
                    .thenWaitUntil("wait for the ME network and the CPU", 120, this::assertReady)
                    .thenExecute("install the growth and the conversion pattern", () -> {
                        // Adds A to the first settings map with output off; this and the growth
                        // percentage are set before the patterns are placed.
                        setting(ChancePatternTests.ae(a, 1));
                        set("growthPercent", growth);
                        // Slot 0 gets the growth pattern A + B → 2A.
                        cyclic.getPatterns()
                                .func_70299_a(
                                        0,
                                        PalladiumLineTests.Line.pattern(
                                                new IAEStack[] { ChancePatternTests.ae(a, 1),
                                                        ChancePatternTests.ae(b, 1) },
                                                new IAEStack[] { ChancePatternTests.ae(a, 2) }, false));
                        // Slot 4 gets the conversion pattern A + D → C.
                        cyclic.getPatterns()
                                .func_70299_a(
                                        4,
                                        PalladiumLineTests.Line.pattern(
                                                new IAEStack[] { ChancePatternTests.ae(a, 1),
                                                        ChancePatternTests.ae(d, 1) },
                                                new IAEStack[] { ChancePatternTests.ae(c, 1) },
                                                false));
                    })
                    .thenWaitUntil("wait for the balancing to be offered", 600, () -> helper
                            .assertTrue(offered(), "The cycle should offer C" + why()))
                    // One A becomes the seed, the spare stays in ME.
                    .thenExecute("pull one seed", () -> {
                        // Pulls the seed from ME into the hatch's seed state; the asserts below
                        // expect exactly one A to move.
                        invoke("syncSeeds");
                        helper.assertEquals(1L, seed("stock"), "One A should be the seed" + why());
                        helper.assertEquals(spare, stored(a), "The rest of A should stay in ME" + why());
                    })
                    .thenExecute("order C", () -> link.set(submit(ORDER)))
                    .thenWaitUntil("wait for the job to finish", 2700, () -> {
                        // A cancelled link means the job stopped, so further waiting could never
                        // succeed.
                        helper.assertFalse(link.get().isCanceled(), "The crafting job should run" + why());
                        helper.assertFalse(cpuBusy(), "The crafting job should finish" + why());
                        // The balance for ORDER = 16: all 16 B and 16 D consumed, 16 C stored,
                        // borrowed A back in ME and the stock back to the single seed.
                        helper.assertEquals(ORDER, stored(c), "Every C should be in storage" + why());
                        helper.assertEquals(0L, stored(b), "Every B should be used" + why());
                        helper.assertEquals(0L, stored(d), "Every D should be used" + why());
                        helper.assertEquals(spare, stored(a), "Borrowed A should be back in ME" + why());
                        helper.assertEquals(1L, seed("stock"), "The seed should be back" + why());
                        helper.assertEquals(0L, seed("owed"), "No seed should be owed" + why());
                        helper.assertEquals(0L, seed("borrowed"), "No seed should stay borrowed" + why());
                        helper.assertEquals(
                                0L,
                                ((Collection<?>) get("doses")).size(),
                                "Every dose should be handed out" + why());
                        // The test's own check runs last, so it only judges a line that has
                        // already ended balanced.
                        check.run();
                    })
                    .thenSucceed();
        }

        // Places a machine at (4, 1, 2) and points the given lane at it.
        void bindSmallLane(int lane) {
            // Position relative to the test structure; it is made absolute below so that it can be
            // compared with the hatch.
            TestPos slot = TestPos.at(4, 1, 2);
            // Places a machine with the id offset plus 32, facing west.
            ChancePatternTests.place(helper, slot, Config.metaTileEntityOffset + 32, ForgeDirection.WEST);
            TestPos t = helper.absolute(slot);
            TestPos ctrl = helper.absolute(PalladiumLineTests.CYCLIC);
            ((int[][]) get("laneOffset")) [lane] = new int[] { t.x() - ctrl.x(),
                    t.y() - ctrl.y(),
                    t.z() - ctrl.z() };
        }

        // Puts one round of two doses, a growth and a conversion, straight into the dose queue.
        void queueRound(long seeds, long growthInput) {
            try {
                // The nested types SKey, SeedState and Dose are loaded by their binary names, with
                // $ after this outer name.
                String outer = "reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch";
                Method of = Class.forName(outer + "$SKey").getDeclaredMethod("of", IAEStack.class);
                of.setAccessible(true);
                // The key for A; seed states and dose amounts are all keyed by it.
                Object key = of.invoke(null, ChancePatternTests.ae(a, 1));
                Constructor<?> state = Class.forName(outer + "$SeedState").getDeclaredConstructor();
                state.setAccessible(true);
                // A fresh seed state whose stock is the given number of seeds and whose owed count
                // is always 2, whatever the arguments.
                Object st = state.newInstance();
                Field stock = st.getClass().getDeclaredField("stock"),
                        owed = st.getClass().getDeclaredField("owed");
                stock.setAccessible(true);
                owed.setAccessible(true);
                stock.setLong(st, seeds);
                owed.setLong(st, 2L);
                ((Map<Object, Object>) get("seeds")).put(key, st);
                // Looked up by its exact nine-parameter signature, so the reflection fails if any
                // parameter type differs.
                Constructor<?> dose = Class.forName(outer + "$Dose").getDeclaredConstructor(
                        List.class,
                        long.class,
                        int.class,
                        ItemStack.class,
                        boolean.class,
                        boolean.class,
                        List.class,
                        List.class,
                        String.class);
                dose.setAccessible(true);
                // The lists hold one A and two A, matching the growth pattern's A input and
                // output.
                List<CycleAmount<Object>> one = List.of(new CycleAmount<>(key, 1L)),
                        two = List.of(new CycleAmount<>(key, 2L));
                // The growth dose first, then the conversion dose.
                Collection<Object> doses = (Collection<Object>) get("doses");
                // The growth dose takes A 1 and B growthInput on lane 3, with true for both flags
                // and the one and two lists.
                doses.add(dose.newInstance(
                        List.of(ChancePatternTests.ae(a, 1), ChancePatternTests.ae(b, growthInput)),
                        1L,
                        3,
                        null,
                        true,
                        true,
                        one,
                        two,
                        "test"));
                // The conversion dose takes A 1 and D 1 on lane 0, with the second flag false and
                // an empty second list.
                doses.add(
                        dose.newInstance(
                                List.of(ChancePatternTests.ae(a, 1), ChancePatternTests.ae(d, 1)),
                                1L,
                                0,
                                null,
                                true,
                                false,
                                one,
                                List.of(),
                                "test"));
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, such as a renamed nested type or field, fails the test
                // with this message.
                throw new AssertionError("The cyclic hatch's queue should be reachable", e);
            }
        }

        // Checks that the ME controller, the cyclic hatch and the crafting CPU are up.
        void assertReady() {
            // The controller's node is read from the UNKNOWN side, meaning no particular side.
            IGridNode node = helper.assertInstanceOf(IGridHost.class, helper.assertTileEntityPresent("controller"))
                    .getGridNode(ForgeDirection.UNKNOWN);
            // A missing node counts as not ready.
            helper.assertTrue(node != null && node.isActive(), "The ME controller should be active");
            helper.assertTrue(cyclic.getProxy().isActive(), "The cyclic hatch should be on the network");
            // The CPU storage tile must report a formed multiblock before any job can run on it.
            helper.assertTrue(helper
                    .assertTileEntityPresent(TileCraftingTile.class, "cpu_storage").isFormed(),
                    "The crafting CPU should form");
        }

        /**
         * Builds a CycSetting with output off and stores it under the stack's key in the first
         * settings map, replacing any earlier entry.
         */
        void setting(IAEStack<?> stack) {
            try {
                Class<?> key = Class
                        .forName("reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch$SKey");
                Method of = key.getDeclaredMethod("of", IAEStack.class);
                of.setAccessible(true);
                Class<?> setting = Class
                        .forName("reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch$CycSetting");
                Constructor<?> make = setting.getDeclaredConstructor();
                make.setAccessible(true);
                Object s = make.newInstance();
                Field out = setting.getDeclaredField("output");
                out.setAccessible(true);
                out.setBoolean(s, false);
                ((Map<Object, Object>) ((List<Map<Object, Object>>) get("settings")).get(0))
                        .put(of.invoke(null, stack), s);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("The cyclic hatch's settings should be reachable", e);
            }
        }

        Object get(String name) {
            try {
                // getDeclaredField sees only fields declared in the hatch class itself, not
                // inherited ones.
                Field f = CyclicPatternDualInputHatch.class.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(cyclic);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("The cyclic hatch's " + name + " should be reachable", e);
            }
        }

        void set(String name, int value) {
            try {
                Field f = CyclicPatternDualInputHatch.class.getDeclaredField(name);
                f.setAccessible(true);
                // Only works for int fields, since it writes through setInt.
                f.setInt(cyclic, value);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("The cyclic hatch's " + name + " should be reachable", e);
            }
        }

        void invoke(String name) {
            try {
                // Looks up a method with no parameters; an exception thrown inside it also arrives
                // as a ReflectiveOperationException and fails the test with the same message.
                Method m = CyclicPatternDualInputHatch.class.getDeclaredMethod(name);
                m.setAccessible(true);
                m.invoke(cyclic);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("The cyclic hatch's " + name + " should be reachable", e);
            }
        }

        // Reads a field of A's seed state, or -1 when A has none.
        long seed(String field) {
            try {
                Class<?> key = Class
                        .forName("reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch$SKey");
                Method of = key.getDeclaredMethod("of", IAEStack.class);
                of.setAccessible(true);
                // The key is rebuilt from a fresh A stack, so the lookup relies on SKey equality
                // rather than on the instance stored earlier.
                Object st = ((Map<Object, Object>) get("seeds")).get(of.invoke(null, ChancePatternTests.ae(a, 1)));
                // Before syncSeeds has run, or when no seed state exists for A, the result is -1
                // rather than an exception.
                if (st == null) return -1;
                Field f = st.getClass().getDeclaredField(field);
                f.setAccessible(true);
                return f.getLong(st);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("The cyclic hatch's seeds should be reachable", e);
            }
        }

        /**
         * A GridAccessException means the hatch is not connected to a grid; it is turned into a
         * test failure.
         */
        IStorageGrid storage() {
            try {
                return cyclic.getProxy().getStorage();
            } catch (GridAccessException e) {
                throw new AssertionError("The network storage should be reachable", e);
            }
        }

        ICraftingGrid crafting() {
            try {
                return cyclic.getProxy().getCrafting();
            } catch (GridAccessException e) {
                throw new AssertionError("The crafting grid should be reachable", e);
            }
        }

        long stored(ItemStack stack) {
            // A simulated extraction of Long.MAX_VALUE reports everything that is available
            // without removing any of it.
            IAEItemStack s = storage().getItemInventory()
                    .extractItems(ChancePatternTests.ae(stack, Long.MAX_VALUE), Actionable.SIMULATE, SOURCE);
            // A null result means none is stored, so it reads 0.
            return s == null ? 0 : s.getStackSize();
        }

        boolean offered() {
            // True once the grid knows at least one pattern that yields C, which shows that the
            // conversion pattern has been picked up.
            return !crafting().getCraftingFor(ChancePatternTests.ae(c, 1), null, -1, helper.getWorld())
                    .isEmpty();
        }

        boolean cpuBusy() {
            // True if any CPU on the grid is busy, not only the one this job ran on.
            for (ICraftingCPU cpu : crafting().getCpus()) {
                if (cpu.isBusy()) return true;
            }
            return false;
        }

        // Calculates a crafting job for the given amount of C and starts it on a CPU.
        ICraftingLink submit(long amount) {
            Future<ICraftingJob> future = null;
            try {
                future = crafting().beginCraftingJob(
                        helper.getWorld(),
                        cyclic.getProxy().getGrid(),
                        SOURCE,
                        ChancePatternTests.ae(c, amount),
                        null);
                // Waits at most five seconds for the calculation; a timeout is caught below and
                // fails the test.
                ICraftingJob job = future.get(5000, TimeUnit.MILLISECONDS);
                // A simulation job means the calculation found missing inputs, so it could not
                // actually run.
                helper.assertFalse(job.isSimulation(), "The crafting job should be executable" + why());
                // No CPU is named, so the grid chooses one.
                ICraftingLink link = crafting().submitJob(job, null, null, false, SOURCE);
                helper.assertNotNull(link, "The crafting job should start on the CPU" + why());
                return link;
            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag before failing.
                Thread.currentThread().interrupt();
                throw new AssertionError("The crafting calculation was interrupted", e);
            } catch (Exception e) {
                // Cancels the calculation so it does not keep running after the test has failed.
                if (future != null) future.cancel(true);
                throw new AssertionError("The crafting job should calculate and start" + why(), e);
            }
        }

        // Records the line's counts each tick they change, and tracks the seed peaks.
        private void startTrace() {
            // One-element arrays hold the last line and the tick count, because the lambda can
            // only capture effectively final locals.
            final String[] last = { "" };
            final int[] tick = { 0 };
            helper.onEachTick("trace the growth line", () -> {
                tick[0]++;
                // Read every tick, so the peaks catch even short spikes that the recorded lines
                // might not show.
                long stock = seed("stock"), borrowed = seed("borrowed");
                peakStock = Math.max(peakStock, stock);
                peakBorrowed = Math.max(peakBorrowed, borrowed);
                String now = " A=" + stored(a)
                        + " B="
                        + stored(b)
                        + " D="
                        + stored(d)
                        + " C="
                        + stored(c)
                        + " seed="
                        + stock
                        + "/"
                        + seed("owed")
                        + "/"
                        + seed("flight")
                        + "/"
                        + borrowed
                        + " doses="
                        + doses()
                        + (cpuBusy() ? " cpu-busy" : "");
                // The tick number is not part of the compared string, so a state that stays the
                // same over several ticks is recorded once.
                if (!now.equals(last[0])) {
                    trace.add("t" + tick[0] + now);
                    last[0] = now;
                }
            });
        }

        // g = growth dose, c = other dose, each followed by its runs, in queue order.
        String doses() {
            // A growth dose with 1 run followed by a conversion dose with 1 run prints as "[ g1 c1
            // ]".
            StringBuilder sb = new StringBuilder("[");
            for (Object dose : (Collection<?>) get("doses")) {
                try {
                    Field runs = dose.getClass().getDeclaredField("runs"),
                            growth = dose.getClass().getDeclaredField("growth");
                    runs.setAccessible(true);
                    growth.setAccessible(true);
                    sb.append(growth.getBoolean(dose) ? " g" : " c")
                            .append(runs.getLong(dose));
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError("The cyclic hatch's doses should be readable", e);
                }
            }
            return sb.append(" ]").toString();
        }

        // The last 60 trace lines, appended to failure messages.
        // Each line holds the stored A B D C, seed stock/owed/flight/borrowed and the doses.
        String why() {
            int from = Math.max(0, trace.size() - 60);
            return (from > 0 ? "\n(" + from + " earlier lines)" : "") + "\n"
                    + String.join("\n", trace.subList(from, trace.size()));
        }
    }
}
