/*
 * Runs an in-game test in which a real electric blast furnace, fed by a pattern dual input hatch,
 * crafts one silicon output for an AE crafting CPU. The pattern lists only solids, so the gas
 * comes from ME stock chosen by a marked fluid slot. The constructor of Run builds the multiblock,
 * the network and the stock cells. The sequence then waits for the network, installs the fluid
 * upgrade, orders the pattern, marks nitrogen and checks the result and stocks, then switches the
 * mark to argon and orders again. Run holds the state the steps share. Scene collects keyframes
 * with hatch NBT snapshots and can export a structure, a ponder script and an item list.
 */
package reobf.proghatches.gametests;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.parts.IPartHost;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.util.AEColor;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStackType;

import com.glodblock.github.loader.ItemAndBlockHolder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.gtnewhorizon.structurelib.alignment.constructable.IConstructable;
import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;
import com.gtnewhorizons.modularui.common.fluid.FluidStackTank;
import com.hfstudio.guidenh.guide.internal.item.RegionWandExporter;
import com.hfstudio.guidenh.guide.internal.structure.GuideTextNbtCodec;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchEnergyDebug;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Future;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

import reobf.proghatches.gt.metatileentity.PatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.ProgrammingCircuitProvider;
import reobf.proghatches.gt.metatileentity.util.ListeningFluidTank;
import reobf.proghatches.main.Config;
import reobf.proghatches.main.MyMod;

import tectech.thing.CustomItemList;

@GameTestHolder(value = "programmablehatches", templatePrefix = "chance", requiredMods = "guidenh")
public class FluidStockingGuideTests {

    /**
     * Positions relative to the template origin: the furnace controller and the hatch under test.
     * HATCH is also the location written into every snapshot and keyframe.
     */
    private static TestPos EBF = TestPos.at(3, 0, 0);
    private static TestPos HATCH = TestPos.at(2, 0, 2);
    /**
     * Amount of each gas placed in its fluid cell, so it is also the expected stock of a gas the
     * furnace has not used.
     */
    private static final long STOCK = 100_000L;
    /**
     * One action source shared by every inject, extract and crafting call in the test.
     */
    private static BaseActionSource SOURCE = new BaseActionSource();

    @GameTest(template = "fluid_stocking", timeoutTicks = 2400)
    public static void furnaceChangesGasWithoutChangingThePattern(GameTestHelper helper) {
        Run r = new Run(helper);
        // Each thenWaitUntil step repeats its check until it stops throwing or its tick limit runs
        // out, which is why the checks below are assertions.
        helper.startSequence()
            .thenWaitUntil("wait for the ME network and pattern", 200, r::ready)
            .thenExecute("install the upgrade and order the gas-free pattern", r::begin)
            .thenWaitUntil("calculate the nitrogen order", 200, r::trySubmit)
            .thenWaitUntil(
                "wait for the solid inputs",
                200,
                () -> helper.assertTrue(
                    r.hatch.buffers.stream()
                        .anyMatch(b -> !b.chanceContents()
                            .isEmpty()),
                    "The CPU should deliver the solids without requesting gas"))
            .thenExecuteFor(40, () -> {
                // No gas is marked yet, so the solids alone must not start the furnace, and both
                // gases stay at their full stock for the whole 40-tick window.
                helper.assertEquals(0, r.machine.mMaxProgresstime, "The furnace should wait for a marked gas");
                r.gases(STOCK, STOCK);
            })
            .thenExecute("mark nitrogen", () -> r.mark(Materials.Nitrogen.getGas(1), 280, "nitrogen"))
            .thenWaitUntil("finish the nitrogen recipe", 850, () -> r.finished(1, 92_000L, STOCK))
            .thenExecute("record nitrogen and switch only the mark", () -> {
                // After one nitrogen run the stock is 100000 - 8000 = 92000, while argon is
                // untouched at 100000.
                r.scene.frame(440, "nitrogenDone", r.snapshot(), true);
                // Only the marked gas changes; the same pattern stays in slot 0 for the second
                // order.
                r.mark(Materials.Argon.getGas(1), 560, "argon");
                // Starts a new calculation, so the next step polls trySubmit again. The argon
                // check then expects 100000 - 6800 = 93200 argon, with nitrogen still at 92000.
                r.submit();
            })
            .thenWaitUntil("calculate the argon order", 200, r::trySubmit)
            .thenWaitUntil("finish the argon recipe", 850, () -> r.finished(2, 92_000L, 93_200L))
            .thenExecute("export the gas switching tutorial", () -> {
                r.scene.frame(720, "argonDone", r.snapshot(), true);
                r.scene.frame(820, "samePattern", r.snapshot(), true);
                // A null tag makes a frame with no tile NBT changes.
                r.scene.frame(940, "done", null, true);
                // Writes files only when the export system property is set.
                r.scene.finish(r);
            })
            .thenSucceed();
    }

    /**
     * Holds the world objects and the crafting job that the sequence steps share. The constructor
     * must finish building before ready can succeed.
     */
    private static final class Run {

        private final GameTestHelper h;
        private final PatternDualInputHatch hatch;
        private final MTEMultiBlockBase machine;
        private final ProgrammingCircuitProvider provider;
        /**
         * The single output used to find both recipes, to order the craft and to count finished
         * results in ME.
         */
        private final ItemStack output = ItemList.Circuit_Silicon_Ingot2.get(1L);
        /**
         * Blast furnace recipes for the same output that differ in their gas. The nitrogen
         * recipe's solid inputs also define the pattern and the stocked items.
         */
        private final GTRecipe nitrogen, argon;
        /**
         * The pattern as built; only a copy goes into the hatch, so this one serves as the
         * reference for the unchanged-pattern check.
         */
        private final ItemStack pattern;
        private final Scene scene;
        /**
         * Set by submit and consumed by trySubmit; it holds the asynchronous AE crafting
         * calculation.
         */
        private Future<ICraftingJob> pendingJob;

        Run(GameTestHelper h) {
            this.h = h;
            // The output field initializer has already run before the constructor body, so recipe
            // can filter on it here.
            nitrogen = recipe(Materials.Nitrogen.getGas(1));
            argon = recipe(Materials.Argon.getGas(1));
            // These figures pin the amounts and durations that the later stock expectations (92000
            // and 93200) are derived from.
            h.assertEquals(8000L, nitrogen.mFluidInputs[0].amount, "Nitrogen use");
            h.assertEquals(6800L, argon.mFluidInputs[0].amount, "Argon use");
            h.assertEquals(12_000, nitrogen.mDuration, "Nitrogen base duration");
            h.assertEquals(9_600, argon.mDuration, "Argon base duration");
            // Falls back to a position-by-position comparison, so the two recipes must list the
            // same solids in the same order.
            h.assertTrue(
                Arrays.equals(nitrogen.mInputs, argon.mInputs) || sameInputs(nitrogen.mInputs, argon.mInputs),
                "Both gas recipes should have identical solid inputs");

            // The controller is placed first and then asked to build its own structure around
            // itself.
            IGregTechTileEntity controller = ChancePatternTests.place(
                h,
                EBF,
                ItemList.Machine_Multi_BlastFurnace,
                ForgeDirection.NORTH);
            ((IConstructable) controller.getMetaTileEntity())
                .construct(ItemList.Machine_Multi_BlastFurnace.get(1L), false);
            // Overwrites the two upper layers (y 1 to 2, x 2 to 4, z 0 to 2) with casing meta 1,
            // leaving only the centre column at x 3, z 1 open.
            for (int y = 1; y <= 2; y++) for (int x = 2; x <= 4; x++) for (int z = 0; z <= 2; z++)
                if (x != 3 || z != 1) h.setBlock(x, y, z, GregTechAPI.sBlockCasings5, 1);

            // The hatch under test, facing west toward the cable at (1,0,2).
            hatch = (PatternDualInputHatch) ChancePatternTests.place(
                h,
                HATCH,
                Config.metaTileEntityOffset + 69,
                ForgeDirection.WEST).getMetaTileEntity();
            // ME output bus beside the hatch; the finished check reads the output back from ME
            // storage.
            ChancePatternTests.place(h, TestPos.at(2, 0, 1), ItemList.Hatch_Output_Bus_ME, ForgeDirection.WEST);
            // The debug hatch is set to tier 8, 2 amps and the largest EU store, so power never
            // limits the recipe.
            MTEHatchEnergyDebug energy = (MTEHatchEnergyDebug) ChancePatternTests.place(
                h,
                TestPos.at(4, 0, 0),
                ItemList.DebugEnergyHatch,
                ForgeDirection.NORTH).getMetaTileEntity();
            energy.setVoltageTier(8);
            energy.setAmperage(2);
            energy.setEUVar(Long.MAX_VALUE);
            // Creative maintenance and a muffler on top complete the hatches the structure check
            // needs.
            ChancePatternTests.place(
                h,
                TestPos.at(4, 0, 2),
                CustomItemList.hatch_CreativeMaintenance,
                ForgeDirection.EAST);
            ChancePatternTests.place(
                h,
                TestPos.at(3, 3, 1),
                ItemList.Hatch_Muffler_LV,
                ForgeDirection.UP);

            // Lays two glass cables next to the output bus and the hatch. The multipart block must
            // exist before a part can be added to its host.
            for (TestPos p : new TestPos[] { TestPos.at(1, 0, 1), TestPos.at(1, 0, 2) }) {
                TestPos a = h.absolute(p);
                h.getWorld()
                    .func_147465_d(
                        a.x(),
                        a.y(),
                        a.z(),
                        AEApi.instance()
                            .definitions()
                            .blocks()
                            .multiPart()
                            .maybeBlock()
                            .get(),
                        0,
                        3);
                ((IPartHost) h.getWorld()
                    .func_147438_o(a.x(), a.y(), a.z())).addPart(
                        AEApi.instance()
                            .definitions()
                            .parts()
                            .cableGlass()
                            .stack(AEColor.Transparent, 1),
                        ForgeDirection.UNKNOWN,
                        null);
            }
            // Provider at (0,0,3) with integrated circuit 3 in slot 0.
            provider = (ProgrammingCircuitProvider) ChancePatternTests.place(
                h,
                TestPos.at(0, 0, 3),
                Config.metaTileEntityOffset + 48,
                ForgeDirection.NORTH).getMetaTileEntity();
            provider.func_70299_a(0, GTUtility.getIntegratedCircuit(3));

            // The structure check must pass before the controller is read, because the recipe
            // needs a formed machine.
            h.assertTrue(
                h.gtnh()
                    .multiblock(EBF)
                    .forceStructureCheck(),
                "The real EBF should form");
            machine = h.gtnh()
                .multiBlockController(EBF);

            // A 64k item cell that receives the solid stock before it is placed in the drive.
            ItemStack cell = AEApi.instance()
                .definitions()
                .items()
                .cell64k()
                .maybeStack(1)
                .get();
            IMEInventoryHandler<IAEItemStack> items = AEApi.instance()
                .registries()
                .cell()
                .getHandler(cell)
                .getCellInventory(cell, null, AEItemStackType.ITEM_STACK_TYPE);
            ArrayList<IAEStack<?>> inputs = new ArrayList<>();
            // Integrated circuits enter the pattern as circuit entries keyed by their damage value
            // and are not stocked. Every other input goes into the pattern at its recipe size and
            // into the cell at four times that size, so an input of 2 stocks 8. A null remainder
            // means the whole stack fit.
            for (ItemStack s : nitrogen.mInputs) if (GTUtility.isAnyIntegratedCircuit(s)) inputs
                .add(PalladiumLineTests.Line.circuit(s.func_77960_j()));
            else {
                inputs.add(ChancePatternTests.ae(s, s.field_77994_a));
                h.assertNull(
                    items.injectItems(ChancePatternTests.ae(s, s.field_77994_a * 4L), Actionable.MODULATE, SOURCE),
                    "Stock should fit");
            }
            // The pattern has no fluid input and one output, so the hatch has to draw the gas from
            // the marked slot.
            pattern = PalladiumLineTests.Line
                .pattern(inputs.toArray(new IAEStack[0]), new IAEStack[] { ChancePatternTests.ae(output, 1) }, false);
            // A copy goes into slot 0, so the field keeps the original for later comparison.
            hatch.getPatterns()
                .func_70299_a(0, pattern.func_77946_l());
            // Drive slots 0 to 2 hold the item cell and one full fluid cell per gas.
            h.setSlot("drive", 0, cell);
            h.setSlot("drive", 1, fluidCell(Materials.Nitrogen.getGas(STOCK)));
            h.setSlot("drive", 2, fluidCell(Materials.Argon.getGas(STOCK)));
            // Scene is created last; its begin captures the region only after everything above is
            // placed.
            scene = new Scene(h);
        }

        /**
         * Returns the first blast furnace recipe with exactly one output equal to output and
         * exactly one fluid input of the given gas. isFluidEqual ignores amounts, so a 1 mB query
         * is enough. It throws an AssertionError when no such recipe exists.
         */
        private GTRecipe recipe(FluidStack gas) {
            return RecipeMaps.blastFurnaceRecipes.getAllRecipes()
                .stream()
                .filter(
                    r -> r.mOutputs.length == 1 && GTUtility.areStacksEqual(r.mOutputs[0], output)
                        && r.mFluidInputs.length == 1
                        && r.mFluidInputs[0].isFluidEqual(gas))
                .findFirst()
                .orElseThrow(() -> new AssertionError("The silicon recipe with " + gas.getLocalizedName() + " should exist"));
        }

        /**
         * Arrays of different length differ at once; otherwise every pair at the same index must
         * match.
         */
        private boolean sameInputs(ItemStack[] a, ItemStack[] b) {
            if (a.length != b.length) return false;
            for (int i = 0; i < a.length; i++) if (!ItemStack.func_77989_b(a[i], b[i])) return false;
            return true;
        }

        /**
         * Builds a fluid storage cell holding the whole given stack and asserts that no remainder
         * was returned.
         */
        private ItemStack fluidCell(FluidStack fluid) {
            ItemStack cell = new ItemStack(ItemAndBlockHolder.CELL64K);
            IMEInventoryHandler<IAEFluidStack> inv = AEApi.instance()
                .registries()
                .cell()
                .getHandler(cell)
                .getCellInventory(cell, null, AEFluidStackType.FLUID_STACK_TYPE);
            h.assertNull(inv.injectItems(AEFluidStack.create(fluid), Actionable.MODULATE, SOURCE), "Gas should fit");
            return cell;
        }

        /**
         * Polled by the first wait step. Checked exceptions from grid access are wrapped as
         * AssertionError so the step keeps waiting instead of failing another way.
         */
        void ready() {
            try {
                h.assertTrue(hatch.getProxy().isActive() && provider.getProxy().isActive(), "The input hatch and provider need channels");
                h.assertFalse(hatch.getProxy().getCrafting().getCpus()
                    .isEmpty(), "The CPU should form");
                h.assertFalse(
                    hatch.getProxy()
                        .getCrafting()
                        .getCraftingFor(ChancePatternTests.ae(output, 1), null, -1, h.getWorld())
                        .isEmpty(),
                    "The pattern should be offered");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Records the opening frames, installs the fluid upgrade and starts the first crafting
         * calculation.
         */
        void begin() {
            scene.begin();
            scene.frame(0, "overview", null, true);
            ItemStack upgrade = new ItemStack(MyMod.upgrades, 1, 2);
            hatch.shared.install(upgrade);
            // Install must use up the single upgrade item and open exactly one fluid marking slot.
            h.assertEquals(0, upgrade.field_77994_a, "Installing the fluid upgrade should consume it");
            h.assertEquals(1, hatch.shared.fluidMEUpgrades, "One fluid marking slot should be available");
            scene.frame(100, "install", snapshot(), true);
            scene.frame(180, "pattern", snapshot(), true);
            submit();
        }

        /**
         * Starts an asynchronous calculation for one output and stores the future. Nothing is
         * ordered until trySubmit succeeds.
         */
        void submit() {
            try {
                ICraftingGrid craft = hatch.getProxy()
                    .getCrafting();
                pendingJob = craft.beginCraftingJob(
                    h.getWorld(),
                    hatch.getProxy().getGrid(),
                    SOURCE,
                    ChancePatternTests.ae(output, 1),
                    null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Fails while the calculation is still running, so the wait step retries. A simulation job
         * would mean the network cannot supply every input. A non-null result from submitJob means
         * a CPU took the order.
         */
        void trySubmit() {
            h.assertTrue(pendingJob.isDone(), "Waiting for AE crafting calculation");
            try {
                ICraftingGrid craft = hatch.getProxy()
                    .getCrafting();
                ICraftingJob job = pendingJob.get();
                h.assertFalse(job.isSimulation(), "Gas-free solid pattern should be executable");
                h.assertNotNull(craft.submitJob(job, null, null, false, SOURCE), "The CPU should accept the order");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Views marking slot 0 as a one-unit tank and empties it first, so the new gas replaces
         * the old one. Only the argon call (time 560) records an extra empty-slot frame at 500.
         * Fill must accept exactly 1 unit. The frame is recorded after the hatch call so the
         * snapshot includes the new mark.
         */
        void mark(FluidStack gas, int time, String label) {
            FluidStackTank tank = hatch.shared.createTankForFluidStack(0, 1);
            tank.drain(Integer.MAX_VALUE, true);
            if (time == 560) scene.frame(500, "clear", snapshot(), true);
            h.assertEquals(1, tank.fill(gas.copy(), true), "The phantom slot should record the gas");
            hatch.func_70296_d();
            scene.frame(time, label, snapshot(), true);
        }

        /**
         * A simulated extract of Long.MAX_VALUE reports the whole stored amount without removing
         * any; a null result counts as 0.
         */
        long gas(FluidStack type) {
            try {
                AEFluidStack query = AEFluidStack.create(type);
                query.setStackSize(Long.MAX_VALUE);
                IAEFluidStack found = hatch.getProxy()
                    .getStorage()
                    .getFluidInventory()
                    .extractItems(query, Actionable.SIMULATE, SOURCE);
                return found == null ? 0 : found.getStackSize();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        void gases(long n, long a) {
            h.assertEquals(n, gas(Materials.Nitrogen.getGas(1)), "Nitrogen stock should match actual consumption");
            h.assertEquals(a, gas(Materials.Argon.getGas(1)), "Argon stock should match actual consumption");
        }

        /**
         * Polled until the run is over. It checks the output count in ME, that every CPU is idle,
         * that the furnace has stopped, the expected gas stocks, that the pattern in slot 0 still
         * equals the reference, and that the hatch's own fluid tanks stayed empty.
         */
        void finished(int count, long n, long a) {
            try {
                IAEItemStack found = hatch.getProxy()
                    .getStorage()
                    .getItemInventory()
                    .extractItems(ChancePatternTests.ae(output, Long.MAX_VALUE), Actionable.SIMULATE, SOURCE);
                h.assertEquals(count, found == null ? 0 : found.getStackSize(), "The finished silicon crystal should return to ME");
                for (ICraftingCPU cpu : hatch.getProxy()
                    .getCrafting()
                    .getCpus()) h.assertFalse(cpu.isBusy(), "The CPU should finish");
                h.assertEquals(0, machine.mMaxProgresstime, "The furnace should finish");
                gases(n, a);
                h.assertTrue(
                    ItemStack.func_77989_b(
                        pattern,
                        hatch.getPatterns()
                            .func_70301_a(0)),
                    "The pattern NBT should remain unchanged");
                for (ListeningFluidTank tank : hatch.mStoredFluid) h.assertTrue(
                    tank.getFluidAmount() == 0,
                    "Gas should come from ME, not the input tanks");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Writes the hatch tile NBT, moves its coordinates to the relative HATCH position, and
         * adds a phGuideFluidStock compound. When a gas is marked, that compound holds an entry i0
         * with the gas and its current ME amount; otherwise it stays empty.
         */
        NBTTagCompound snapshot() {
            NBTTagCompound tag = new NBTTagCompound();
            hatch.getBaseMetaTileEntity()
                .writeToNBT(tag);
            coordinates(tag, HATCH);
            NBTTagCompound stocks = new NBTTagCompound();
            FluidStack marked = hatch.shared.createTankForFluidStack(0, 1)
                .getFluid();
            if (marked != null) {
                AEFluidStack stock = AEFluidStack.create(marked);
                stock.setStackSize(gas(marked));
                NBTTagCompound value = new NBTTagCompound();
                stock.writeToNBT(value);
                stocks.func_74782_a("i0", value);
            }
            tag.func_74782_a("phGuideFluidStock", stocks);
            return tag;
        }
    }

    /**
     * Builds the guide export: begin captures the structure, frame appends keyframes, and finish
     * writes them out.
     */
    private static final class Scene {

        private final GameTestHelper h;
        private final JsonArray frames = new JsonArray();
        /**
         * Set by begin and written by finish, so begin must run first.
         */
        private NBTTagCompound structure;

        Scene(GameTestHelper h) {
            this.h = h;
        }

        /**
         * Exports the 5x4x4 region from the template origin, parses it back, and rewrites the
         * coordinates inside each tile NBT to the block's position within the region.
         */
        void begin() {
            try {
                TestPos o = h.absolute(TestPos.at(0, 0, 0));
                String snbt = RegionWandExporter.exportRegionAsStructureSnbt(
                    h.getWorld(),
                        o.x(),
                        o.y(),
                        o.z(),
                        5,
                        4,
                        4);
                structure = GuideTextNbtCodec.readStructureNbt(snbt.getBytes(StandardCharsets.UTF_8));
                NBTTagList blocks = structure.func_150295_c("blocks", 10);
                for (int i = 0; i < blocks.func_74745_c(); i++) {
                    NBTTagCompound b = blocks.func_150305_b(i);
                    // Blocks without tile NBT need no coordinate change.
                    if (!b.func_74764_b("nbt")) continue;
                    NBTBase raw = b.func_74781_a("pos");
                    int[] p;
                    // The position can be stored as an int array or as a list of numbers. The list
                    // is copied before it is read so the structure keeps its own entries.
                    if (raw instanceof NBTTagIntArray a) p = a.func_150302_c();
                    else {
                        NBTTagList list = (NBTTagList) raw.func_74737_b();
                        p = new int[list.func_74745_c()];
                        // func_74744_a removes and returns the head of the copied list
                        for (int j = 0; j < p.length; j++) p[j] = ((NBTBase.NBTPrimitive) list.func_74744_a(0)).func_150287_d();
                    }
                    coordinates(b.func_74775_l("nbt"), TestPos.at(p[0], p[1], p[2]));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /**
         * The label forms both the frame label key and the caption text key. When a tag is given,
         * the whole tag is merged at HATCH, and each child compound, such as phGuideFluidStock, is
         * also sent as a whole-value replacement at its own key path.
         */
        void frame(int tick, String label, NBTTagCompound tag, boolean caption) {
            JsonObject f = new JsonObject();
            f.addProperty("time", tick);
            f.addProperty("labelKey", "proghatches.guide.fluid.label." + label);
            JsonArray notes = new JsonArray();
            if (caption) {
                JsonObject note = new JsonObject();
                note.addProperty("type", "text");
                note.addProperty("textKey", "proghatches.guide.fluid." + label);
                note.addProperty("independent", true);
                note.addProperty("yOffset", 1000);
                note.addProperty("maxWidth", 250);
                note.addProperty("color", "0xFF7FC47F");
                notes.add(note);
            }
            if (label.equals("install")) {
                JsonObject click = new JsonObject();
                click.addProperty("type", "input");
                // With the hatch at (2,0,2), x 2.0 is its west face and y 0.5 and z 2.5 are that
                // face's centre.
                click.addProperty("x", 2.0);
                click.addProperty("y", 0.5);
                click.addProperty("z", 2.5);
                click.addProperty("inputType", "rmb");
                click.addProperty("item", "programmablehatches:prog_upgrades:2");
                notes.add(click);
            }
            f.add("annotations", notes);
            if (tag != null) {
                JsonArray merge = new JsonArray();
                JsonArray replace = new JsonArray();
                JsonObject op = location();
                op.addProperty("nbt", GuideTextNbtCodec.writeTextSafeCompound(tag));
                merge.add(op);
                for (String key : tag.func_150296_c()) {
                    NBTBase base = tag.func_74781_a(key);
                    if (!(base instanceof NBTTagCompound child)) continue;
                    op = location();
                    op.addProperty("path", key);
                    op.addProperty("value", GuideTextNbtCodec.writeTextSafeCompound(child));
                    replace.add(op);
                }
                f.add("mergeTileNBT", merge);
                f.add("modifyTileNBT", replace);
            }
            frames.add(f);
        }

        /**
         * Builds a new object each time, because each operation gets its own location fields.
         */
        private JsonObject location() {
            JsonObject o = new JsonObject();
            o.addProperty("x", HATCH.x());
            o.addProperty("y", HATCH.y());
            o.addProperty("z", HATCH.z());
            return o;
        }

        /**
         * Returns without writing when ph.fluidGuideExport is unset. Otherwise it writes the
         * structure SNBT, a ponder JSON whose totalTime of 1020 runs past the last keyframe at
         * 940, and items.json. items.json lists the output as registry id:meta and each nitrogen
         * recipe input as name, count and id:meta.
         */
        void finish(Run r) {
            String output = System.getProperty("ph.fluidGuideExport");
            if (output == null) return;
            try {
                Path dir = Path.of(output);
                Files.createDirectories(dir);
                Files.writeString(
                    dir.resolve("fluid_stocking.snbt"),
                        GuideTextNbtCodec.writeStructureSnbt(structure),
                        StandardCharsets.UTF_8);
                JsonObject root = new JsonObject();
                root.addProperty("$schema", "guidenh://schema/ponder.json");
                root.addProperty("totalTime", 1020);
                root.add("keyframes", frames);
                Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
                Files.writeString(
                    dir.resolve("fluid_stocking_ponder.json"),
                        gson.toJson(root) + "\n",
                        StandardCharsets.UTF_8);
                JsonObject ids = new JsonObject();
                ids.addProperty(
                    "output",
                    Item.field_150901_e.func_148750_c(r.output.func_77973_b()) + ":" + r.output.func_77960_j());
                JsonArray in = new JsonArray();
                for (ItemStack s : r.nitrogen.mInputs) in.add(
                    new JsonPrimitive(
                        s.func_82833_r() + " x"
                            + s.field_77994_a
                            + " = "
                            + Item.field_150901_e.func_148750_c(s.func_77973_b())
                            + ":"
                            + s.func_77960_j()));
                ids.add("inputs", in);
                Files.writeString(dir.resolve("items.json"), gson.toJson(ids), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Overwrites the x, y and z int keys, replacing any world coordinates already in the tag.
     */
    private static void coordinates(NBTTagCompound tag, TestPos p) {
        tag.func_74768_a("x", p.x());
        tag.func_74768_a("y", p.y());
        tag.func_74768_a("z", p.z());
    }
}
