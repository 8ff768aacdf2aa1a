/*
 * Builds a palladium processing line in a game test world and checks that one order of ten
 * reprecipitated palladium is crafted by a single CPU job. The test method drives a staged
 * sequence on a Line: wait for the network, install the cycle's patterns and settings, wait until
 * raw palladium is offered, pull the seeds, submit the order, then check storage, seeds, circuits
 * and idle buffers. Line's constructor builds the sifter, the reactor with its cyclic hatch, the
 * circuit provider and the drive cells, then starts a per-tick trace. It reads and writes the
 * cyclic hatch's private state by reflection. Failure messages append why(), the hatch's analysis
 * plus the recent trace lines.
 */
package reobf.proghatches.gametests;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.networking.IGridHost;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.parts.IPartHost;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.util.AEColor;
import appeng.me.GridAccessException;
import appeng.tile.crafting.TileCraftingTile;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStackType;

import bartworks.system.material.WerkstoffLoader;

import com.glodblock.github.loader.ItemAndBlockHolder;
import com.glodblock.github.util.FluidPatternDetails;
import com.gtnewhorizon.structurelib.alignment.constructable.IConstructable;
import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.metatileentity.implementations.MTEHatchEnergyDebug;
import gregtech.api.util.GTUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

import reobf.proghatches.ae.TileChanceController;
import reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.PatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.ProgrammingCircuitProvider;
import reobf.proghatches.gt.metatileentity.cycle.CycleAnalysis;
import reobf.proghatches.item.ItemProgrammingCircuit;
import reobf.proghatches.main.Config;

import tectech.thing.CustomItemList;

/**
 * Game test of the palladium line: a cyclic pattern hatch drives a Large Chemical Reactor and a
 * sifter, and one order of ten reprecipitated palladium is crafted through the network's CPU.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance")
public class PalladiumLineTests {

    /** Position of the Large Chemical Reactor's controller. */
    static final TestPos REACTOR = TestPos.at(2, 1, 6);
    /** The palladium line's cyclic hatch. */
    static final TestPos CYCLIC = TestPos.at(1, 1, 7);
    /** The programming circuit provider: circuit 1 in slot 0, circuit 9 in slot 1. */
    static final TestPos CIRCUITS = TestPos.at(0, 2, 1);

    // Positions relative to the test origin; buildReactor places the reactor's output hatches,
    // debug energy hatch and creative maintenance hatch at these spots.
    private static final TestPos REACTOR_OUTPUT = TestPos.at(1, 1, 6);
    private static final TestPos REACTOR_FLUID_OUTPUT = TestPos.at(1, 1, 8);
    private static final TestPos REACTOR_ENERGY = TestPos.at(3, 1, 6);
    private static final TestPos REACTOR_MAINTENANCE = TestPos.at(2, 0, 6);
    private static final TestPos COIL = TestPos.at(2, 0, 7);
    // The three spots buildReactor fills with casing block 8, meta 0, after the controller's
    // construct call.
    private static final TestPos[] PLAIN_CASINGS = { TestPos.at(2, 2, 7), TestPos.at(3, 1, 7),
            TestPos.at(2, 1, 8) };

    /** Reactor rounds needed for an order of ten. */
    private static final int ROUNDS = 5;
    /** Metallic powder seed stock. */
    private static final long POWDER_SEEDS = 60L;
    /** Metallic powder stored beyond the seeds. */
    private static final long POWDER_SPARE = 32L;
    /** Salt seed stock. */
    private static final long SALT_SEEDS = 64L;
    /** Salt stored beyond the seeds. */
    private static final long SALT_SPARE = 128L;
    /** Enriched ammonia seed stock. */
    private static final long ENRICHED_SEEDS = 24_000L;
    /** Enriched ammonia stored beyond the seeds. */
    private static final long ENRICHED_SPARE = 30_000L;
    /** Ammonia stored in the fluid cell. */
    private static final long AMMONIA = 60_000L;

    // The one action source passed to every cell injection, simulated extraction and crafting call
    // in this class.
    private static BaseActionSource SOURCE = new BaseActionSource();

    // @formatter:off
    /**
     * One order of ten reprecipitated palladium in a single job of the network's CPU.
     */
    @GameTest(template = "palladium", timeoutTicks = 8000)
    public static void palladiumCycleFillsAnOrder(GameTestHelper helper) {
        // Constructing the Line builds the whole setup and starts the trace, so it happens before
        // the sequence runs.
        var line = new Line(helper);
        // The link is set in one step and read in a later lambda, and captured locals must be
        // effectively final, so it is held in a reference.
        var link = new AtomicReference<ICraftingLink>();
        // Step order matters: the patterns go in only after the hatches are on the network, and
        // the seeds are pulled only once the cycle is offered.
        helper.startSequence()
                .thenWaitUntil("wait for the ME network and the CPU", 120, line::assertReady)
                .thenExecute("install the cycle: the reactor patterns on the hatch, the sifter pattern on a lane", line::installCycle)
                .thenWaitUntil("wait for the balancing to be offered", 600, () -> helper.assertTrue(
                        line.offered(line.raw), "The cycle should offer reprecipitated palladium" + line.why()))
                .thenExecute("pull the seeds", () -> {
                    // Per round the reactor takes 9000 L of enriched ammonia, six enrichment
                    // crafts of 1000 L supply 6000 L, so one cycle needs six circuit 1 and one
                    // circuit 9.
                    line.assertCircuitInputs();
                    // Storage holds no circuits, so any circuit the job uses has to come from the
                    // provider.
                    helper.assertEquals(0L, line.stored(Line.circuit(1).getItemStack()), "Circuits should not be pre-stocked");
                    helper.assertEquals(0L, line.stored(Line.circuit(9).getItemStack()), "Circuits should not be pre-stocked");
                    // Invoked directly so the seed state exists before the checks below in this
                    // same step.
                    line.syncSeeds();
                    // The later checks expect storage to keep only the spares, e.g. 92 powder
                    // stored minus 60 seeds leaves the 32 asserted at the end.
                    helper.assertEquals(POWDER_SEEDS, line.seed(line.powder, "stock"), "The powder seeds" + line.why());
                    helper.assertEquals(SALT_SEEDS, line.seed(line.salt, "stock"), "The salt seeds" + line.why());
                    helper.assertEquals(ENRICHED_SEEDS, line.seed(line.enriched(1), "stock"), "The enriched ammonia seeds" + line.why());
                })
                .thenExecute("order ten reprecipitated palladium", () -> link.set(line.submit(line.raw, 10)))
                .thenWaitUntil("wait for the job to finish", 7000, () -> {
                    // A cancelled link means the job stopped without finishing, which the CPU-busy
                    // check alone would not show.
                    helper.assertFalse(link.get().isCanceled(), "The crafting job should run" + line.why());
                    helper.assertFalse(line.cpuBusy(), "The crafting job should finish" + line.why());
                    // Each reactor round yields 2 raw palladium, so ten takes ROUNDS = 5 rounds.
                    helper.assertEquals(10L, line.stored(line.raw), "The order should be in storage" + line.why());
                    // Per round the reactor uses 9 powder and six enrichment crafts use 6, while
                    // the sifter returns 15 from the reactor's 16 salt, so the stored powder stays
                    // at its spare of 32.
                    helper.assertEquals(32L, line.stored(line.powder),
                            "Metallic powder should remain an internal intermediate" + line.why());
                    // 60000 L stored minus 5 rounds at 6000 L leaves 30000 L.
                    helper.assertEquals(30000L, line.storedFluid(line.ammonia(1)), "Every round should take 6000 L of ammonia" + line.why());
                    // 54000 L stored minus the 24000 L seed stock held by the hatch leaves 30000
                    // L, and 5 rounds at 3000 L drawn from storage leave 15000 L.
                    helper.assertEquals(15000L, line.storedFluid(line.enriched(1)),
                            "Every round should take 3000 L of upstream enriched ammonia" + line.why());
                    // The seed stocks must return to their starting values, showing each round
                    // gave back what it borrowed.
                    helper.assertEquals(POWDER_SEEDS, line.seed(line.powder, "stock"), "The powder seeds should be back" + line.why());
                    helper.assertEquals(SALT_SEEDS, line.seed(line.salt, "stock"), "The salt seeds should be back" + line.why());
                    helper.assertEquals(ENRICHED_SEEDS, line.seed(line.enriched(1), "stock"), "The enriched ammonia seeds should be back" + line.why());
                    // Summed because one non-zero owed count on any of the three seeds should fail
                    // the check.
                    helper.assertEquals(0L, line.seed(line.powder, "owed") + line.seed(line.salt, "owed")
                            + line.seed(line.enriched(1), "owed"), "No seed should be owed" + line.why());
                    // The provider supplies the programming circuits, and the job consumes every one.
                    helper.assertEquals(0L, line.stored(Line.circuit(1).getItemStack()), "Every supplied circuit 1 should be used");
                    // A leftover circuit in storage would mean the provider supplied more than the
                    // job consumed.
                    helper.assertEquals(0L, line.stored(Line.circuit(9).getItemStack()), "Every supplied circuit 9 should be used");
                    // The provider's slots keep their template circuits; supplying circuits must
                    // not empty them.
                    helper.assertTrue(ItemStack.func_77989_b(line.provider.func_70301_a(0), GTUtility.getIntegratedCircuit(1)),
                            "The provider's circuit 1 template should remain");
                    helper.assertTrue(ItemStack.func_77989_b(line.provider.func_70301_a(1), GTUtility.getIntegratedCircuit(9)),
                            "The provider's circuit 9 template should remain");
                    // Also checked here, since a finished CPU job could still leave a sifter
                    // buffer owing or the cyclic hatch mid-dose.
                    line.assertSettled();
                })
                .thenSucceed();
    }
    // @formatter:on

    /**
     * Builds a Large Chemical Reactor with the cyclic hatch {@code hatchId}, ME output hatches, a
     * debug energy hatch and creative maintenance, then links it to the network.
     */
    static void buildReactor(GameTestHelper helper, int hatchId) {
        // The controller faces north; construct builds the structure around it before the extra
        // spots are overwritten.
        var controller = ChancePatternTests.place(helper, REACTOR, ItemList.Machine_Multi_LargeChemicalReactor,
                ForgeDirection.NORTH);
        ((IConstructable) controller.getMetaTileEntity())
                .construct(ItemList.Machine_Multi_LargeChemicalReactor.get(1), false);

        // The coil spot under the centre is set to casing block 5, meta 0.
        setBlock(helper, COIL, GregTechAPI.sBlockCasings5, 0);
        for (var p : PLAIN_CASINGS) setBlock(helper, p, GregTechAPI.sBlockCasings8, 0);
        // The hatch at CYCLIC is built from the id the caller passes, so the same reactor can be
        // built around different hatch ids.
        ChancePatternTests.place(helper, CYCLIC, hatchId, ForgeDirection.WEST);
        ChancePatternTests.place(helper, REACTOR_OUTPUT, ItemList.Hatch_Output_Bus_ME, ForgeDirection.WEST);
        ChancePatternTests.place(helper, REACTOR_FLUID_OUTPUT, ItemList.Hatch_Output_ME, ForgeDirection.WEST);
        ChancePatternTests.place(helper, REACTOR_ENERGY, ItemList.DebugEnergyHatch, ForgeDirection.EAST);
        ChancePatternTests.place(helper, REACTOR_MAINTENANCE, CustomItemList.hatch_CreativeMaintenance,
                ForgeDirection.DOWN);
        // Tier 6 at 2 amps, and a stored EU of Long.MAX_VALUE so the reactor's energy cannot run
        // out during the test.
        var energy = (MTEHatchEnergyDebug) helper.gtnh().gtTile(REACTOR_ENERGY).getMetaTileEntity();
        energy.setVoltageTier(6);
        energy.setAmperage(2);
        energy.setEUVar(Long.MAX_VALUE);
        var reactor = helper.gtnh().multiblock(REACTOR);
        // forceStructureCheck reports whether the multiblock formed; a failed form stops the test
        // here rather than at a silent recipe stall.
        helper.assertTrue(reactor.forceStructureCheck(), "The Large Chemical Reactor should form");
        // The cable row is laid last, after every hatch it links exists.
        buildNetworkLink(helper);
    }

    /**
     * Lays a row of glass ME cable at x 0, y 1, z 4 to 9 to link the line to the network.
     */
    private static void buildNetworkLink(GameTestHelper helper) {
        // The cable bus block hosts the cable part placed on each of the six spots.
        var cableBus = AEApi.instance().definitions().blocks().multiPart().maybeBlock().get();
        var cable = AEApi.instance().definitions().parts().cableGlass().stack(AEColor.Transparent, 1);
        // z runs 4 to 9, six cable bus blocks in a row at x 0, y 1.
        for (var z = 4; z < 10; z++) {
            var pos = helper.absolute(TestPos.at(0, 1, z));
            // Flags 3 make the placement notify neighbours and reach clients.
            helper.getWorld().func_147465_d(pos.x(), pos.y(), pos.z(), cableBus, 0, 3);
            var host = helper.assertInstanceOf(IPartHost.class,
                    helper.getWorld().func_147438_o(pos.x(), pos.y(), pos.z()),
                    "The network link should host an ME cable");
            // addPart returns the side it used, so a centre cable comes back as UNKNOWN; each spot
            // gets its own copy of the cable stack.
            helper.assertEquals(ForgeDirection.UNKNOWN, host.addPart(cable.func_77946_l(), ForgeDirection.UNKNOWN, null),
                    "The Fluix ME glass cable should be placed");
        }
    }

    // Converts the relative position to world coordinates and sets the block with flags 3.
    private static void setBlock(GameTestHelper helper, TestPos pos, Block block, int meta) {
        var abs = helper.absolute(pos);
        helper.getWorld().func_147465_d(abs.x(), abs.y(), abs.z(), block, meta, 3);
    }

    /**
     * The palladium line under test: its items, hatches and provider, and reads of the network and
     * the cyclic hatch's state.
     */
    static final class Line {

        /**
         * The item stacks below are dust forms used both as pattern entries and as storage lookup
         * keys.
         */
        final GameTestHelper helper;
        final ItemStack powder;
        final ItemStack salt;
        final ItemStack raw;
        /**
         * The sifter's pattern hatch, the target of lane 1.
         */
        final PatternDualInputHatch laneHatch;
        final CyclicPatternDualInputHatch cyclic;
        /**
         * Null when the Line is built without a provider; assertReady skips it then.
         */
        final ProgrammingCircuitProvider provider;

        /**
         * Default form, with the circuit provider placed.
         */
        Line(GameTestHelper helper) {
            this(helper, true);
        }

        /**
         * The order is sifter, reactor, provider, drive cells, then the trace, whose reads need
         * the hatches and storage to exist.
         */
        Line(GameTestHelper helper, boolean withProvider) {
            this.helper = helper;
            this.powder = WerkstoffLoader.PDMetallicPowder.get(OrePrefixes.dust);
            this.salt = WerkstoffLoader.PDSalt.get(OrePrefixes.dust);
            this.raw = WerkstoffLoader.PDRawPowder.get(OrePrefixes.dust);
            // Placed first so laneHatch can be read from ChancePatternTests.HATCH just after.
            ChancePatternTests.buildSifter(helper, true, false);
            this.laneHatch = helper.assertInstanceOf(PatternDualInputHatch.class,
                    helper.gtnh().metaTileEntity(ChancePatternTests.HATCH), "The sifter's hatch should be placed");
            buildReactor();
            this.cyclic = helper.assertInstanceOf(CyclicPatternDualInputHatch.class,
                    helper.gtnh().metaTileEntity(CYCLIC), "The cyclic hatch should be placed");
            if (withProvider) {
                // The provider is placed facing down at CIRCUITS and must be a
                // ProgrammingCircuitProvider.
                this.provider = helper.assertInstanceOf(
                        ProgrammingCircuitProvider.class,
                        ChancePatternTests
                                .place(helper, CIRCUITS, Config.metaTileEntityOffset + 48, ForgeDirection.DOWN)
                                .getMetaTileEntity(),
                        "The circuit provider should be placed");
                // Slot 0 holds circuit 1 and slot 1 holds circuit 9, the two configurations the
                // patterns need.
                this.provider.func_70299_a(0, GTUtility.getIntegratedCircuit(1));
                this.provider.func_70299_a(1, GTUtility.getIntegratedCircuit(9));
            } else {
                this.provider = null;
            }
            // Drive slot 0: powder and salt; slot 1: ammonia; slot 2: enriched ammonia.
            helper.setSlot("drive", 0, itemCell());
            // 60000 L of ammonia, the AMMONIA amount.
            helper.setSlot("drive", 1, fluidCell(ammonia(60000)));
            // 54000 L of enriched ammonia, the 24000 L seed stock plus the 30000 L spare.
            helper.setSlot("drive", 2, fluidCell(enriched(54000)));
            // Started last so the first traced tick reads a complete line.
            startTrace();
        }

        /** Ammonia gas. */
        FluidStack ammonia(int mb) {
            // Callers pass 1 mb when they only need the fluid as a key; storedFluid resets the
            // amount, and seed lookups use the fluid's identity.
            return Materials.Ammonia.getGas(mb);
        }

        /** Palladium enriched ammonia. */
        FluidStack enriched(int mb) {
            return WerkstoffLoader.PDAmmonia.getFluidOrGas(mb);
        }

        /** Builds the line's Large Chemical Reactor around its cyclic hatch. */
        void buildReactor() {
            // The id passed is the cyclic hatch's meta tile entity id.
            PalladiumLineTests.buildReactor(helper, Config.metaTileEntityOffset + 182);
        }

        /** A 64k item cell holding the powder and the salt. */
        ItemStack itemCell() {
            // injectItems returns what did not fit, so a null result means the whole amount was
            // taken.
            var cell = AEApi.instance().definitions().items().cell64k().maybeStack(1).get();
            IMEInventoryHandler<IAEItemStack> inv = AEApi.instance().registries().cell().getHandler(cell)
                    .getCellInventory(cell, null, AEItemStackType.ITEM_STACK_TYPE);
            // 60 seeds plus 32 spare, 92 powder.
            helper.assertNull(inv.injectItems(ChancePatternTests.ae(powder,
                                    POWDER_SEEDS + POWDER_SPARE), Actionable.MODULATE, SOURCE),
                    "The cell should take the powder");
            // 64 seeds plus 128 spare, 192 salt.
            helper.assertNull(inv.injectItems(ChancePatternTests.ae(salt, SALT_SEEDS + SALT_SPARE), Actionable.MODULATE, SOURCE),
                    "The cell should take the salt");
            return cell;
        }

        /** A 64k fluid cell holding {@code content}. */
        ItemStack fluidCell(FluidStack content) {
            // The fluid cell works like the item cell: a null result from injectItems means all of
            // content fit.
            var cell = new ItemStack(ItemAndBlockHolder.CELL64K);
            IMEInventoryHandler<IAEFluidStack> inv = AEApi.instance().registries().cell().getHandler(cell)
                    .getCellInventory(cell, null, AEFluidStackType.FLUID_STACK_TYPE);
            helper.assertNull(inv.injectItems(AEFluidStack.create(content),
                    Actionable.MODULATE, SOURCE), "The fluid cell should take " + content.getLocalizedName());
            return cell;
        }

        /**
         * Sets the cyclic hatch's settings, puts the reactor, sifter and enrichment patterns in slots
         * 0, 4 and 8, and binds lane 1 to the sifter's hatch.
         */
        void installCycle() {
            // Salt keeps the default tolerance 5, with neither flag set.
            setting(ChancePatternTests.ae(salt, 1), false, false);
            // Enriched ammonia is the only entry with the input flag set.
            setting(AEFluidStack.create(enriched(1)), false, true);
            // Powder gets tolerance 0 instead of the default 5.
            setting(ChancePatternTests.ae(powder, 1), false, false, 0);

            // Enrichment: circuit 1, 1 powder and 1000 L ammonia give 1000 L enriched ammonia.
            var enrichment = pattern(new IAEStack[] { circuit(1), ChancePatternTests.ae(powder, 1),
                    AEFluidStack.create(ammonia(1_000)) },
                    new IAEStack[] { AEFluidStack.create(enriched(1_000)) }, false);
            // Reactor round: circuit 9, 9 powder and 9000 L enriched ammonia give 16 salt and 2
            // raw palladium.
            var reactor = pattern(
                    new IAEStack[] { circuit(9), ChancePatternTests.ae(powder, 9), AEFluidStack.create(enriched(9_000)) },
                    new IAEStack[] { ChancePatternTests.ae(salt, 16), ChancePatternTests.ae(raw, 2) }, false);
            // Sifter, marked as a chance pattern: 16 salt give 15 powder, exactly the 9 plus 6
            // powder a round uses.
            var sifter = pattern(new IAEStack[] { ChancePatternTests.ae(salt, 16) },
                    new IAEStack[] { ChancePatternTests.ae(powder, 15) }, true);

            // Slot 4 is the slot bound to lane 1 below, so the sifter pattern is the one served by
            // the sifter's hatch.
            cyclic.getPatterns().func_70299_a(0, reactor);
            cyclic.getPatterns().func_70299_a(4, sifter);
            cyclic.getPatterns().func_70299_a(8, enrichment);

            // Lane 1 points at the sifter's hatch, and slot 4 holds the pattern it serves.
            var lane = helper.absolute(ChancePatternTests.HATCH);
            // The offset is taken between absolute positions, so it is the vector from the cyclic
            // hatch to the sifter's hatch.
            var me = helper.absolute(CYCLIC);
            bindLane(1, 4, lane.x() - me.x(), lane.y() - me.y(), lane.z() - me.z());
        }

        /** One programming circuit of configuration {@code x}. */
        static IAEItemStack circuit(int x) {
            // The circuit is wrapped as a programming circuit item; amount 1.
            return ChancePatternTests.ae(ItemProgrammingCircuit.wrap(GTUtility.getIntegratedCircuit(x)), 1);
        }

        /** A fluid crafting pattern, non-substitutable, marked as a chance pattern if {@code chance}. */
        static ItemStack pattern(IAEStack<?>[] in, IAEStack<?>[] out, boolean chance) {
            // Builds the pattern's tag directly rather than through an encoding terminal.
            var pattern = new ItemStack(ItemAndBlockHolder.PATTERN);
            var tag = new NBTTagCompound();
            var ins = FluidPatternDetails.writeStackArray(in);
            var outs = FluidPatternDetails.writeStackArray(out);
            // Each array is stored under two keys, the second a copy, so the two tags do not share
            // one list.
            tag.func_74782_a("Inputs", ins);
            tag.func_74782_a("in", ins.func_74737_b());
            tag.func_74782_a("Outputs", outs);
            tag.func_74782_a("out", outs.func_74737_b());
            tag.func_74768_a("combine", 0);
            tag.func_74757_a("beSubstitute", false);
            // The chance key is written only when set, so ordinary patterns carry no chance marker
            // at all.
            if (chance) tag.func_74757_a("phChance", true);
            pattern.func_77982_d(tag);
            return pattern;
        }

        /**
         * One entry of the cyclic hatch's first settings map, with tolerance 5: its output and input
         * flags.
         */
        void setting(IAEStack<?> stack, boolean output, boolean input) {
            // Tolerance 5 is the default used for salt and enriched ammonia.
            setting(stack, output, input, 5);
        }

        /** Same, with an explicit tolerance {@code tol}. */
        void setting(IAEStack<?> stack, boolean output, boolean input, int tol) {
            // Reflection failures become AssertionErrors, so the test fails with a message instead
            // of an unchecked exception.
            try {
                var settings = CyclicPatternDualInputHatch.class.getDeclaredField("settings");
                settings.setAccessible(true);
                // Keys are built through SKey.of, the same factory the seed lookups use, so a
                // setting and a seed of one stack share a key.
                var key = Class.forName("reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch$SKey")
                        .getDeclaredMethod("of", IAEStack.class);
                key.setAccessible(true);
                var setting = Class.forName(
                        "reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch$CycSetting")
                        .getDeclaredConstructor();
                setting.setAccessible(true);
                // A fresh CycSetting each call, with its output, input and tol fields set by
                // reflection.
                var s = setting.newInstance();
                var out = s.getClass().getDeclaredField("output");
                out.setAccessible(true);
                out.setBoolean(s, output);
                var in = s.getClass().getDeclaredField("input");
                in.setAccessible(true);
                in.setBoolean(s, input);
                var t = s.getClass().getDeclaredField("tol");
                t.setAccessible(true);
                t.setInt(s, tol);
                ((Map) ((List) settings.get(cyclic)).get(0)).put(key.invoke(null, stack), s);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("The cyclic hatch's settings should be reachable", e);
            }
        }

        /** Points {@code lane} at the given offset and assigns pattern slot {@code slot} to it. */
        void bindLane(int lane, int slot, int dx, int dy, int dz) {
            try {
                // laneOffset is indexed by lane number, so lane 1 is the second entry.
                var offsets = CyclicPatternDualInputHatch.class.getDeclaredField("laneOffset");
                offsets.setAccessible(true);
                ((int[][]) offsets.get(cyclic))[lane] = new int[] { dx, dy, dz };
                var set = CyclicPatternDualInputHatch.class.getDeclaredMethod("setPatternLane", int.class,
                        int.class);
                set.setAccessible(true);
                // Arguments are slot then lane: pattern slot 4 goes to lane 1 in installCycle.
                set.invoke(cyclic, slot, lane);
                // mark the analysis for recomputation
                var dirty = CyclicPatternDualInputHatch.class.getDeclaredField("analysisDirty");
                dirty.setAccessible(true);
                dirty.setBoolean(cyclic, true);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("The cyclic hatch's lanes should be reachable", e);
            }
        }

        /** Runs the cyclic hatch's seed sync. */
        void syncSeeds() {
            // Runs the hatch's private seed sync on demand, so the seed state is ready within the
            // calling step.
            try {
                var m = CyclicPatternDualInputHatch.class.getDeclaredMethod("syncSeeds");
                m.setAccessible(true);
                m.invoke(cyclic);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("The cyclic hatch's seeds should be reachable", e);
            }
        }

        /** A field of the seed state of {@code item}, {@code -1} when it has none. */
        long seed(ItemStack item, String field) {
            // The key uses one item; only the stack's identity matters for the lookup.
            return seed(ChancePatternTests.ae(item, 1), field);
        }

        long seed(FluidStack fluid, String field) {
            return seed(AEFluidStack.create(fluid), field);
        }

        /**
         * Reads the named long field of the seed state, such as stock or owed, from the hatch's
         * seeds map.
         */
        long seed(IAEStack<?> stack, String field) {
            try {
                var seeds = CyclicPatternDualInputHatch.class.getDeclaredField("seeds");
                seeds.setAccessible(true);
                var key = Class.forName("reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch$SKey")
                        .getDeclaredMethod("of", IAEStack.class);
                key.setAccessible(true);
                var st = ((Map<?, ?>) seeds.get(cyclic)).get(key.invoke(null, stack));
                // -1 separates a stack with no seed entry from one whose field is zero; the trace
                // prints it as-is.
                if (st == null) return -1;
                var f = st.getClass().getDeclaredField(field);
                f.setAccessible(true);
                return f.getLong(st);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("The cyclic hatch's seeds should be reachable", e);
            }
        }

        /**
         * The chance controller at the template marker named chance_controller is the line's entry
         * to the network.
         */
        TileChanceController chanceController() {
            return helper.assertTileEntityPresent(
                    TileChanceController.class, "chance_controller");
        }

        /**
         * A GridAccessException, thrown when the controller has no grid, becomes an
         * AssertionError.
         */
        IStorageGrid storage() {
            try {
                return chanceController().getProxy().getStorage();
            } catch (GridAccessException e) {
                throw new AssertionError("The network storage should be reachable", e);
            }
        }

        ICraftingGrid crafting() {
            try {
                return chanceController().getProxy().getCrafting();
            } catch (GridAccessException e) {
                throw new AssertionError("The crafting grid should be reachable", e);
            }
        }

        /**
         * Takes the first pattern offered for raw palladium; next throws when none is offered, so
         * callers wait for offered(raw) first.
         */
        ICraftingPatternDetails publishedCycle() {
            return crafting().getCraftingFor(ChancePatternTests.ae(raw, 1), null, -1, helper.getWorld()).iterator().next();
        }

        /**
         * Sums the sizes of matching entries, expecting six circuit 1 and one circuit 9 per
         * published cycle.
         */
        void assertCircuitInputs() {
            long one = 0;
            long nine = 0;
            for (var input : publishedCycle().getCondensedAEInputs()) {
                if (input.equals(circuit(1))) one += input.getStackSize();
                if (input.equals(circuit(9))) nine += input.getStackSize();
            }
            helper.assertEquals(6L, one, "The published cycle should require six programming circuits 1");
            helper.assertEquals(1L, nine, "The published cycle should require one programming circuit 9");
        }

        /**
         * Asserts that the provider, the ME controller, the chance controller, both hatches and the
         * crafting CPU are up.
         */
        void assertReady() {
            // A Line built without a provider skips its network check.
            if (provider != null) {
                helper.assertTrue(provider.getProxy().isActive(), "The circuit provider should be on the network");
            }
            // The node is read from the template's controller tile on the unknown side; a null
            // node fails the check.
            var node = helper.assertInstanceOf(IGridHost.class,
                    helper.assertTileEntityPresent("controller")).getGridNode(ForgeDirection.UNKNOWN);
            helper.assertTrue(node != null && node.isActive(), "The ME controller should be active");
            helper.assertTrue(chanceController().getProxy().isActive(),
                    "The chance controller should be on the network");
            helper.assertTrue(laneHatch.getProxy().isActive(), "The sifter's hatch should be on the network");
            helper.assertTrue(cyclic.getProxy().isActive(), "The cyclic hatch should be on the network");
            // The tile at the cpu_storage marker must report a formed crafting CPU.
            helper.assertTrue(helper.assertTileEntityPresent(
                    TileCraftingTile.class, "cpu_storage").isFormed(), "The crafting CPU should form");
        }

        /**
         * Asks for Long.MAX_VALUE in simulate mode, so the result is the whole stored amount and
         * nothing is removed; null means none.
         */
        long stored(ItemStack stack) {
            var s = storage().getItemInventory().extractItems(ChancePatternTests.ae(stack, Long.MAX_VALUE),
                    Actionable.SIMULATE, SOURCE);
            return s == null ? 0 : s.getStackSize();
        }

        /**
         * The amount of the fluid passed in is ignored, since the request is reset to
         * Long.MAX_VALUE.
         */
        long storedFluid(FluidStack fluid) {
            var req = AEFluidStack.create(fluid);
            req.setStackSize(Long.MAX_VALUE);
            var s = storage().getFluidInventory().extractItems(req, Actionable.SIMULATE, SOURCE);
            return s == null ? 0 : s.getStackSize();
        }

        /**
         * True once any pattern for the stack is offered, e.g. after the cyclic hatch publishes
         * its cycle.
         */
        boolean offered(ItemStack stack) {
            return !crafting().getCraftingFor(ChancePatternTests.ae(stack, 1), null, -1, helper.getWorld()).isEmpty();
        }

        /**
         * True while any CPU on the grid is busy, so the wait treats the job as running.
         */
        boolean cpuBusy() {
            for (ICraftingCPU cpu : crafting().getCpus()) if (cpu.isBusy()) return true;
            return false;
        }

        /** Orders {@code amount} of {@code stack} through the network's CPU; returns the job's link. */
        ICraftingLink submit(ItemStack stack, long amount) {
            // The job is calculated on a future; the wait is capped at 5 seconds.
            var c = chanceController();
            Future<ICraftingJob> future = null;
            try {
                future = crafting().beginCraftingJob(c.func_145831_w(), c.getProxy().getGrid(),
                        SOURCE, ChancePatternTests.ae(stack, amount), null);
                var job = future.get(5000, TimeUnit.MILLISECONDS);
                // A simulation job is one the network cannot fully supply, so submitting it would
                // not craft the order.
                helper.assertFalse(job.isSimulation(), "The crafting job should be executable" + why());
                // Submitted with no chosen CPU and no requester.
                var link = crafting().submitJob(job, null, null, false, SOURCE);
                helper.assertNotNull(link, "The crafting job should start on the CPU" + why());
                return link;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing the test.
                Thread.currentThread().interrupt();
                throw new AssertionError("The crafting calculation was interrupted", e);
            } catch (Exception e) {
                // Any other failure, including the 5 second timeout, cancels the calculation
                // before the test fails.
                if (future != null) future.cancel(true);
                throw new AssertionError("The crafting job should calculate and start" + why(), e);
            }
        }

        /** No sifter buffer owes outputs or waits for a refill, and the cyclic hatch is idle. */
        void assertSettled() {
            // A buffer with no chance state passes; one with it must neither owe outputs nor be
            // pending.
            for (var b : laneHatch.buffers) {
                var c = b.chance;
                helper.assertFalse(c != null && (c.owed() || c.pending),
                        "A sifter buffer still owes outputs or waits for a refill" + why());
            }
            // A busy cyclic hatch would still be dosing a round after the CPU job ended.
            helper.assertFalse(cyclic.isBusy(), "The cyclic hatch should have handed out every dose" + why());
        }

        /** Every distinct state line of the run, prefixed with its tick. */
        private final List<String> trace = new ArrayList<>();

        /**
         * Single-element arrays let the tick lambda update the last line and tick count it
         * captures.
         */
        private void startTrace() {
            var last = new String[] { "" };
            var tick = new int[] { 0 };
            helper.onEachTick("trace the palladium line", () -> {
                // Counts ticks from the start of the trace, not world time.
                tick[0]++;
                var sb = new StringBuilder();
                // Seeds are shown as stock/owed for powder, salt and enriched ammonia; -1 means no
                // entry yet.
                sb.append(" powder=").append(stored(powder)).append(" salt=").append(stored(salt))
                        .append(" raw=").append(stored(raw)).append(" ammonia=")
                        .append(storedFluid(ammonia(1))).append(" enriched=").append(storedFluid(enriched(1)))
                        .append(" seeds=").append(seed(powder, "stock")).append('/').append(seed(powder, "owed"))
                        .append(',').append(seed(salt, "stock")).append('/').append(seed(salt, "owed"))
                        .append(',').append(seed(enriched(1), "stock")).append('/').append(seed(enriched(1), "owed"))
                        .append(cyclic.isBusy() ? " dosing" : "").append(cpuBusy() ? " cpu-busy" : "");
                for (int i = 0; i < laneHatch.buffers.size(); i++) {
                    var b = laneHatch.buffers.get(i);
                    var contents = b.chanceContents();
                    // Buffers with no contents and no chance state are left out to keep each line
                    // short.
                    if (!contents.isEmpty() || b.chance != null) {
                        sb.append(" b").append(i).append(contents);
                        if (b.chance != null) {
                            sb.append(" owe=").append(Arrays.toString(b.chance.debt))
                                    .append(b.chance.pending ? " pending" : "");
                        }
                    }
                }
                var now = sb.toString();
                // Only lines that differ from the previous one are kept, so the trace records
                // changes with their tick.
                if (!now.equals(last[0])) {
                    trace.add("t" + tick[0] + now);
                    last[0] = now;
                }
            });
        }

        /** The cyclic hatch's analysis of its first lane, read by reflection. */
        String analysisState() {
            // Each reflected field and method must exist, or the AssertionError below is thrown.
            try {
                var analysis = CyclicPatternDualInputHatch.class.getDeclaredField("analysis");
                analysis.setAccessible(true);
                var hatchWarnings = CyclicPatternDualInputHatch.class.getDeclaredField("hatchWarnings");
                hatchWarnings.setAccessible(true);
                var published = CyclicPatternDualInputHatch.class.getDeclaredField("published");
                published.setAccessible(true);
                var analysing = CyclicPatternDualInputHatch.class.getDeclaredMethod("analysing");
                analysing.setAccessible(true);
                // Element 0 is the first lane's analysis; it may be null, and the details below
                // are then skipped.
                var a = (CycleAnalysis) ((Object[]) analysis.get(cyclic))[0];
                // published is reported by its length and hatchWarnings by its first entry.
                var sb = new StringBuilder("analysing=").append(analysing.invoke(cyclic))
                        .append(" published=").append(((Object[]) published.get(cyclic)).length)
                        .append(" hatchWarnings=").append(((List) hatchWarnings.get(cyclic)).get(0));
                if (a != null) {
                    sb.append(" cyclic=").append(a.getCyclic()).append(" products=")
                            .append(a.getProducts()).append(" balancings=").append(a.getBalancings())
                            .append(" warnings=").append(a.getWarnings())
                            .append(" unsolved=").append(a.getUnsolved());
                }
                var s = sb.toString();
                // Each key's toString is replaced by its name so the message shows readable item
                // names.
                if (a != null) {
                    // Print the keys by their names.
                    var name = Class.forName(
                            "reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch$SKey")
                            .getDeclaredMethod("name");
                    name.setAccessible(true);
                    for (var k : a.getItems()) s = s.replace(k.toString(), String.valueOf(name.invoke(k)));
                }
                return s;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("The cyclic hatch's analysis should be reachable", e);
            }
        }

        /** The analysis state plus the last 80 trace lines, appended to failure messages. */
        String why() {
            // Keeps the last 80 trace lines and notes how many earlier ones were dropped.
            var from = Math.max(0, trace.size() - 80);
            return "\n" + analysisState()
                    + (from > 0 ? "\n(" + from + " earlier lines)" : "")
                    + "\n" + String.join("\n", trace.subList(from, trace.size()));
        }
    }
}
