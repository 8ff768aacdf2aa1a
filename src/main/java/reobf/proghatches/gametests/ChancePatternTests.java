package reobf.proghatches.gametests;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.container.ContainerNull;
import appeng.me.GridAccessException;
import appeng.tile.crafting.TileCraftingTile;
import appeng.util.Platform;
import appeng.util.item.AEItemStack;
import appeng.util.item.AEItemStackType;

import com.gtnewhorizon.structurelib.alignment.constructable.IConstructable;
import com.gtnewhorizons.horizonqa.api.GameTestArguments;
import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;
import com.gtnewhorizons.horizonqa.api.annotation.MethodSource;
import com.gtnewhorizons.horizonqa.api.gt.Multiblock;
import com.gtnewhorizons.horizonqa.internal.GameTestSequence;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.GTValues;
import gregtech.api.enums.ItemList;
import gregtech.api.enums.TierEU;
import gregtech.api.interfaces.IItemContainer;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchEnergyDebug;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

import reobf.proghatches.ae.TileChanceController;
import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;
import reobf.proghatches.gt.metatileentity.PatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.chance.ChanceData;
import reobf.proghatches.gt.metatileentity.chance.ChanceView;
import reobf.proghatches.main.Config;

import tectech.thing.CustomItemList;

/**
 * Game tests for chance patterns: a marked pattern pushed into a pattern hatch books
 * the outputs it promises, runs are refilled until the books are paid, and the chance
 * controller keeps surpluses as deposits and keeps totals per output.
 */
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance")
public class ChancePatternTests {

    // Part positions inside the template.
    static final TestPos SIFTER = TestPos.at(3, 1, 0);
    static final TestPos HATCH = TestPos.at(1, 1, 2);
    static final TestPos OUTPUT_BUS = TestPos.at(1, 1, 1);
    static final TestPos ENERGY = TestPos.at(2, 0, 0);
    static final TestPos MAINTENANCE = TestPos.at(4, 0, 0);
    static final TestPos MUFFLER = TestPos.at(3, 5, 0);

    /** How much of the input the network stores at the start of most tests. */
    private static final long STOCK = 64;

    /**
     * One action source serves every storage and crafting call in these tests.
     */
    private static final BaseActionSource SOURCE = new BaseActionSource();

    /**
     * A pushed copy owing two outputs from a recipe that makes one per run is refilled
     * once from storage, and nothing more runs or is refilled once the debt is paid.
     */
    @GameTest(template = "sifter", timeoutTicks = 800)
    public static void shortRunIsRefilledFromStorage(GameTestHelper helper) {
        // The test javadocs put 5000 at 50% and 2500 at 25%, so a chance of 10000 always yields.
        // Every run then makes exactly one output.
        Fixture f = new Fixture(helper, 8, 1, 10000);
        // The details are pushed straight into the hatch, without installing the pattern or using
        // a crafting CPU.
        ICraftingPatternDetails pattern = f.details(1, 2, true);

        helper.startSequence().thenWaitUntil(
                "wait for the ME network", 100, f::assertNetworkActive
        ).thenExecute("push one copy that owes two outputs", () -> {
            helper.assertTrue(f.push(pattern, 1), "The hatch should accept the push");
            // The pattern promises two, so the book owes two before anything has run.
            helper.assertEquals(2L, f.owed(), "The push should owe two outputs");
        }).thenWaitUntil(
                "wait for the refilled run",
                600,
                () -> {
                    helper.assertEquals(2L, f.stored(f.output), promisedOutputsMessage(f.why()));
                    // A pushed run takes its input from the crafting table handed to the hatch,
                    // not from storage, so only the refill lowers the stock: 64 - 1 = 63.
                    helper.assertEquals(STOCK - 1, f.stored(f.input), oneRefilledMessage(f.why()));
                    f.assertSettled();

                    // The controller's totals: two runs of a sure recipe expect and roll two.
                    ChanceView.Entry entry = f.entry();
                    // Two sure runs of one output each give an expectation of 2.0 and two rolled.
                    helper.assertTrue(
                            entry != null
                                    && Math.abs(entry.recipeExpected - 2.0) < 1e-6
                                    && entry.produced == 2L,
                            sureRecipeMessage(f.why())
                    );
                }
        ).thenExecuteFor(60, () -> {
            // Nothing is owed any more: no further run, and nothing further taken.
            helper.assertEquals(2L, f.stored(f.output), noRunAfterSettledMessage(f.why()));
            helper.assertEquals(STOCK - 1, f.stored(f.input), noRefillMessage(f.why()));
        }).thenSucceed();
    }

    /**
     * Two pushes from a recipe that makes two per run, one owing one output and one
     * owing three: the surplus of one buffer pays the shortfall of the other, in either
     * push order and at several tick phases. At most one run is refilled, storage gets
     * exactly the four owed outputs, and the rest stays in the controller as a deposit.
     */
    @GameTest(template = "sifter", timeoutTicks = 900)
    @MethodSource("phasesAndOrders")
    public static void surplusOfOneBufferPaysAnother(GameTestHelper helper, int phase, boolean surplusFirst) {
        // Gives each case its own input meta, 0 to 7, so no two tests register a test recipe for
        // the same input; the other tests take 8 to 15. For example, phase 10 with the shortfall
        // first gives 10 / 5 * 2 + 1 = 5.
        Fixture f = new Fixture(helper, phase / 5 * 2 + (surplusFirst ? 0 : 1), 2, 10000);
        ICraftingPatternDetails surplus = f.details(1, 1, true);
        ICraftingPatternDetails shortfall = f.details(1, 3, true);

        GameTestSequence sequence = helper.startSequence()
                .thenWaitUntil("wait for the ME network", 100, f::assertNetworkActive);
        // The pushes are shifted by 0, 5, 10 or 15 ticks, spread across the test recipe's 20-tick
        // duration.
        if (phase > 0) sequence = sequence.thenIdle(phase);

        sequence.thenExecute("push a pattern owing one and a pattern owing three", () -> {
            helper.assertTrue(f.push(surplusFirst ? surplus : shortfall, 1), "The hatch should take push 1");
            helper.assertTrue(f.push(surplusFirst ? shortfall : surplus, 1), "The hatch should take push 2");
            // Each push must open its own buffer, or one buffer's surplus could not pay another
            // buffer's debt.
            helper.assertEquals(2L, f.chances().size(), "Each pattern should be booked in its own buffer");
            helper.assertEquals(4L, f.owed(), "The two pushes should owe four outputs together");
        }).thenWaitUntil("wait until nothing is owed", 800, () -> {
            f.assertSettled();

            // Every run makes two outputs; what is not owed stays in the controller.
            long refills = STOCK - f.stored(f.input);
            long made = f.stored(f.output) + f.deposit();
            // The surplus push makes 2 but owes 1, and the shortfall push makes 2 but owes 3. The
            // spare output covers the missing one exactly, so a refill can only come from timing,
            // and never more than one.
            helper.assertTrue(refills <= 1, atMostOneRefillMessage(refills, f.why()));
            // Both pushed runs and every refilled run make two outputs, so with one refill 2 * (2
            // + 1) = 6 were made: 4 in storage and 2 as a deposit. With no refill it is 4 made and
            // no deposit.
            helper.assertEquals(2 * (2 + refills), made, twoOutputsPerRunMessage(f.why()));
            helper.assertEquals(4L, f.stored(f.output), storageExpectedMessage(f.why()));
            helper.assertEquals(made - 4L, f.deposit(), surplusHeldMessage(f.why()));
            helper.assertTrue(f.onTheWay() == 0, surplusTakenMessage(f.why()));
        }).thenSucceed();
    }

    public static List<GameTestArguments> phasesAndOrders() {
        List<GameTestArguments> cases = new ArrayList<>();
        // Four phases times two push orders make eight cases.
        for (int phase = 0; phase < 20; phase += 5) {
            cases.add(GameTestArguments.named(surplusFirstName(phase), phase, true));
            cases.add(GameTestArguments.named(shortfallFirstName(phase), phase, false));
        }
        return cases;
    }

    /**
     * A pattern without the chance mark is not booked: it runs once, and nothing is
     * refilled from storage.
     */
    @GameTest(template = "sifter", timeoutTicks = 600)
    public static void unmarkedPatternIsNotTracked(GameTestHelper helper) {
        Fixture f = new Fixture(helper, 9, 1, 10000);
        ICraftingPatternDetails pattern = f.details(1, 2, false);

        helper.startSequence().thenWaitUntil(
                "wait for the ME network", 100, f::assertNetworkActive
        ).thenExecute("push an unmarked pattern", () -> {
            helper.assertTrue(f.push(pattern, 1), "The hatch should accept the push");
            // The book is checked right after the push, before any run could take place.
            helper.assertTrue(f.chances().isEmpty(), "An unmarked pattern should not be booked");
        }).thenWaitUntil("wait for the single run", 400, () -> {
            helper.assertEquals(1L, f.stored(f.output), oneOutputMessage(f.why()));
        }).thenExecuteFor(80, () -> {
            // One run made one output; nothing re-rolls and nothing refills.
            helper.assertEquals(STOCK, f.stored(f.input), nothingRefilledMessage(f.why()));
            helper.assertEquals(1L, f.stored(f.output), noFurtherRunMessage(f.why()));
        }).thenSucceed();
    }

    /**
     * A crafting job for four outputs of a pattern promising two per run, from a recipe
     * that makes one per run, finishes through refills: two pushed and two refilled runs,
     * nothing left requested and the books settled.
     */
    @GameTest(template = "sifter", timeoutTicks = 1200)
    public static void craftingJobFinishesThroughRefills(GameTestHelper helper) {
        Fixture f = new Fixture(helper, 10, 1, 10000);
        AtomicReference<ICraftingLink> link = new AtomicReference<>();

        helper.startSequence().thenWaitUntil(
                "wait for the ME network and the CPU", 120, f::assertCraftingReady
        ).thenExecute("install the chance pattern", () -> f.install(f.pattern(1, 2, true)))
                .thenWaitUntil(
                        "wait for the pattern to be offered", 80,
                        () -> helper.assertTrue(f.offered(), "The pattern should be offered")
                ).thenExecute("request four outputs", () -> link.set(f.submit(4)))
                .thenWaitUntil(
                        "wait for the job to finish", 1000, () -> {
                            helper.assertFalse(link.get().isCanceled(), jobRunMessage(f.why()));
                            helper.assertFalse(f.cpuBusy(), jobFinishMessage(f.why()));
                            helper.assertFalse(f.requesting(), nothingRequestedMessage(f.why()));
                            helper.assertEquals(4L, f.stored(f.output), outputsStoredMessage(f.why()));
                            // The job pushes two copies promising two each, and each takes one
                            // input from storage and makes one output. The two refills take two
                            // more, so 64 - 4 = 60 are left.
                            helper.assertEquals(STOCK - 4, f.stored(f.input), pushedAndRefilledRunsMessage(f.why()));
                            f.assertSettled();
                        }
                ).thenSucceed();
    }

    /**
     * With the recipe's output at a 50% chance, a job for six outputs still finishes
     * with exactly six stored.
     */
    @GameTest(template = "sifter", timeoutTicks = 2400)
    public static void craftingJobFinishesUnderRealChance(GameTestHelper helper) {
        Fixture f = new Fixture(helper, 11, 1, 5000);
        AtomicReference<ICraftingLink> link = new AtomicReference<>();

        helper.startSequence().thenWaitUntil(
                "wait for the ME network and the CPU", 120, f::assertCraftingReady
        ).thenExecute("install the chance pattern", () -> f.install(f.pattern(1, 1, true)))
                .thenWaitUntil(
                        "wait for the pattern to be offered", 80,
                        () -> helper.assertTrue(f.offered(), "The pattern should be offered")
                ).thenExecute("request six outputs", () -> link.set(f.submit(6)))
                .thenWaitUntil(
                        "wait for the job to finish", 2200, () -> {
                            helper.assertFalse(link.get().isCanceled(), jobRunMessage(f.why()));
                            helper.assertFalse(f.cpuBusy(), jobFinishMessage(f.why()));
                            helper.assertFalse(f.requesting(), nothingRequestedMessage(f.why()));
                            helper.assertEquals(6L, f.stored(f.output), exactSixMessage(f.why()));
                            // Each run makes at most one output, so six outputs take at
                            // least six inputs.
                            helper.assertTrue(f.stored(f.input) <= STOCK - 6, atLeastSixMessage(f.why()));
                            f.assertSettled();
                        }
                ).thenSucceed();
    }

    /**
     * An order for 64 outputs at a 25% chance finishes with exactly the order stored and
     * no deposit left over.
     */
    @GameTest(template = "sifter", timeoutTicks = 2700)
    public static void largeOrderUnderLowChanceFinishes(GameTestHelper helper) {
        // At a 25% chance, 64 outputs take about 64 / 0.25 = 256 runs on average, so a stock of
        // 2048 leaves a wide margin for bad luck.
        Fixture f = new Fixture(helper, 12, 1, 2500, 2048);
        AtomicReference<ICraftingLink> link = new AtomicReference<>();

        helper.startSequence().thenWaitUntil(
                "wait for the ME network and the CPU", 120, f::assertCraftingReady
        ).thenExecute("install the chance pattern", () -> f.install(f.pattern(1, 1, true)))
                .thenWaitUntil(
                        "wait for the pattern to be offered", 80,
                        () -> helper.assertTrue(f.offered(), "The pattern should be offered")
                ).thenExecute("request 64 outputs", () -> link.set(f.submit(64)))
                .thenWaitUntil(
                        "wait for the job to finish", 2400, () -> {
                            helper.assertFalse(link.get().isCanceled(), jobRunMessage(f.why()));
                            helper.assertFalse(f.cpuBusy(), jobFinishMessage(f.why()));
                            helper.assertFalse(f.requesting(), nothingRequestedMessage(f.why()));
                            helper.assertEquals(64L, f.stored(f.output), exact64Message(f.why()));
                            // Each run makes at most one output while at least one is still owed.
                            // A deposit could only come from a refill that ran after the debt was
                            // paid.
                            helper.assertEquals(0L, f.deposit(), noOvershootMessage(f.why()));
                            f.assertSettled();
                        }
                ).thenSucceed();
    }

    /**
     * The real gravel sifting recipe fills an order of 40 flint through a pattern of one
     * gravel for four flint: storage holds exactly the order, the controller's totals
     * account for every flint rolled, and the deposits can be returned to storage.
     */
    @GameTest(template = "gravel", timeoutTicks = 2400)
    public static void realGravelSiftingFillsAnOrder(GameTestHelper helper) {
        // No test recipe is registered here, so the sifter runs the real recipe for this input.
        // The creative parts keep it powered and maintained.
        Fixture f = new Fixture(helper, new ItemStack(Blocks.field_150351_n), new ItemStack(Items.field_151145_ak), 1024, true);
        AtomicReference<ICraftingLink> link = new AtomicReference<>();

        helper.startSequence().thenWaitUntil(
                "wait for the ME network and the CPU", 120, f::assertCraftingReady
        ).thenExecute("install a pattern of one gravel for four flint", () -> f.install(f.pattern(1, 4, true)))
                .thenWaitUntil(
                        "wait for the pattern to be offered", 80,
                        () -> helper.assertTrue(f.offered(), "The pattern should be offered")
                ).thenExecute("request 40 flint", () -> link.set(f.submit(40)))
                .thenWaitUntil(
                        "wait for the job to finish", 2200, () -> {
                            helper.assertFalse(link.get().isCanceled(), jobRunMessage(f.why()));
                            helper.assertFalse(f.cpuBusy(), jobFinishMessage(f.why()));
                            helper.assertFalse(f.requesting(), nothingRequestedMessage(f.why()));
                            f.assertSettled();
                            // Storage holds exactly the order.
                            helper.assertEquals(40L, f.stored(f.output), exactOrderMessage(f.why()));
                            // Nothing is still pending in the controller.
                            helper.assertTrue(f.onTheWay() == 0, surplusTakenMessage(f.why()));
                            ChanceView.Entry entry = f.entry();
                            helper.assertNotNull(entry, "The controller should keep totals for flint");
                            // The recipe expects 3.88 flint per run, and every flint rolled
                            // went either to the order or to the deposits.
                            long runs = f.stock - f.stored(f.input);
                            helper.assertTrue(
                                    Math.abs(entry.recipeExpected - runs * 3.88) < 1e-6,
                                    flintExpectationMessage(entry.recipeExpected, runs, f.why())
                            );
                            // Every output rolled either went to the order of 40 or stayed behind
                            // as a deposit.
                            helper.assertEquals(40 + f.deposit(), entry.produced, flintCountedMessage(f.why()));
                        }
                ).thenExecute("return the deposits", () -> {
                    // The deposits go back to storage on request.
                    f.chanceController().returnDeposits();
                    helper.assertEquals(0L, f.deposit(), depositsReturnedMessage(f.why()));
                    // Only a lower bound is checked, because the returned deposits are added to
                    // the 40 already stored.
                    helper.assertTrue(f.stored(f.output) >= 40L, orderPlusDepositsMessage(f.why()));
                }).thenSucceed();
    }

    /**
     * With refills off, a pushed copy that expects two outputs runs once, makes one and
     * leaves one owed; nothing is taken from storage.
     */
    @GameTest(template = "sifter", timeoutTicks = 600)
    public static void refillOffLeavesTheExpectedAmount(GameTestHelper helper) {
        Fixture f = new Fixture(helper, 15, 1, 10000);
        ICraftingPatternDetails pattern = f.details(1, 2, true);

        helper.startSequence().thenWaitUntil(
                "wait for the ME network", 100, f::assertNetworkActive
        ).thenExecute("switch refills off and push one copy that expects two", () -> {
            // Refills are switched off before the push, so the book never asks for one.
            f.chanceController().setMode(TileChanceController.RefillMode.NONE);
            helper.assertTrue(f.push(pattern, 1), "The hatch should accept the push");
        }).thenWaitUntil("wait for the run", 300, () -> {
            helper.assertEquals(1L, f.stored(f.output), oneOutputMessage(f.why()));
        }).thenExecuteFor(100, () -> {
            // Nothing is refilled, so the second output stays owed.
            helper.assertEquals(STOCK, f.stored(f.input), nothingTakenMessage(f.why()));
            // The pattern promised two and one run made one, so one stays owed.
            helper.assertEquals(1L, f.owed(), oneStaysExpectedMessage(f.why()));
        }).thenSucceed();
    }

    /**
     * Crafting refills: with the input drained from storage, every input the job needs,
     * pushed or refilled, is crafted from the raw material, and the controller is left
     * holding none of it.
     */
    @GameTest(template = "craft", timeoutTicks = 2600)
    public static void craftingModeOrdersTheInputs(GameTestHelper helper) {
        Fixture f = new Fixture(helper, 13, 1, 10000);
        // Meta 14 is the one value no test passes as a colour, so the raw material never shares a
        // test recipe with an input.
        ItemStack raw = new ItemStack(Blocks.field_150325_L, 1, 14);

        // The sifter also turns the raw material into the input, one for one.
        helper.gtnh().withTestRecipe(
                f.sifter,
                GTValues.RA.stdBuilder()
                        .itemInputs(raw.func_77946_l())
                        .itemOutputs(f.input.func_77946_l())
                        .duration(20)
                        .eut(TierEU.RECIPE_LV)
        );

        AtomicReference<ICraftingLink> link = new AtomicReference<>();
        helper.startSequence().thenWaitUntil(
                "wait for the ME network and the CPUs", 120, f::assertCraftingReady
        ).thenExecute("stock the raw material, install both patterns, switch to crafting refills", () -> {
            // Storage is emptied of the input first, so every input the job needs, pushed or
            // refilled, has to be crafted from the raw material.
            f.drain(f.input);
            f.put(raw, STOCK);
            // The chance pattern promises two outputs per input; the second pattern
            // crafts the input from the raw material.
            f.install(0, f.pattern(1, 2, true));
            // The second pattern is unmarked and crafts the input from the raw material.
            f.install(1, f.patternOf(raw, 1, f.input, 1, false));
            f.chanceController().setMode(TileChanceController.RefillMode.CRAFT);
        }).thenWaitUntil("wait for the patterns to be offered", 80, () -> {
            helper.assertTrue(f.offered(), "The chance pattern should be offered");
        }).thenExecute("request four outputs", () -> link.set(f.submit(4)))
                .thenWaitUntil(
                        "wait for the job to finish", 2400, () -> {
                            helper.assertFalse(link.get().isCanceled(), jobRunMessage(f.why()));
                            helper.assertFalse(f.cpuBusy(), cpuIdleMessage(f.why()));
                            helper.assertFalse(f.requesting(), nothingRequestedMessage(f.why()));
                            helper.assertEquals(4L, f.stored(f.output), outputsStoredMessage(f.why()));
                            // Two pushed runs and two refills each need one crafted input, so 4 of
                            // the 64 raw are used.
                            helper.assertEquals(STOCK - 4, f.stored(raw), pushedAndRefilledInputsMessage(f.why()));
                            // Every crafted input was used up, and none was left behind in
                            // storage.
                            helper.assertEquals(0L, f.stored(f.input), storageEmptyMessage(f.why()));
                            helper.assertEquals(0L, f.heldOf(f.input), controllerEmptyMessage(f.why()));
                            f.assertSettled();
                        }
                ).thenSucceed();
    }

    /**
     * A chance pattern doubled by the pattern multiplier is tracked at the doubled rate:
     * the refills are one doubled copy promising four, and four runs plan eight and roll
     * four.
     */
    @GameTest(template = "sifter", timeoutTicks = 1200)
    public static void multipliedChancePatternIsTracked(GameTestHelper helper) {
        Fixture f = new Fixture(helper, new ItemStack(Blocks.field_150399_cn, 1, 0), 1, 10000, STOCK, false);
        AtomicReference<ICraftingLink> link = new AtomicReference<>();

        helper.startSequence().thenWaitUntil(
                "wait for the ME network and the CPU", 120, f::assertCraftingReady
        ).thenExecute("install the chance pattern doubled", () -> {
            f.install(f.pattern(1, 2, true));
            // The multiplier is set on slot 0 right after the install, before the pattern is
            // offered and any job is planned.
            f.hatch.setPatternMultiplier(0, 2);
        }).thenWaitUntil(
                "wait for the pattern to be offered", 80,
                () -> helper.assertTrue(f.offered(), "The pattern should be offered")
        ).thenExecute("request four outputs", () -> link.set(f.submit(4)))
                .thenWaitUntil(
                        "wait for the job to finish", 1000, () -> {
                            helper.assertFalse(link.get().isCanceled(), jobRunMessage(f.why()));
                            helper.assertFalse(f.cpuBusy(), jobFinishMessage(f.why()));
                            helper.assertEquals(4L, f.stored(f.output), outputsStoredMessage(f.why()));
                            helper.assertEquals(STOCK - 4, f.stored(f.input), pushedAndRefilledRunsMessage(f.why()));
                            f.assertSettled();

                            ChanceView.Entry entry = f.entry();
                            helper.assertNotNull(entry, "The controller should keep totals");
                            // The two refilled runs are one doubled copy promising four.
                            helper.assertTrue(
                                    Math.abs(entry.refillCopies - 1.0) < 1e-9 && Math.abs(entry.refillItems - 4.0) < 1e-9,
                                    doubledCopyMessage(entry.refillCopies, entry.refillItems, f.why())
                            );
                            // Four runs promise eight at the doubled rate and rolled four.
                            helper.assertTrue(
                                    Math.abs(entry.planned - 8.0) < 1e-9 && entry.produced == 4,
                                    doubledRateMessage(entry.planned, entry.produced, f.why())
                            );
                        }
                ).thenSucceed();
    }

    /**
     * The cyclic pattern hatch tracks chance patterns too: two runs are refilled, four
     * outputs are rolled, and no dose is left waiting in a buffer.
     */
    @GameTest(template = "sifter", timeoutTicks = 1600)
    public static void cyclicHatchTracksChancePatterns(GameTestHelper helper) {
        // The cyclic hatch takes longer to offer its output, hence the wait of 400 ticks.
        Fixture f = new Fixture(helper, new ItemStack(Blocks.field_150399_cn, 1, 1), 1, 10000, STOCK, true);
        AtomicReference<ICraftingLink> link = new AtomicReference<>();

        helper.startSequence().thenWaitUntil(
                "wait for the ME network and the CPU", 120, f::assertCraftingReady
        ).thenExecute("install the chance pattern as a cycle member", () ->
                f.install(f.pattern(1, 2, true))
        ).thenWaitUntil(
                "wait for the balancing to be offered", 400,
                () -> helper.assertTrue(f.offered(), "The cyclic hatch should offer the output")
        ).thenExecute("request four outputs", () -> link.set(f.submit(4)))
                .thenWaitUntil(
                        "wait for the job to finish", 1000, () -> {
                            helper.assertFalse(link.get().isCanceled(), jobRunMessage(f.why()));
                            helper.assertFalse(f.cpuBusy(), jobFinishMessage(f.why()));
                            helper.assertEquals(4L, f.stored(f.output), outputsStoredMessage(f.why()));
                            // Two pushed copies and two refills, one input each.
                            helper.assertEquals(STOCK - 4, f.stored(f.input), pushedAndRefilledRunsMessage(f.why()));
                            // Every dose was handed out; none waits in a buffer.
                            helper.assertFalse(f.hatch.isBusy(), cyclicDosesMessage(f.why()));
                            f.assertSettled();

                            ChanceView.Entry entry = f.entry();
                            helper.assertNotNull(entry, "The controller should keep totals");
                            // Two runs refilled, four outputs rolled.
                            helper.assertTrue(
                                    Math.abs(entry.refillCopies - 2.0) < 1e-9 && entry.produced == 4,
                                    cyclicRefillRollMessage(entry.refillCopies, entry.produced, f.why())
                            );
                        }
                ).thenSucceed();
    }

    /**
     * Crafting refills on the cyclic hatch while it owes a seed of the input: the inputs
     * ordered for the chance book pass the seed interceptor, so the seed's debt is left
     * as it was, two runs come from storage and two are crafted from the raw material.
     */
    @GameTest(template = "craft", timeoutTicks = 2600)
    public static void controllerOrdersAreServedBeforeSeeds(GameTestHelper helper) {
        Fixture f = new Fixture(helper, new ItemStack(Blocks.field_150399_cn, 1, 2), 1, 10000, STOCK, true);
        ItemStack raw = new ItemStack(Blocks.field_150399_cn, 1, 3);

        helper.gtnh().withTestRecipe(
                f.sifter,
                GTValues.RA.stdBuilder()
                        .itemInputs(raw.func_77946_l())
                        .itemOutputs(f.input.func_77946_l())
                        .duration(20)
                        .eut(TierEU.RECIPE_LV)
        );

        AtomicReference<ICraftingLink> link = new AtomicReference<>();
        // Held in an array so the lambda of one step can set it and a later step can read the same
        // state object.
        final Object[] seed = {null};
        helper.startSequence().thenWaitUntil(
                "wait for the ME network and the CPUs", 120, f::assertCraftingReady
        ).thenExecute("stock the raw material, install both patterns, switch to crafting refills", () -> {
            f.put(raw, STOCK);
            f.install(0, f.pattern(1, 2, true));
            f.install(1, f.patternOf(raw, 1, f.input, 1, false));
            f.chanceController().setMode(TileChanceController.RefillMode.CRAFT);
        }).thenWaitUntil("wait for both balancings to be offered", 400, () -> {
            // Both the chance output and the input must be offered before the seed is set up.
            helper.assertTrue(f.offered() && f.offered(f.input), "Both patterns should be offered");
        })
                // A loose copy of the input put into the network is taken by the hatch as a seed.
                .thenExecute("owe the input as a seed, so the hatch takes it back from the network", () -> {
                    // The seed owes 1000. The single loose input put in next should bring it to
                    // 999 if the hatch takes it.
                    seed[0] = seedOwed(f.hatch, f.input, 1000);
                    f.put(f.input, 1);
                    helper.assertEquals(999L, seedField(seed[0], "owed"), "The hatch should take a loose input as a seed");
                    // The loose input went to the hatch, so storage keeps its full 64.
                    helper.assertEquals(STOCK, f.stored(f.input), "The seed should stay out of storage");
                }).thenExecute("request four outputs", () -> link.set(f.submit(4))).thenWaitUntil(
                        "wait for the job to finish", 2400, () -> {
                            helper.assertFalse(link.get().isCanceled(), jobRunMessage(f.why()));
                            helper.assertFalse(f.cpuBusy(), cpuIdleMessage(f.why()));
                            helper.assertEquals(4L, f.stored(f.output), outputsStoredMessage(f.why()));
                            // The two pushed runs take the input already in storage, and the seed
                            // taken earlier never returned to it, so 64 - 2 = 62 are left.
                            helper.assertEquals(STOCK - 2, f.stored(f.input), pushedRunsFromStorageMessage(f.why()));
                            // The two refilled runs are crafted from the raw material, one raw
                            // each, leaving 64 - 2.
                            helper.assertEquals(STOCK - 2, f.stored(raw), refilledRunsFromRawMessage(f.why()));
                            helper.assertEquals(0L, f.heldOf(f.input), controllerEmptyMessage(f.why()));
                            // The seed's debt stays at 999: none of the inputs crafted for the
                            // refills were counted against it.
                            helper.assertEquals(999L, seedField(seed[0], "owed"), seedInterceptorMessage(f.why()));
                            f.assertSettled();
                        }
                ).thenSucceed();
    }

    /** A plain cycle keeps a seed target of one craft. */
    @GameTest(template = "sifter", timeoutTicks = 600)
    public static void autoSeedKeepsOneCraftForPlainCycles(GameTestHelper helper) {
        // Input and raw metas 4 and 6 are kept apart from those of the chance case, 5 and 7.
        autoSeedCase(helper, 4, 6, false, 1);
    }

    /** A cycle through a chance pattern keeps a seed target of four crafts. */
    @GameTest(template = "sifter", timeoutTicks = 600)
    public static void autoSeedKeepsFourCraftsForChanceCycles(GameTestHelper helper) {
        autoSeedCase(helper, 5, 7, true, 4);
    }

    private static void autoSeedCase(GameTestHelper helper, int inputMeta, int rawMeta, boolean chance, long expect) {
        Fixture f = new Fixture(helper, new ItemStack(Blocks.field_150399_cn, 1, inputMeta), 1, 10000, STOCK, true);
        ItemStack raw = new ItemStack(Blocks.field_150399_cn, 1, rawMeta);

        helper.startSequence().thenWaitUntil(
                "wait for the ME network", 120, f::assertNetworkActive
        ).thenExecute("install both members of the cycle in the first group", () -> {
            // The raw material and one input make two outputs; one output makes one input back.
            f.install(0, f.patternOf(new ItemStack[] {raw, sized(f.input, 1)}, f.output, 2, chance));
            f.install(4, f.patternOf(f.output, 1, f.input, 1, false));
        }).thenWaitUntil("wait for the seed targets and the balancing", 400, () -> {
            helper.assertEquals(expect, seedTarget(f.hatch, f.input), "The input's seed target");
            // Each craft of the first pattern makes two outputs, so the output's seed target is
            // twice the input's: 2 for a plain cycle, 8 for a chance cycle.
            helper.assertEquals(2 * expect, seedTarget(f.hatch, f.output), "The output's seed target");
            helper.assertTrue(f.offered() && f.offered(f.input), "Both balancings should be published");
        }).thenSucceed();
    }

    /** The cyclic hatch's seed target for {@code item} in its first settings group, or -1 if it has none. */
    private static long seedTarget(PatternDualInputHatch hatch, ItemStack item) {
        // Fields and methods are looked up by name at run time. Any failure to reach them becomes
        // an AssertionError, so a renamed member fails the test instead of being skipped.
        try {
            Class<?> cyc = Class.forName("reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch");
            Class<?> key = Class.forName("reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch$SKey");
            Method of = key.getDeclaredMethod("of", IAEStack.class);
            of.setAccessible(true);
            Field settings = cyc.getDeclaredField("settings");
            settings.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Object, Object> settingsMap = (Map<Object, Object>) ((List<?>) settings.get(hatch)).get(0);
            Object s = settingsMap.get(of.invoke(null, ae(item, 1)));
            // -1 tells no seed target apart from a target of zero.
            if (s == null) return -1;
            Field t = s.getClass().getDeclaredField("target");
            t.setAccessible(true);
            return t.getLong(s);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("The cyclic hatch's settings should be reachable", e);
        }
    }

    /**
     * Books a seed owing {@code owed} copies of {@code seed} on the cyclic hatch, then
     * lets the hatch recount what it owes and register its interceptor.
     */
    private static Object seedOwed(PatternDualInputHatch hatch, ItemStack seed, long owed) {
        // The new seed is put in the map before recountOwed and registerInterceptor run, so both
        // see it. The state object is returned so later steps can read its live owed count.
        try {
            Class<?> cyc = Class.forName("reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch");
            Class<?> key = Class.forName("reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch$SKey");
            Class<?> state = Class.forName("reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch$SeedState");
            Method of = key.getDeclaredMethod("of", IAEStack.class);
            of.setAccessible(true);
            Constructor<?> make = state.getDeclaredConstructor();
            make.setAccessible(true);
            Object st = make.newInstance();
            Field f = state.getDeclaredField("owed");
            f.setAccessible(true);
            f.setLong(st, owed);
            Field seeds = cyc.getDeclaredField("seeds");
            seeds.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Object, Object> seedMap = (Map<Object, Object>) seeds.get(hatch);
            seedMap.put(of.invoke(null, ae(seed, 1)), st);
            for (String name : new String[] {"recountOwed", "registerInterceptor"}) {
                Method m = cyc.getDeclaredMethod(name);
                m.setAccessible(true);
                m.invoke(hatch);
            }
            return st;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("The cyclic hatch's seeds should be reachable", e);
        }
    }

    private static long seedField(Object state, String name) {
        try {
            Field f = state.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getLong(state);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("The seed state should be readable", e);
        }
    }

    /**
     * A Large Sifter with the pattern hatch (or, with {@code cyclic}, the cyclic one),
     * its drive stocked with the input, and a per-tick trace of the chance books that
     * failure messages carry.
     */
    static final class Fixture {
        final GameTestHelper helper;
        final ItemStack input;
        final ItemStack output;
        final long stock;
        final Multiblock sifter;
        final PatternDualInputHatch hatch;

        /** One line for every tick on which the traced state changed. */
        final List<String> trace = new ArrayList<>();

        Fixture(GameTestHelper helper, int color, int outputs, int chance) {
            this(helper, color, outputs, chance, STOCK);
        }

        Fixture(GameTestHelper helper, int color, int outputs, int chance, long stock) {
            this(helper, new ItemStack(Blocks.field_150325_L, 1, color), outputs, chance, stock, false);
        }

        Fixture(GameTestHelper helper, ItemStack input, int outputs, int chance, long stock, boolean cyclic) {
            // The recipe is registered only after the delegated constructor returns, because the
            // sifter it is bound to is built there.
            this(helper, input, new ItemStack(Blocks.field_150368_y), stock, false, cyclic);
            // The test recipe turns one input into {@code outputs} outputs at the given chance.
            helper.gtnh().withTestRecipe(
                    sifter,
                    GTValues.RA.stdBuilder()
                            .itemInputs(input.func_77946_l())
                            .itemOutputs(sized(output, outputs))
                            .outputChances(new int[] {chance})
                            .duration(20)
                            .eut(TierEU.RECIPE_LV)
            );
        }

        Fixture(GameTestHelper helper, ItemStack input, ItemStack output, long stock, boolean creative) {
            this(helper, input, output, stock, creative, false);
        }

        Fixture(GameTestHelper helper,
                ItemStack input,
                ItemStack output,
                long stock,
                boolean creative,
                boolean cyclic) {
            this.helper = helper;
            this.input = input;
            this.output = output;
            this.stock = stock;
            // The hatch is placed while the sifter is built, so it can only be looked up
            // afterwards.
            this.sifter = buildSifter(helper, creative, cyclic);
            this.hatch = helper.assertInstanceOf(
                    PatternDualInputHatch.class,
                    helper.gtnh().metaTileEntity(HATCH),
                    "The pattern hatch should be placed"
            );
            // The drive's first slot gets a cell holding the stock of the input.
            helper.setSlot("drive", 0, filledCell());
            // The trace starts last, once the hatch and the stocked drive are in place.
            startTrace();
        }

        /** A processing pattern: {@code inputs} inputs for {@code outputs} outputs. */
        ItemStack pattern(int inputs, int outputs, boolean chance) {
            return patternOf(input, inputs, output, outputs, chance);
        }

        /** A processing pattern: {@code inputs} copies of {@code in} for {@code outputs} copies of {@code out}. */
        ItemStack patternOf(ItemStack in, int inputs, ItemStack out, int outputs, boolean chance) {
            return patternOf(new ItemStack[] {sized(in, inputs)}, out, outputs, chance);
        }

        /** A processing pattern: the given inputs for {@code outputs} copies of {@code out}, marked with {@code chance}. */
        ItemStack patternOf(ItemStack[] in, ItemStack out, int outputs, boolean chance) {
            ItemStack pattern = AEApi.instance().definitions().items().encodedPattern().maybeStack(1).get();
            NBTTagCompound tag = new NBTTagCompound();
            NBTTagList ins = new NBTTagList();
            NBTTagList outs = new NBTTagList();
            for (ItemStack stack : in) ins.func_74742_a(itemTag(stack));
            outs.func_74742_a(itemTag(sized(out, outputs)));
            tag.func_74782_a("in", ins);
            tag.func_74782_a("out", outs);
            // Not a crafting-table pattern, so it is encoded as a processing pattern with explicit
            // inputs and outputs.
            tag.func_74757_a("crafting", false);
            tag.func_74757_a("substitute", false);
            tag.func_74757_a("beSubstitute", false);
            // The mark is only written for chance patterns, so an unmarked pattern has no such
            // key.
            if (chance) tag.func_74757_a("phChance", true);
            pattern.func_77982_d(tag);
            return pattern;
        }

        /** The details the encoded pattern decodes into. */
        ICraftingPatternDetails details(int inputs, int outputs, boolean chance) {
            ItemStack pattern = pattern(inputs, outputs, chance);
            ICraftingPatternDetails details = ((ICraftingPatternItem) pattern.func_77973_b())
                    .getPatternForItem(pattern, helper.getWorld());
            helper.assertNotNull(details, "The encoded pattern should decode");
            return details;
        }

        /** Pushes the pattern with {@code taken} copies of the input in the first table slot. */
        boolean push(ICraftingPatternDetails pattern, int taken) {
            // A 3x3 table with the input only in slot 0, standing in for what a CPU would hand the
            // hatch.
            InventoryCrafting table = new InventoryCrafting(new ContainerNull(), 3, 3);
            table.func_70299_a(0, sized(input, taken));
            return hatch.pushPattern(pattern, table);
        }

        /** Installs a pattern in the first pattern slot. */
        void install(ItemStack pattern) {
            install(0, pattern);
        }

        void install(int slot, ItemStack pattern) {
            hatch.getPatterns().func_70299_a(slot, pattern);
        }

        /** Every chance book the hatch's buffers hold. */
        List<ChanceData> chances() {
            List<ChanceData> list = new ArrayList<>();
            // A buffer without a book was not pushed with a marked pattern.
            for (BufferedDualInputHatch.DualInvBuffer b : hatch.buffers) if (b.chance != null) list.add(b.chance);
            return list;
        }

        /** The outputs the books still owe. */
        long owed() {
            long sum = 0;
            for (ChanceData c : chances()) {
                // A book that does not list the output is skipped.
                int j = ChanceData.indexOf(c.outputs, ae(output, 1));
                if (j >= 0) sum += c.debt[j];
            }
            return sum;
        }

        /** No book owes anything or still waits for a refill. */
        void assertSettled() {
            for (ChanceData c : chances()) {
                // A book still waiting for a refill counts as unsettled even when it owes nothing.
                helper.assertFalse(c.owed() || c.pending, bufferStillOwesMessage(why()));
            }
        }

        /** The chance controller placed by the template. */
        TileChanceController chanceController() {
            return helper.assertTileEntityPresent(TileChanceController.class, "chance_controller");
        }

        /** The ME controller is active and both the chance controller and the hatch are on the network. */
        void assertNetworkActive() {
            IGridNode node = helper.assertInstanceOf(IGridHost.class,
                    helper.assertTileEntityPresent("controller"))
                    .getGridNode(ForgeDirection.UNKNOWN);
            helper.assertTrue(node != null && node.isActive(), "The ME controller should be active");
            helper.assertTrue(chanceController().getProxy().isActive(), "The chance controller should be on the network");
            helper.assertTrue(hatch.getProxy().isActive(), "The pattern hatch should be on the network");
        }

        /** The network is active and the crafting CPU has formed. */
        void assertCraftingReady() {
            assertNetworkActive();
            helper.assertTrue(
                    helper.assertTileEntityPresent(TileCraftingTile.class, "cpu_storage").isFormed(),
                    "The crafting CPU should form"
            );
        }

        /** How much of {@code stack} the network stores right now. */
        long stored(ItemStack stack) {
            try {
                // A simulated extraction of Long.MAX_VALUE reads the stored count without removing
                // anything. A null result means none is stored.
                IAEItemStack stored = chanceController().getProxy().getStorage().getItemInventory()
                        .extractItems(ae(stack, Long.MAX_VALUE), Actionable.SIMULATE, SOURCE);
                return stored == null ? 0 : stored.getStackSize();
            } catch (GridAccessException e) {
                throw new AssertionError("The network storage should be reachable", e);
            }
        }

        /** The controller's deposits of the output. */
        long deposit() {
            return ChanceData.amountOf(chanceController().deposits(), ae(output, 1));
        }

        /** What the controller still has pending of the output. */
        long onTheWay() {
            return ChanceData.amountOf(chanceController().pending(), ae(output, 1));
        }

        /** The controller's totals for the output, or null if it keeps none. */
        ChanceView.Entry entry() {
            for (ChanceView.Entry e : chanceController().screen().entries) {
                if (e.shown.item != null && ItemStack.func_77989_b(e.shown.item, sized(output, 1))) return e;
            }
            return null;
        }

        /** Whatever the controller currently holds of {@code stack}. */
        long heldOf(ItemStack stack) {
            return ChanceData.amountOf(chanceController().held(), ae(stack, 1));
        }

        /** Takes every copy of {@code stack} out of the network's storage. */
        void drain(ItemStack stack) {
            try {
                chanceController().getProxy().getStorage().getItemInventory()
                        .extractItems(ae(stack, Long.MAX_VALUE), Actionable.MODULATE, SOURCE);
            } catch (GridAccessException e) {
                throw new AssertionError("The network storage should be reachable", e);
            }
        }

        /** Puts {@code amount} copies of {@code stack} into the network's storage. */
        void put(ItemStack stack, long amount) {
            try {
                // A null leftover means storage took the whole amount.
                helper.assertNull(chanceController().getProxy().getStorage().getItemInventory()
                        .injectItems(ae(stack, amount), Actionable.MODULATE, SOURCE),
                        "Storage should take the stock");
            } catch (GridAccessException e) {
                throw new AssertionError("The network storage should be reachable", e);
            }
        }

        /** A 64k cell holding the stock of the input. */
        ItemStack filledCell() {
            ItemStack cell = AEApi.instance().definitions().items().cell64k().maybeStack(1).get();
            IMEInventoryHandler<IAEItemStack> inv = AEApi.instance().registries().cell().getHandler(cell)
                    .getCellInventory(cell, null, AEItemStackType.ITEM_STACK_TYPE);
            // The cell must take the whole stock, or every count against the stock would be off.
            helper.assertNull(inv.injectItems(ae(input, stock), Actionable.MODULATE, SOURCE),
                    "The cell should take the stock");
            return cell;
        }

        ICraftingGrid crafting() {
            try {
                return chanceController().getProxy().getCrafting();
            } catch (GridAccessException e) {
                throw new AssertionError("The crafting grid should be reachable", e);
            }
        }

        /** The network offers a pattern for the output. */
        boolean offered() {
            return offered(output);
        }

        /** The network offers a pattern for {@code stack}. */
        boolean offered(ItemStack stack) {
            // Any pattern found for the stack counts as an offer.
            return !crafting().getCraftingFor(ae(stack, 1), null, -1, helper.getWorld()).isEmpty();
        }

        /** The crafting grid still requests the output. */
        boolean requesting() {
            return crafting().isRequesting(ae(output, 1));
        }

        /** Any crafting CPU is busy. */
        boolean cpuBusy() {
            for (ICraftingCPU cpu : crafting().getCpus()) {
                if (cpu.isBusy()) return true;
            }
            return false;
        }

        /** Calculates a job for {@code amount} outputs and starts it on a CPU. */
        ICraftingLink submit(long amount) {
            TileChanceController c = chanceController();
            Future<ICraftingJob> future = null;
            try {
                // The job is planned asynchronously. The test waits at most five seconds for the
                // plan.
                future = crafting().beginCraftingJob(c.func_145831_w(), c.getProxy().getGrid(), SOURCE,
                        ae(output, amount), null);
                ICraftingJob job = future.get(5000, TimeUnit.MILLISECONDS);
                // A simulation means the plan lacks something and cannot be started.
                helper.assertFalse(job.isSimulation(), "The crafting job should be executable");
                ICraftingLink link = crafting().submitJob(job, null, null, false, SOURCE);
                helper.assertNotNull(link, "The crafting job should start on the CPU");
                return link;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing the test.
                Thread.currentThread().interrupt();
                throw new AssertionError("The crafting calculation was interrupted", e);
            } catch (TimeoutException e) {
                // The future is always set here, because get only runs after it was assigned.
                future.cancel(true);
                throw new AssertionError("The crafting calculation did not finish", e);
            } catch (Exception e) {
                throw new AssertionError("The crafting job should calculate and start", e);
            }
        }

        /** The tick tracer: appends the books' one-line state whenever it changes. */
        private void startTrace() {
            // Arrays let the per-tick lambda keep its state between ticks. The tick count starts
            // when the trace starts, not at world time.
            final String[] last = {""};
            final int[] tick = {0};
            helper.onEachTick("trace the chance books", () -> {
                tick[0]++;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < hatch.buffers.size(); i++) {
                    BufferedDualInputHatch.DualInvBuffer b = hatch.buffers.get(i);
                    List<IAEStack<?>> contents = b.chanceContents();
                    // Buffers with neither chance contents nor a book are left out, which keeps
                    // each line short.
                    if (contents.isEmpty() && b.chance == null) continue;
                    sb.append(" b").append(i).append(contents);
                    if (b.chance != null) {
                        sb.append(" owe=").append(Arrays.toString(b.chance.debt))
                                .append(b.chance.pending ? " pending" : "")
                                .append(" refills=").append(b.chance.refilledRuns);
                    }
                }
                sb.append(" | stock=").append(stored(input))
                        .append(" out=").append(stored(output))
                        .append(" deposit=").append(deposit())
                        .append(" way=").append(onTheWay())
                        .append(" held=").append(heldOf(input))
                        .append(requesting() ? " requesting" : "")
                        .append(cpuBusy() ? " cpu-busy" : "");
                String now = sb.toString();
                // Only changes are traced, so the dump shows the transitions instead of
                // identical ticks.
                if (!now.equals(last[0])) {
                    trace.add(traceLine(tick[0], now));
                    last[0] = now;
                }
            });
        }

        /** The last 120 trace lines, attached to a failure message. */
        String why() {
            // Keeps only the last 120 lines. With 150 lines, from is 30 and the message starts
            // "(30 earlier lines)".
            int from = Math.max(0, trace.size() - 120);
            return joinWithTrace((from > 0 ? earlierLinesMessage(from) : ""), String.join("\n", trace.subList(from, trace.size())));
        }

        private static String bufferStillOwesMessage(String s) {
            return "A buffer still owes outputs or waits for a refill" + s;
        }

        private static String earlierLinesMessage(int i) {
            return "\n(" + i + " earlier lines)";
        }

        private static String joinWithTrace(String s, String s1) {
            return s + "\n" + s1;
        }

        private static String traceLine(int i, String s) {
            return "t" + i + s;
        }
    }

    // region construction

    /**
     * Builds the Large Sifter with its hatches at the template's positions and checks
     * that it forms. A {@code creative} sifter gets a debug energy hatch and creative
     * maintenance; any other is kept maintained and powered every tick.
     */
    static Multiblock buildSifter(GameTestHelper helper, boolean creative, boolean cyclic) {
        // Meta ids of the cyclic and the plain pattern hatch.
        return buildSifter(helper, creative, Config.metaTileEntityOffset + (cyclic ? 182 : 69));
    }

    static Multiblock buildSifter(GameTestHelper helper, boolean creative, int hatchId) {
        // The controller is placed and its structure built first, and the hatches are then placed
        // at their positions inside it.
        IGregTechTileEntity controller = place(helper, SIFTER, ItemList.LargeSifter, ForgeDirection.NORTH);
        ((IConstructable) controller.getMetaTileEntity()).construct(
                ItemList.LargeSifter.get(1, new Object[0]),
                false
        );
        place(helper, HATCH, hatchId, ForgeDirection.WEST);
        place(helper, OUTPUT_BUS, ItemList.Hatch_Output_Bus_ME, ForgeDirection.WEST);
        place(helper, ENERGY, creative ? ItemList.DebugEnergyHatch : ItemList.Hatch_Energy_LV, ForgeDirection.NORTH);
        place(helper,
                MAINTENANCE,
                creative ? CustomItemList.hatch_CreativeMaintenance : ItemList.Hatch_Maintenance,
                ForgeDirection.NORTH);
        place(helper, MUFFLER, ItemList.Hatch_Muffler_LV, ForgeDirection.UP);
        // The debug hatch is set up before the structure check runs below.
        if (creative) {
            MTEHatchEnergyDebug energy = (MTEHatchEnergyDebug) helper.gtnh().gtTile(ENERGY).getMetaTileEntity();
            energy.setVoltageTier(3);
            energy.setAmperage(2);
            energy.setEUVar(Long.MAX_VALUE);
        }
        Multiblock sifter = helper.gtnh().multiblock(SIFTER);
        // Checked only after every hatch is placed, since the check has to see them all.
        helper.assertTrue(sifter.forceStructureCheck(), "The Large Sifter should form");
        // A sifter without the creative parts would stall from maintenance or power. Setting every
        // tool flag and topping up the energy each tick keeps it running.
        if (!creative) {
            // Every tick: clear all maintenance issues and fill the energy hatch up.
            helper.onEachTick("keep the sifter powered and maintained", () -> {
                MTEMultiBlockBase m = helper.gtnh().multiBlockController(SIFTER);
                m.mCrowbar = true;
                m.mSolderingTool = true;
                m.mHardHammer = true;
                m.mSoftMallet = true;
                m.mScrewdriver = true;
                m.mWrench = true;
                IGregTechTileEntity energy = helper.gtnh().gtTile(ENERGY);
                // Adds exactly the missing amount, e.g. capacity 1000 with 300 stored adds 700.
                energy.increaseStoredEnergyUnits(energy.getEUCapacity() - energy.getStoredEU(), true);
            });
        }
        return sifter;
    }

    /** Places a GT block from the given part container at the test position. */
    static IGregTechTileEntity place(GameTestHelper helper, TestPos pos, IItemContainer item, ForgeDirection facing) {
        // The part's stack supplies the meta id for the id-based overload.
        return place(helper, pos, item.get(1, new Object[0]).func_77960_j(), facing);
    }

    /** Places a GT block by meta id at the test position. */
    static IGregTechTileEntity place(GameTestHelper helper, TestPos pos, int id, ForgeDirection facing) {
        TestPos abs = helper.absolute(pos);
        World world = helper.getWorld();
        world.func_147465_d(abs.x(), abs.y(), abs.z(), GregTechAPI.sBlockMachines,
                GregTechAPI.METATILEENTITIES[id].getTileEntityBaseType(), 3);
        IGregTechTileEntity te = (IGregTechTileEntity) world.func_147438_o(abs.x(), abs.y(), abs.z());
        // The meta id is set before the facing.
        te.setInitialValuesAsNBT(null, (short) id);
        te.setFrontFacing(facing);
        return te;
    }

    // endregion

    // region helpers

    static ItemStack sized(ItemStack stack, int size) {
        ItemStack s = stack.func_77946_l();
        s.field_77994_a = size;
        return s;
    }

    static NBTTagCompound itemTag(ItemStack stack) {
        NBTTagCompound tag = new NBTTagCompound();
        Platform.writeItemStackToNBT(stack, tag);
        return tag;
    }

    static IAEItemStack ae(ItemStack stack, long size) {
        IAEItemStack s = AEItemStack.create(stack);
        // The size is set after create, so callers can pass any size. Long.MAX_VALUE is used to
        // mean all of an item.
        s.setStackSize(size);
        return s;
    }

    // endregion

    private static String surplusFirstName(int i) {
        return "phase-" + i + "-surplus-first";
    }

    private static String shortfallFirstName(int i) {
        return "phase-" + i + "-shortfall-first";
    }

    private static String jobRunMessage(String s) {
        return "The crafting job should run" + s;
    }

    private static String cpuIdleMessage(String s) {
        return "Every crafting job should finish" + s;
    }

    private static String outputsStoredMessage(String s) {
        return "The four outputs should be stored" + s;
    }

    private static String pushedRunsFromStorageMessage(String s) {
        return "Two pushed runs come from storage" + s;
    }

    private static String refilledRunsFromRawMessage(String s) {
        return "Two refilled runs are crafted from raw" + s;
    }

    private static String controllerEmptyMessage(String s) {
        return "No input should be left in the controller" + s;
    }

    private static String seedInterceptorMessage(String s) {
        return "The ordered inputs should pass the seed interceptor" + s;
    }

    private static String jobFinishMessage(String s) {
        return "The crafting job should finish" + s;
    }

    private static String pushedAndRefilledRunsMessage(String s) {
        return "Two pushed and two refilled runs" + s;
    }

    private static String cyclicDosesMessage(String s) {
        return "The cyclic hatch should have handed out every dose" + s;
    }

    private static String cyclicRefillRollMessage(double d, long l, String s) {
        return "Two runs should be refilled and four rolled, saw " + d + " and " + l + s;
    }

    private static String doubledCopyMessage(double d, double d1, String s) {
        return "Two refilled runs are one doubled copy promising four, saw " + d + " copies, " + d1 + " expected" + s;
    }

    private static String doubledRateMessage(double d, long l, String s) {
        return "Four runs promise eight at the doubled rate and rolled four, saw " + d + " and " + l + s;
    }

    private static String nothingRequestedMessage(String s) {
        return "Nothing should be requested any more" + s;
    }

    private static String pushedAndRefilledInputsMessage(String s) {
        return "Two pushed and two refilled inputs" + s;
    }

    private static String storageEmptyMessage(String s) {
        return "No input should be left in storage" + s;
    }

    private static String nothingTakenMessage(String s) {
        return "Nothing should be taken from storage" + s;
    }

    private static String oneStaysExpectedMessage(String s) {
        return "One output should stay expected" + s;
    }

    private static String oneOutputMessage(String s) {
        return "The run should make one output" + s;
    }

    private static String depositsReturnedMessage(String s) {
        return "The deposits should be given back" + s;
    }

    private static String orderPlusDepositsMessage(String s) {
        return "Storage should hold the order plus deposits" + s;
    }

    private static String exactOrderMessage(String s) {
        return "Storage should hold exactly the order" + s;
    }

    private static String surplusTakenMessage(String s) {
        return "Every surplus should have been taken in" + s;
    }

    private static String flintExpectationMessage(double d, long l, String s) {
        return "The recipe expects 3.88 flint per run, saw " + d + " for " + l + s;
    }

    private static String flintCountedMessage(String s) {
        return "Every flint rolled should be counted" + s;
    }

    private static String exact64Message(String s) {
        return "Exactly the 64 outputs should be stored" + s;
    }

    private static String noOvershootMessage(String s) {
        return "No refill should overshoot the debt" + s;
    }

    private static String exactSixMessage(String s) {
        return "Exactly the six outputs should be stored" + s;
    }

    private static String atLeastSixMessage(String s) {
        return "At least six runs should be used" + s;
    }

    private static String nothingRefilledMessage(String s) {
        return "Nothing should be refilled" + s;
    }

    private static String noFurtherRunMessage(String s) {
        return "No further run should happen" + s;
    }

    private static String atMostOneRefillMessage(long l, String s) {
        return "At most one run should be refilled, saw " + l + s;
    }

    private static String twoOutputsPerRunMessage(String s) {
        return "Every run should make two outputs" + s;
    }

    private static String storageExpectedMessage(String s) {
        return "Storage should hold what was expected" + s;
    }

    private static String surplusHeldMessage(String s) {
        return "The controller should hold the surplus" + s;
    }

    private static String noRunAfterSettledMessage(String s) {
        return "No run should follow once nothing is owed" + s;
    }

    private static String noRefillMessage(String s) {
        return "No refill should follow" + s;
    }

    private static String promisedOutputsMessage(String s) {
        return "Both promised outputs should reach the network" + s;
    }

    private static String oneRefilledMessage(String s) {
        return "Exactly one run should be refilled" + s;
    }

    private static String sureRecipeMessage(String s) {
        return "Two runs of a sure recipe should expect and roll two" + s;
    }
}
