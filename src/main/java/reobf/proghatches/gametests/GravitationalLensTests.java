/*
 * Runs one registered assembly-line recipe, found by its godforge-glass output, through a sifter
 * fed by a pattern dual input hatch, scaled up to MULTIPLIER copies. The recipe's shape is pinned
 * first, then copied onto the sifter as a test recipe, and ME cells are stocked with every input
 * times MULTIPLIER. The pattern is then optimized, a crafting job is submitted, and the run waits
 * until the whole batch sits in one hatch buffer. Only then is the controller switched on, and a
 * per-tick check confirms the shrinking buffer stays in recipe ratio. The per-tick callback and
 * the ordered sequence steps share state through one-element arrays and an AtomicReference.
 */
package reobf.proghatches.gametests;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.tile.crafting.TileCraftingTile;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStackType;

import codechicken.nei.ItemStackMap;

import com.glodblock.github.loader.ItemAndBlockHolder;
import com.google.common.collect.ImmutableCollection;
import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;
import com.gtnewhorizons.horizonqa.api.gt.Multiblock;

import cpw.mods.fml.common.registry.GameRegistry;

import gregtech.api.enums.GTValues;
import gregtech.api.metatileentity.implementations.MTEHatchEnergyDebug;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.util.GTRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

import org.apache.commons.lang3.tuple.Pair;

import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;
import reobf.proghatches.gt.metatileentity.PatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.chance.ChanceData;
import reobf.proghatches.gt.metatileentity.util.LongStacks;
import reobf.proghatches.main.Config;
import reobf.proghatches.main.MyMod;

import tectech.thing.block.BlockGodforgeGlass;

/// Runs the real Gravitational Lens assembly-line recipe through a pattern hatch.
/// Every item keeps the original 8/8/8/4/6/6/6/6/36/6/6/6 ratio, the pattern is
/// optimized into 32768 copies, and the whole batch must stay in the hatch in
/// recipe ratio while the sifter works it down, with all output reaching ME.
@GameTestHolder(
    value = "programmablehatches",
    templatePrefix = "chance",
    requiredMods = "dreamcraft")
public class GravitationalLensTests {
    /**
     * Number of recipe copies in one batch; every stocked amount, planned input and expected
     * output is the per-run amount times this. For example, Advanced Nitinol is 147456 mB times
     * 32768, which is 4,831,838,208 mB and above the int maximum of 2,147,483,647, so each product
     * is cast to long first.
     */
    private static final int MULTIPLIER = 32768;
    /**
     * One action source shared by every inject, extract, planning and submit call in this class.
     */
    private static final BaseActionSource SOURCE = new BaseActionSource();

    /**
     * The wait limits below add up to 19600 (300 + 300 + 1000 + 18000), so the test timeout leaves
     * only a little slack over them.
     */
    @GameTest(template = "sifter", timeoutTicks = 20000)
    public static void realRecipeFinishesOneOptimizedBatch(final GameTestHelper h) {
        final ItemStack output = new ItemStack(BlockGodforgeGlass.INSTANCE);
        // Takes the first registered assembly-line recipe whose output matches the glass block by
        // item equality, and fails at once if there is none.
        final GTRecipe.RecipeAssemblyLine recipe = GTRecipe.RecipeAssemblyLine.sAssemblylineRecipes.stream()
            .filter(r -> r.mOutput != null && r.mOutput.func_77969_a(output))
            .findFirst()
            .orElseThrow(() -> new AssertionError("The pack must register the real gravitational lens recipe"));

        // These checks pin the recipe's layout, so the hard-coded counts array and the fluid
        // indexes 0 to 2 used later line up with mInputs and mFluidInputs.
        h.assertEquals(12L, recipe.mInputs.length, "The real recipe has twelve item inputs");
        h.assertEquals(3L, recipe.mFluidInputs.length, "The real recipe has three fluid inputs");
        final int[] counts = { 8, 8, 8, 4, 6, 6, 6, 6, 36, 6, 6, 6 };
        for (int i = 0; i < counts.length; i++) {
            h.assertEquals(
                counts[i],
                recipe.mInputs[i].field_77994_a,
                "Original item amount " + i);
        }
        h.assertEquals(2304L, recipe.mFluidInputs[0].amount, "Original Rhugnor amount");
        h.assertEquals(2304L, recipe.mFluidInputs[1].amount, "Original Creon amount");
        h.assertEquals(147456L, recipe.mFluidInputs[2].amount, "Original Advanced Nitinol amount");
        // Inputs 4 to 6 must come from the dreamcraft mod, matching the holder's requiredMods.
        for (int i = 4; i <= 6; i++) {
            h.assertEquals(
                "dreamcraft",
                GameRegistry.findUniqueIdentifierFor(recipe.mInputs[i].func_77973_b())
                    .modId,
                "The lens must be the real CoreMod item");
        }

        // Work is disabled straight after building, so the sifter cannot consume a partial
        // delivery before the "full batch" wait can see the whole amount in the hatch.
        final Multiblock sifter = ChancePatternTests.buildSifter(h, true, Config.metaTileEntityOffset + 179);
        final PatternDualInputHatch hatch = h.gtnh()
            .metaTileEntity(ChancePatternTests.HATCH);
        final MTEMultiBlockBase controller = h.gtnh()
            .multiBlockController(ChancePatternTests.SIFTER);
        controller.getBaseMetaTileEntity()
            .disableWorking();
        final MTEHatchEnergyDebug energy = h.gtnh()
            .metaTileEntity(ChancePatternTests.ENERGY);
        // Highest voltage tier index, 64 amps and a full EU buffer, so power never limits the
        // recipe.
        energy.setVoltageTier(GTValues.V.length - 1);
        energy.setAmperage(64);
        energy.setEUVar(Long.MAX_VALUE);

        // Copies of the recipe's stacks feed the test recipe, the pattern and the stocking. inputs
        // holds the 12 items and then the 3 fluids, each with its per-run amount, so inputs.get(0)
        // is the first item and the last entry is the Advanced Nitinol fluid.
        final ItemStack[] items = new ItemStack[recipe.mInputs.length];
        final FluidStack[] fluids = new FluidStack[recipe.mFluidInputs.length];
        final List<IAEStack<?>> inputs = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            items[i] = recipe.mInputs[i].func_77946_l();
            inputs.add(LongStacks.item(items[i], items[i].field_77994_a));
            MyMod.LOG.info(
                "[LensTest] item {}: {} x {}",
                i,
                items[i].func_82833_r(),
                (long) items[i].field_77994_a * MULTIPLIER);
        }
        for (int i = 0; i < fluids.length; i++) {
            fluids[i] = recipe.mFluidInputs[i].copy();
            inputs.add(LongStacks.fluid(fluids[i], fluids[i].amount));
            MyMod.LOG.info(
                "[LensTest] fluid {}: {} x {} mB",
                i,
                fluids[i].getLocalizedName(),
                (long) fluids[i].amount * MULTIPLIER);
        }
        // Registers the assembly-line recipe's inputs, output, duration and EU/t as a sifter
        // recipe, so the sifter performs the lens craft.
        h.gtnh()
            .withTestRecipe(
                sifter,
                GTValues.RA.stdBuilder()
                    .itemInputs(items)
                    .fluidInputs(fluids)
                    .itemOutputs(recipe.mOutput.func_77946_l())
                    .duration(recipe.mDuration)
                    .eut(recipe.mEUt));
        MyMod.LOG.info(
            "[LensTest] copied registered recipe: hash={}, duration={}, EU/t={}, output={}",
            recipe.getPersistentHash(),
            recipe.mDuration,
            recipe.mEUt,
            recipe.mOutput.func_82833_r());

        // Places a crafting storage block one block up inside the structure, using world set-block
        // flag 3; the first wait step later requires the CPU tile "cpu_storage" to be formed.
        final ItemStack cpu = AEApi.instance()
            .definitions()
            .blocks()
            .craftingStorageSingularity()
            .maybeStack(1)
            .get();
        final TestPos cpuPos = h.absolute(TestPos.at(0, 1, 0));
        h.getWorld()
            .func_147465_d(
                cpuPos.x(),
                cpuPos.y(),
                cpuPos.z(),
                Block.func_149634_a(cpu.func_77973_b()),
                cpu.func_77960_j(),
                3);
        // Storage must be stocked before the job is planned, or planning would come back as a
        // simulation with missing inputs.
        stock(h, items, fluids);

        // The pattern carries only the per-run amounts and one output stack; scaling to MULTIPLIER
        // copies comes from the optimize step.
        final ItemStack encoded = PalladiumLineTests.Line.pattern(
            inputs.toArray(new IAEStack<?>[0]),
            new IAEStack<?>[] { LongStacks.item(recipe.mOutput, recipe.mOutput.field_77994_a) },
            false);
        // The lambdas need effectively final captures, so mutable state lives in one-element
        // arrays and an AtomicReference. accepted stays null until the full batch is confirmed,
        // which keeps the tick check idle until then.
        final AtomicReference<ICraftingLink> link = new AtomicReference<>();
        final BufferedDualInputHatch.DualInvBuffer[] accepted = new BufferedDualInputHatch.DualInvBuffer[1];
        final long[] previousRuns = new long[] { -1 };
        final long[] lastLogged = new long[] { -1 };
        final int[] observed = new int[] { 0 };
        // Check the complete material ratio on every tick while the machine
        // works through the accepted batch.
        h.onEachTick("check every remaining recipe ratio", () -> {
            final BufferedDualInputHatch.DualInvBuffer b = accepted[0];
            if (b == null || b.isEmpty()) {
                return;
            }
            final List<IAEStack<?>> remaining = b.chanceContents();
            final long first = ChanceData.amountOf(remaining, inputs.get(0));
            h.assertEquals(0L, first % counts[0], "Remaining glass must represent whole machine runs");
            final long runs = first / counts[0];
            h.assertTrue(runs <= MULTIPLIER, "The machine cannot create input");
            if (runs != previousRuns[0]) {
                for (final IAEStack<?> input : inputs) {
                    h.assertEquals(
                        input.getStackSize() * runs,
                        ChanceData.amountOf(remaining, input),
                        "The real materials must remain in the original recipe ratio: " + ChanceData.name(input));
                }
                // The hatch's ratio report, read from LongInputBufferTests, must carry a zero
                // "broken" value.
                final NBTTagCompound ratio = LongInputBufferTests.ratio(hatch, b);
                h.assertEquals(0L, ratio.func_74763_f("broken"), "The hatch must not report inconsistent recipe quantities");
                previousRuns[0] = runs;
                observed[0]++;
                // Logs the first level, then again each time at least 4096 more runs have been
                // used.
                if (lastLogged[0] < 0L || lastLogged[0] - runs >= 4096L) {
                    lastLogged[0] = runs;
                    MyMod.LOG.info(
                        "[LensTest] remaining runs={}, Advanced Nitinol={} mB, ratio={}",
                        runs,
                        ChanceData.amountOf(remaining, inputs.get(inputs.size() - 1)),
                        ratio);
                }
            }
        });

        // Steps run strictly in this order; each wait repeats its check until it passes or its
        // limit runs out.
        h.startSequence()
            .thenWaitUntil("wait for ME and crafting CPU", 300, () -> {
                h.assertTrue(hatch.getProxy()
                    .isActive(), "The hatch must be connected");
                h.assertTrue(
                    h.assertTileEntityPresent(TileCraftingTile.class, "cpu_storage")
                        .isFormed(),
                    "CPU must form");
            })
            .thenExecute("optimize the real pattern to 32768 copies", () -> {
                // The encoded pattern goes into slot 0 with multiplier 1, and optimize then
                // receives it mapped to this hatch. The next step confirms the scaling by the
                // planned fluid amount.
                hatch.getPatterns()
                    .func_70299_a(0, encoded);
                hatch.setPatternMultiplier(0, 1);
                final ItemStackMap<Pair<Object, Integer>> map = new ItemStackMap<>();
                map.put(encoded, Pair.of(hatch, 15));
                hatch.optimize(map);
            })
            .thenWaitUntil("wait for the optimized pattern", 300, () -> {
                // Looks up AE's patterns for the lens and requires the first one's condensed
                // Advanced Nitinol input to equal the full long product, so the amount was not cut
                // to int range. Checked exceptions are rethrown as AssertionError.
                try {
                    final ImmutableCollection<ICraftingPatternDetails> offers = hatch.getProxy()
                        .getCrafting()
                        .getCraftingFor(
                            LongStacks.item(output, 1L),
                            null,
                            -1,
                            h.getWorld());
                    h.assertFalse(offers.isEmpty(), "AE must see the optimized pattern");
                    final ICraftingPatternDetails details = offers.iterator()
                        .next();
                    h.assertEquals(
                        (long) fluids[2].amount * MULTIPLIER,
                        ChanceData
                            .amountOf(Arrays.asList(details.getCondensedAEInputs()), inputs.get(inputs.size() - 1)),
                        "AE must plan the full long fluid quantity");
                } catch (final Exception e) {
                    throw new AssertionError(e);
                }
            })
            .thenExecute("submit the full ME crafting order", () -> {
                // Plans the output stack size times MULTIPLIER (32768 blocks for a single-block
                // output) and waits up to 10 seconds. A simulation job would mean stored materials
                // fall short. On any failure the pending planning future is cancelled before the
                // error is rethrown.
                Future<ICraftingJob> future = null;
                try {
                    final ICraftingGrid crafting = hatch.getProxy()
                        .getCrafting();
                    future = crafting.beginCraftingJob(
                        h.getWorld(),
                        hatch.getProxy()
                            .getGrid(),
                        SOURCE,
                        LongStacks.item(output, (long) recipe.mOutput.field_77994_a * MULTIPLIER),
                        null);
                    final ICraftingJob job = future.get(10_000L, TimeUnit.MILLISECONDS);
                    h.assertFalse(job.isSimulation(), "Real stored materials must cover the full crafting order");
                    link.set(crafting.submitJob(job, null, null, false, SOURCE));
                    h.assertNotNull(link.get(), "The CPU must accept the job");
                } catch (final Exception e) {
                    if (future != null) {
                        future.cancel(true);
                    }
                    throw new AssertionError(e);
                }
            })
            .thenWaitUntil("wait for the full batch in the input hatch", 1000, () -> {
                // Uses the first non-empty buffer and requires each input there to equal its
                // per-run amount times MULTIPLIER, so the whole optimized pattern arrived as one
                // batch. Storing it in accepted turns on the per-tick ratio check.
                final BufferedDualInputHatch.DualInvBuffer b = hatch.buffers.stream()
                    .filter(x -> !x.isEmpty())
                    .findFirst()
                    .orElseThrow(() -> new AssertionError("AE has not pushed the pattern yet"));
                final List<IAEStack<?>> remaining = b.chanceContents();
                for (final IAEStack<?> input : inputs) {
                    h.assertEquals(
                        input.getStackSize() * MULTIPLIER,
                        ChanceData.amountOf(remaining, input),
                        "The whole input must reach the hatch: " + ChanceData.name(input));
                }
                accepted[0] = b;
            })
            .thenExecute("run the physical machine", () -> {
                // The machine is enabled only after the complete batch is confirmed in the hatch.
                MyMod.LOG.info("[LensTest] full 32768-copy batch received; starting physical sifter");
                controller.getBaseMetaTileEntity()
                    .enableWorking();
            })
            .thenWaitUntil("wait for all 32768 real lens blocks", 18_000, () -> {
                // Each pass checks that the job is still live. It reads the lens count by a
                // simulated extract of Long.MAX_VALUE, which removes nothing, and requires the
                // exact product. Every CPU must be idle, every buffer empty, and a simulated
                // extract of each stocked input must return null, meaning none is left in storage.
                h.assertFalse(link.get()
                    .isCanceled(), "The crafting job must not be cancelled");
                try {
                    final IStorageGrid storage = hatch.getProxy()
                        .getStorage();
                    final IAEItemStack result = storage.getItemInventory()
                        .extractItems(
                            LongStacks.item(output, Long.MAX_VALUE),
                            Actionable.SIMULATE,
                            SOURCE);
                    final long made = result == null ? 0L : result.getStackSize();
                    h.assertEquals(
                        (long) recipe.mOutput.field_77994_a * MULTIPLIER,
                        made,
                        "The exact number of lens blocks must reach ME");
                    for (final ICraftingCPU c : hatch.getProxy()
                        .getCrafting()
                        .getCpus()) {
                        h.assertFalse(c.isBusy(), "The crafting CPU must finish");
                    }
                    for (final BufferedDualInputHatch.DualInvBuffer b : hatch.buffers) {
                        h.assertTrue(b.isEmpty(), "No input may be left behind");
                    }
                    for (final ItemStack item : items) {
                        h.assertNull(
                            storage.getItemInventory()
                                .extractItems(LongStacks.item(item, Long.MAX_VALUE), Actionable.SIMULATE, SOURCE),
                            "All stocked input items are used");
                    }
                    for (final FluidStack fluid : fluids) {
                        h.assertNull(
                            storage.getFluidInventory()
                                .extractItems(LongStacks.fluid(fluid, Long.MAX_VALUE), Actionable.SIMULATE, SOURCE),
                            "All stocked fluids are used");
                    }
                    // The first observation is the full 32768 level, so more than one means at
                    // least one partial level was checked mid-run.
                    h.assertTrue(observed[0] > 1, "Several real machine batches must have been observed");
                } catch (final Exception e) {
                    throw new AssertionError(e);
                }
            })
            .thenExecute(
                "report the complete real-material run",
                () -> MyMod.LOG
                    .info("[LensTest] SUCCESS: 32768 lens blocks in ME, no leftover inputs, {} intermediate ratios checked", observed[0]))
            .thenSucceed();
    }

    /**
     * One 16384k item cell takes all twelve item types, and a null leftover from inject means the
     * whole amount fit. The item cell goes in drive slot 0. Each fluid gets its own fluid cell in
     * slots 1 to 3, and each cell is filled before it is placed.
     */
    private static void stock(final GameTestHelper h, final ItemStack[] items, final FluidStack[] fluids) {
        final ItemStack cell = AEApi.instance()
            .definitions()
            .items()
            .cell16384k()
            .maybeStack(1)
            .get();
        final IMEInventoryHandler<IAEItemStack> itemInventory = AEApi.instance()
            .registries()
            .cell()
            .getHandler(cell)
            .getCellInventory(cell, null, AEItemStackType.ITEM_STACK_TYPE);
        for (final ItemStack input : items) {
            h.assertNull(
                itemInventory.injectItems(
                    LongStacks.item(input, (long) input.field_77994_a * MULTIPLIER),
                    Actionable.MODULATE,
                    SOURCE),
                "The item cell must hold all real ingredients");
        }
        h.setSlot("drive", 0, cell);
        for (int i = 0; i < fluids.length; i++) {
            final ItemStack fluidCell = new ItemStack(ItemAndBlockHolder.CELL16384K);
            final IMEInventoryHandler<IAEFluidStack> fluidInventory = AEApi.instance()
                .registries()
                .cell()
                .getHandler(fluidCell)
                .getCellInventory(fluidCell, null, AEFluidStackType.FLUID_STACK_TYPE);
            h.assertNull(
                fluidInventory.injectItems(
                    LongStacks.fluid(fluids[i], (long) fluids[i].amount * MULTIPLIER),
                    Actionable.MODULATE,
                    SOURCE),
                "The fluid cell must hold the full long amount");
            h.setSlot("drive", i + 1, fluidCell);
        }
    }
}
