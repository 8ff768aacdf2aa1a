/*
 * Records a real sifter chance-pattern run step by step, and can export it as a guide timeline.
 * The game test prepares a gravel recipe pattern and then calls Run.tick over and over; its stage
 * field drives the sequence: order, natural shortfall, stock refill, settled order and, after
 * extra orders if needed, a stored surplus. At each milestone Scene.snapshot captures the hatch
 * and controller tile NBT. When a system property names an output directory, Scene.finish turns
 * those snapshots and the structure from Scene.begin into a structure file and keyframe JSON.
 * Retries are needed because the shortfall and surplus come from real random outcomes.
 */
package reobf.proghatches.gametests;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;
import com.hfstudio.guidenh.guide.internal.item.RegionWandExporter;
import com.hfstudio.guidenh.guide.internal.structure.GuideTextNbtCodec;

import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTRecipe;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;

import reobf.proghatches.ae.TileChanceController;
import reobf.proghatches.gt.metatileentity.chance.ChanceData;
import reobf.proghatches.gt.metatileentity.chance.ChanceView;
import reobf.proghatches.gt.metatileentity.chance.ChanceViewNbt;
import reobf.proghatches.main.MyMod;

/** 在真实振荡筛工程中录制补货 订单 完成 的连续 ponderjs 时间线。 */
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance", requiredMods = "guidenh")
public class ChanceSifterGuideTests {

    /**
     * Relative test positions of the hatch and the chance controller; snapshot reads tiles at
     * exactly these two spots, in this order.
     */
    private static TestPos HATCH = ChancePatternTests.HATCH;
    private static TestPos CONTROL = TestPos.at(0, 1, 3);
    /**
     * Flint count of each order; every completed order must leave exactly this much in storage,
     * and the deficit is measured against it.
     */
    private static final long PROMISED = 15L;

    @GameTest(template = "sifter", timeoutTicks = 10000)
    public static void gravelShortfallIsRefilledAndSurplusIsStored(GameTestHelper helper) {
        final ChancePatternTests.Fixture f = new ChancePatternTests.Fixture(helper,
                new ItemStack(Blocks.field_150351_n), new ItemStack(Items.field_151145_ak), 1024L, true);
        final Run run = new Run(helper, f);
        // Order matters: start runs before the long wait, so Run.stage is already 1 when tick is
        // first called; stage 0 would reach the default branch and fail.
        helper.startSequence()
                .thenWaitUntil("wait for the ME network and CPU", 120, f::assertCraftingReady)
                .thenExecute("prepare the gravel chance pattern", run::prepare)
                .thenWaitUntil(
                        "wait for the flint pattern",
                        200,
                        () -> helper.assertTrue(f.offered(), "The flint pattern should be offered"))
                .thenExecute("start a real flint order", run::start)
                .thenWaitUntil("observe a real shortfall, refill and surplus", 9400, () -> {
                    // Each check moves tick through at most one stage, and the wait ends only once
                    // finish has set done; the 9400-tick budget must cover every retried trial and
                    // extra order.
                    run.tick();
                    helper.assertTrue(
                            run.done,
                            "Waiting for the recorded production sequence" + f.why());
                })
                .thenSucceed();
    }

    /** 输出录制运行。 */
    static final class Run {

        final GameTestHelper h;
        final ChancePatternTests.Fixture f;
        final MTEMultiBlockBase machine;
        final Scene scene;
        /**
         * Current step: 1 waits for the order to reach the hatch, 2 runs until a shortfall, 3
         * waits for the refill, 4 settles the first order, 5 handles extra orders.
         */
        int stage;
        /**
         * trials counts calls to start (capped at 64); extra counts orders after the first (capped
         * at 32).
         */
        int trials;
        int extra;
        boolean done;
        /**
         * Milestone snapshots, filled in this order; each maps HATCH and then CONTROL to its tile
         * NBT.
         */
        Map<TestPos, NBTTagCompound> ordered;
        Map<TestPos, NBTTagCompound> shortage;
        Map<TestPos, NBTTagCompound> refilled;
        Map<TestPos, NBTTagCompound> settled;
        Map<TestPos, NBTTagCompound> deposit;
        /**
         * Flint made by the first batch before the shortfall was detected.
         */
        long firstProduced;

        Run(GameTestHelper h, ChancePatternTests.Fixture f) {
            this.h = h;
            this.f = f;
            this.machine = h.gtnh().multiBlockController(ChancePatternTests.SIFTER);
            this.scene = new Scene(h, f);
        }

        void prepare() {
            // Keeps the sifter idle so the order can be queued before any processing starts.
            machine.getBaseMetaTileEntity().disableWorking();
            // Takes the first sifter recipe whose inputs contain f.input's item and whose six
            // outputs are all the flint item; if none matches, the test fails.
            final GTRecipe recipe = RecipeMaps.sifterRecipes.getAllRecipes().stream()
                    .filter(r -> Arrays.stream(r.mInputs).anyMatch(s -> s != null
                            && s.func_77973_b() == f.input.func_77973_b())
                            && r.mOutputs.length == 6
                            && Arrays.stream(r.mOutputs)
                                    .allMatch(s -> s != null && s.func_77973_b() == Items.field_151145_ak))
                    .findFirst()
                    .orElseThrow(() -> new AssertionError("The real gravel to flint recipe should exist"));
            // Expected output per input is the sum of stack size times chance over 10000. For
            // example, a single-item output with chance 5000 adds 0.5. The guide text assumes a
            // total of 3.88.
            double mean = 0;
            for (int i = 0; i < recipe.mOutputs.length; i++) {
                mean += recipe.mOutputs[i].field_77994_a * recipe.getOutputChance(i) / 10000d;
            }
            h.assertTrue(
                    Math.abs(mean - 3.88D) < 1.0E-9D,
                    "The guide expects 3.88 flint per gravel, got " + mean);
            // Refill is off so the first run can show a natural shortfall; the structure is
            // exported before the pattern is installed.
            f.chanceController().setMode(TileChanceController.RefillMode.NONE);
            scene.begin();
            f.install(f.pattern(4, 15, true));
        }

        void start() {
            // Called once per trial; a trial whose order completes without a shortfall calls this
            // again from stage 2, so the counter bounds the retries.
            h.assertTrue(++trials <= 64, "A natural shortfall should occur within 64 trials");
            // Resets the previous trial. Deposits go back, output is drained so stored() counts
            // only this order, and stats and refill are cleared before submitting.
            f.chanceController().returnDeposits();
            f.drain(f.output);
            f.chanceController().resetStats();
            f.chanceController().setMode(TileChanceController.RefillMode.NONE);
            machine.getBaseMetaTileEntity().disableWorking();
            f.submit(PROMISED);
            stage = 1;
        }

        boolean empty() {
            // True when no hatch buffer holds any of the input, and also true when there are no
            // buffers.
            return f.hatch.buffers.stream()
                    .allMatch(b -> ChanceData.amountOf(
                                    b.chanceContents(),
                                    ChancePatternTests.ae(f.input, 1L)) == 0L);
        }

        boolean finished() {
            // The whole order is done: CPU idle, nothing owed, hatch empty, machine not running
            // and nothing in transit.
            return !f.cpuBusy() && f.owed() == 0L
                    && empty()
                    && machine.mMaxProgresstime == 0
                    && f.onTheWay() == 0L;
        }

        void tick() {
            if (done) return;
            switch (stage) {
                case 1 -> {
                    // Stage 1 waits until the full order is owed and input has reached the hatch,
                    // snapshots it, then lets the machine run.
                    if (f.owed() != PROMISED || empty()) return;
                    ordered = scene.snapshot();
                    machine.getBaseMetaTileEntity().enableWorking();
                    stage = 2;
                }
                case 2 -> {
                    // Shortfall: the input ran out and the machine stopped while flint is still
                    // owed after some was produced. For example, 12 produced leaves 3 owed, which
                    // the asserts below check.
                    if (empty() && machine.mMaxProgresstime == 0
                            && f.owed() > 0L && f.entry() != null
                            && f.entry().produced > 0L) {
                        machine.getBaseMetaTileEntity().disableWorking();
                        firstProduced = f.entry().produced;
                        h.assertTrue(firstProduced < PROMISED, "The recorded batch should have a real shortfall");
                        h.assertEquals(PROMISED - firstProduced, f.owed(), "The deficit should equal the unproduced flint");
                        shortage = scene.snapshot();
                        // Stock refill is switched on only now, so the output up to this point
                        // comes from pure chance.
                        f.chanceController().setMode(TileChanceController.RefillMode.STOCK);
                        stage = 3;
                    } else if (finished()) {
                        start();
                    }
                }
                case 3 -> {
                    // Stage 3 waits until the controller has recorded refill copies and new input
                    // is in the hatch, then restarts the machine.
                    if (f.entry() == null || f.entry().refillCopies <= 0D || empty()) return;
                    refilled = scene.snapshot();
                    machine.getBaseMetaTileEntity().enableWorking();
                    stage = 4;
                }
                case 4 -> {
                    // Stage 4: the first order must settle with exactly PROMISED stored. A deposit
                    // ends the recording; otherwise more orders run until a surplus appears.
                    if (!finished()) return;
                    f.assertSettled();
                    h.assertEquals(PROMISED, f.stored(f.output), "The CPU should receive exactly the promised output");
                    settled = scene.snapshot();
                    if (f.deposit() > 0L) finish();
                    else nextOrder();
                }
                case 5 -> {
                    // Stage 5 repeats the check for extra orders. settled keeps the first order's
                    // snapshot, and refill stays in STOCK because start is not called again.
                    if (!finished()) return;
                    h.assertEquals(PROMISED, f.stored(f.output), "Each additional order should finish");
                    if (f.deposit() > 0L) finish();
                    else nextOrder();
                }
                default -> throw new AssertionError("Unexpected recording stage");
            }
        }

        void nextOrder() {
            // Draining the output lets the next stored() check see only the new order; the cap of
            // 32 bounds the search for a surplus.
            h.assertTrue(++extra <= 32, "A natural surplus should occur within 32 additional orders");
            f.drain(f.output);
            f.submit(PROMISED);
            stage = 5;
        }

        void finish() {
            // Takes the last snapshot and hands all five to scene.finish; the log line records how
            // many trials the natural shortfall needed.
            deposit = scene.snapshot();
            h.assertTrue(f.entry().refillCopies > 0D, "The controller should have replenished gravel");
            h.assertTrue(f.deposit() > 0L, "Surplus flint should be stored in the controller");
            scene.finish(ordered, shortage, refilled, settled, deposit);
            MyMod.LOG.info(
                    "[SifterGuide] {} trial(s), first produced {}, deficit {}, refill copies {}, deposit {}",
                    trials,
                    firstProduced,
                    PROMISED - firstProduced,
                    f.entry().refillCopies,
                    f.deposit());
            done = true;
        }
    }

    /** 扫描一次真实场景并仅在显式开关下写出时间线。 */
    static final class Scene {

        final GameTestHelper h;
        final ChancePatternTests.Fixture f;
        /**
         * Structure compound built by begin; finish writes it out, so begin must run first.
         */
        NBTTagCompound structure;

        Scene(GameTestHelper h, ChancePatternTests.Fixture f) {
            this.h = h;
            this.f = f;
        }

        void begin() {
            try {
                // Exports a 6 by 6 by 5 region from the test origin and parses the SNBT back into
                // a compound.
                final TestPos origin = h.absolute(TestPos.at(0, 0, 0));
                final String snbt = RegionWandExporter.exportRegionAsStructureSnbt(
                        h.getWorld(),
                        origin.x(),
                        origin.y(),
                        origin.z(),
                        6,
                        6,
                        5);
                structure =
                        GuideTextNbtCodec.readStructureNbt(snbt.getBytes(StandardCharsets.UTF_8));
                final NBTTagList blocks = structure.func_150295_c("blocks", 10);
                // Block entries that carry tile NBT get their x, y, z overwritten with the block's
                // relative position, the same frame snapshot uses, so structure tiles and
                // keyframes point at matching spots.
                for (int i = 0; i < blocks.func_74745_c(); i++) {
                    final NBTTagCompound block = blocks.func_150305_b(i);
                    if (block.func_74764_b("nbt")) {
                        final int[] p = pos(block);
                        coordinates(block.func_74775_l("nbt"), TestPos.at(p[0], p[1], p[2]));
                    }
                }
            } catch (Exception e) {
                // Any export or parse failure becomes an AssertionError, so the game test fails
                // with the cause attached.
                throw new AssertionError("The sifter scene should export", e);
            }
        }

        Map<TestPos, NBTTagCompound> snapshot() {
            // LinkedHashMap keeps HATCH before CONTROL, which fixes the order of the keyframe
            // entries.
            final Map<TestPos, NBTTagCompound> result = new LinkedHashMap<>();
            for (final TestPos p : new TestPos[] { HATCH, CONTROL }) {
                final TestPos a = h.absolute(p);
                final TileEntity tile = h.getWorld().func_147438_o(a.x(), a.y(), a.z());
                final NBTTagCompound tag = new NBTTagCompound();
                tile.func_145841_b(tag);
                // Replaces the tile's coordinates with the relative position so the NBT matches
                // the exported structure.
                coordinates(tag, p);
                if (tile instanceof TileChanceController controller) {
                    final ChanceView.Screen screen = controller.screen();
                    // The screen must first survive a write and read with a zero offset; it is
                    // then stored under phGuideChanceView, written with the absolute origin.
                    h.assertTrue(
                            screen.equals(ChanceViewNbt.read(ChanceViewNbt.write(screen, 0, 0, 0))),
                            "The controller screen should survive an NBT round trip");
                    final TestPos origin = h.absolute(TestPos.at(0, 0, 0));
                    tag.func_74782_a(
                            "phGuideChanceView",
                            ChanceViewNbt.write(screen, origin.x(), origin.y(), origin.z()));
                }
                result.put(p, tag);
            }
            return result;
        }

        void finish(
                Map<TestPos, NBTTagCompound> ordered,
                Map<TestPos, NBTTagCompound> shortage,
                Map<TestPos, NBTTagCompound> refilled,
                Map<TestPos, NBTTagCompound> settled,
                Map<TestPos, NBTTagCompound> deposit) {
            final String output = System.getProperty("ph.sifterGuideExport");
            // Without this system property nothing is written, so normal test runs only check
            // behaviour.
            if (output == null) return;
            try {
                // Thirteen keyframes on an 1100-tick timeline. The first two carry no tile state,
                // each later one shows the snapshot for its step, and the final frame reuses the
                // deposit snapshot.
                final JsonArray frames = new JsonArray();
                frames.add(frame(0, "overview", null, true));
                frames.add(frame(100, "mark", null, true));
                frames.add(frame(200, "pattern", ordered, true));
                frames.add(frame(280, "promised", ordered, true));
                frames.add(frame(360, "ordered", ordered, true));
                frames.add(frame(480, "short", shortage, true));
                frames.add(frame(560, "controller", shortage, false));
                frames.add(frame(620, "mode", shortage, false));
                frames.add(frame(680, "applied", shortage, false));
                frames.add(frame(720, "refilled", refilled, false));
                frames.add(frame(840, "settled", settled, false));
                frames.add(frame(940, "deposit", deposit, false));
                frames.add(frame(1020, "done", deposit, true));
                final JsonObject root = new JsonObject();
                root.addProperty("$schema", "guidenh://schema/ponder.json");
                root.addProperty("totalTime", 1100);
                root.add("keyframes", frames);
                final Path dir = Path.of(output);
                // Creates the directory if needed, then writes the structure SNBT and the
                // pretty-printed keyframe JSON with a trailing newline.
                Files.createDirectories(dir);
                Files.writeString(
                        dir.resolve("chance_sifter.snbt"),
                        GuideTextNbtCodec.writeStructureSnbt(structure),
                        StandardCharsets.UTF_8);
                Files.writeString(
                        dir.resolve("chance_sifter_ponder.json"),
                        new GsonBuilder()
                                        .setPrettyPrinting()
                                        .disableHtmlEscaping()
                                        .create()
                                        .toJson(root)
                                + "\n",
                        StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new AssertionError("The recorded sifter scene should save", e);
            }
        }

        /** 输出一个 ponderjs 帧。 */
        JsonObject frame(
                int time, String key, Map<TestPos, NBTTagCompound> state, boolean caption) {
            // Every frame gets a time and a label key; a caption adds a text note keyed by the
            // same name.
            final JsonObject frame = new JsonObject();
            frame.addProperty("time", time);
            frame.addProperty("labelKey", "proghatches.guide.sifter.label." + key);
            final JsonArray annotations = new JsonArray();
            if (caption) {
                final JsonObject note = new JsonObject();
                note.addProperty("type", "text");
                note.addProperty("textKey", "proghatches.guide.sifter." + key);
                note.addProperty("independent", true);
                note.addProperty("yOffset", 1000);
                note.addProperty("maxWidth", 250);
                note.addProperty("color", "0xFF7FC47F");
                annotations.add(note);
            }
            frame.add("annotations", annotations);
            // Frames without state end here, with annotations only and no NBT edits.
            if (state == null) return frame;
            final JsonArray merge = new JsonArray();
            final JsonArray replace = new JsonArray();
            for (final Map.Entry<TestPos, NBTTagCompound> e : state.entrySet()) {
                final TestPos p = e.getKey();
                // Works on a copy of the snapshot tag, so one snapshot can feed several frames.
                NBTTagCompound tag = (NBTTagCompound) e.getValue().func_74737_b();
                // Every controller frame before 1020 shows refill mode NONE. For example, the
                // deposit frame at 940 and the done frame at 1020 share one snapshot; only at 1020
                // does phMode keep its recorded value.
                if (p.equals(CONTROL) && time < 1020) {
                    tag.func_74768_a(
                            "phMode",
                            TileChanceController.RefillMode.NONE.ordinal());
                }
                // Each tile gets one whole-tag merge entry, plus one modifyTileNBT entry per
                // top-level compound child giving that child's full value at its path.
                JsonObject op = location(p);
                op.addProperty("nbt", GuideTextNbtCodec.writeTextSafeCompound(tag));
                merge.add(op);
                for (final String name : tag.func_150296_c()) {
                    final NBTBase base = tag.func_74781_a(name);
                    if (base instanceof NBTTagCompound child) {
                        op = location(p);
                        op.addProperty("path", name);
                        op.addProperty("value", GuideTextNbtCodec.writeTextSafeCompound(child));
                        replace.add(op);
                    }
                }
            }
            frame.add("mergeTileNBT", merge);
            frame.add("modifyTileNBT", replace);
            return frame;
        }

        static JsonObject location(TestPos p) {
            // Position object used by the keyframe entries, built from the relative test position.
            final JsonObject o = new JsonObject();
            o.addProperty("x", p.x());
            o.addProperty("y", p.y());
            o.addProperty("z", p.z());
            return o;
        }

        static void coordinates(NBTTagCompound nbt, TestPos p) {
            // Writes relative coordinates into a tile tag; begin and snapshot both rely on this.
            nbt.func_74768_a("x", p.x());
            nbt.func_74768_a("y", p.y());
            nbt.func_74768_a("z", p.z());
        }

        static int[] pos(NBTTagCompound b) {
            // pos is read either as an int array, returned as is, or as a list of numeric entries.
            final NBTBase raw = b.func_74781_a("pos");
            if (raw instanceof NBTTagIntArray intArray) return intArray.func_150302_c();
            final NBTTagList list = (NBTTagList) raw.func_74737_b();
            final int[] p = new int[list.func_74745_c()];
            // takes the head of the copied list each time, so the entries are read in order
            for (int i = 0; i < p.length; i++) p[i] = ((NBTBase.NBTPrimitive) list.func_74744_a(0)).func_150287_d();
            return p;
        }
    }
}
