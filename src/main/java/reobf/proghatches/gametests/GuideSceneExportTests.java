/*
 * Builds a palladium processing line in a game test, then exports it as a guide structure scene
 * plus an animated walkthrough of it. The test method waits for the line's ME network and patterns
 * to settle, then calls export, which reads the exported structure back as NBT. export sorts each
 * block into a build stage with stageOf and writes three files: a census, the structure SNBT and a
 * keyframe JSON. The keyframe JSON first clears the non-ME blocks, then adds them back stage by
 * stage, then edits the cyclic hatch's tile NBT to act out its GUI setup. The small helpers frame,
 * camera, text, caption, guiFrame and guiPatch each build one JSON piece of a keyframe.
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;

/**
 * Builds the palladium line and exports it as a guidenh structure scene.
 */
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance",
    requiredMods = "guidenh")
public class GuideSceneExportTests {

    /**
     * Size in blocks of the exported region, counted from the template origin; the highlight boxes
     * passed to text() lie inside it, e.g. the link box spans z 4 to 10.
     */
    private static final int SX = 6, SY = 6, SZ = 10;
    /**
     * Template-relative positions that stageOf puts in the reactorHatches stage; (1, 1, 7) is the
     * cyclic hatch that export reads pattern and lane state from and that guiFrame and guiPatch
     * edit.
     */
    private static final List<TestPos> REACTOR_HATCHES = Arrays.asList(
        TestPos.at(1, 1, 7), TestPos.at(1, 1, 6), TestPos.at(1, 1, 8), TestPos.at(3, 1, 6),
        TestPos.at(2, 0, 6));
    /**
     * Positions taken from ChancePatternTests that stageOf puts in the sifterHatches stage; they
     * are checked after the reactor list, so a position in both lists counts as a reactor hatch.
     */
    private static final List<TestPos> SIFTER_HATCHES = Arrays.asList(
        ChancePatternTests.HATCH, ChancePatternTests.OUTPUT_BUS, ChancePatternTests.ENERGY,
        ChancePatternTests.MAINTENANCE, ChancePatternTests.MUFFLER);
    /**
     * Caption text for each keyframe key, stored as the "text" property next to the translation
     * key by text() and caption(); a key missing here gives a null text property.
     */
    private static final Map<String, String> FALLBACK = new LinkedHashMap<>();
    static {
        FALLBACK.put("overview", "The palladium line. Press play to see it built step by step.");
        FALLBACK.put("me",
            "ME network: controller, drive, crafting CPU, Chance Pattern Controller and Programming Circuit Provider");
        FALLBACK.put("reactor", "Large Chemical Reactor, running the ammonia recycling and precipitation patterns");
        FALLBACK.put("reactorHatches",
            "Cyclic Pattern Crafting Input Buffer, next to the ME output bus and hatch");
        FALLBACK.put("sifter", "Large Sifter, running the sift pattern");
        FALLBACK.put("sifterHatches",
            "Programmable Crafting Input Buffer, receiving the sift pattern through a lane");
        FALLBACK.put("link", "Fluix ME glass cables join the hatches to one ME network");
        FALLBACK.put("recordTarget", "Left-click to record coordinates");
        FALLBACK.put("recordedTarget",
            "Coordinates recorded; use this data stick to bind lane 1");
        FALLBACK.put("guiMain",
            "Open the Cyclic Pattern Crafting Input Buffer, then click the plus button");
        FALLBACK.put("guiOpen",
            "Open the pattern popup: the precipitation pattern is in the first slot");
        FALLBACK.put("guiSifter",
            "Place the chance sifting pattern in the next slot of the same group");
        FALLBACK.put("guiEnrich",
            "Place the ammonia recycling pattern in the third slot");
        FALLBACK.put("guiLanes",
            "All three patterns start on lane 0, running in this hatch");
        FALLBACK.put("guiLaneHint",
            "Scroll or click to change lanes; left-click the sifting pattern to select lane 1");
        FALLBACK.put("guiLaneSet",
            "The sifting slot turns blue for lane 1; both chemical patterns remain on lane 0");
        FALLBACK.put("guiBind", "Open lane bindings; lane 1 is waiting for a target input hatch");
        FALLBACK.put("guiBindHint",
            "The data stick stores the sifter input hatch position; carry it onto the lane 1 binding slot");
        FALLBACK.put("guiBindDone", "Lane 1 is bound; its slot shows the target icon and the connected state");
        FALLBACK.put("guiLanesBound",
            "Sifting goes to the sifter through blue lane 1; precipitation and ammonia recycling run in this hatch");
        FALLBACK.put("guiConfig",
            "The configuration page shows the cycle multiplier and chance seed multiplier");
        FALLBACK.put("guiClose",
            "The popup closes; the three patterns remain in the cyclic hatch");
    }

    /**
     * Waits up to 120 ticks for the network, then up to 600 for the raw cycle to be offered, then
     * loads seeds, so the export captures a fully set-up line.
     */
    @GameTest(template = "palladium", timeoutTicks = 1000, required = false)
    public static void exportPalladiumLine(GameTestHelper helper) {
        // Without the ph.guideExport property there is no output directory, so the test passes
        // without building anything.
        if (System.getProperty("ph.guideExport") == null) {
            helper.succeed(); // only runs when an export directory is given
            return;
        }
        PalladiumLineTests.Line line = new PalladiumLineTests.Line(helper);
        helper.startSequence()
            .thenWaitUntil("wait for the ME network", 120, line::assertReady)
            .thenExecute("install the tutorial patterns", line::installCycle)
            .thenWaitUntil("wait for balancing", 600, () -> helper
                .assertTrue(line.offered(line.raw), "The tutorial cycle should be offered"))
            .thenExecute("load seeds", line::syncSeeds)
            .thenExecute("export", () -> {
                // Checked I/O and NBT exceptions are rethrown as AssertionError so the sequence
                // step fails the test and keeps the cause.
                try {
                    export(helper);
                } catch (Exception e) {
                    throw new AssertionError("export failed", e);
                }
            })
            .thenSucceed();
    }

    /**
     * Writes census.txt, palladium_line.snbt and palladium_line_ponder.json into the directory
     * named by ph.guideExport, creating it when needed; the keyframe times rise from 0 to 1480
     * within a total of 1560 ticks.
     */
    private static void export(GameTestHelper helper) throws Exception {
        TestPos o = helper.absolute(TestPos.at(0, 0, 0));
        String snbt = RegionWandExporter.exportRegionAsStructureSnbt(
            helper.getWorld(), o.x(), o.y(), o.z(), SX, SY, SZ);
        helper.assertNotNull(snbt, "the region should export");
        File dir = new File(System.getProperty("ph.guideExport"));
        dir.mkdirs();

        NBTTagCompound root = GuideTextNbtCodec.readStructureNbt(snbt.getBytes(StandardCharsets.UTF_8));
        // Type id 10 selects lists of compound tags, which both the palette and block entries are.
        NBTTagList palette = root.func_150295_c("palette", 10);
        NBTTagList blocks = root.func_150295_c("blocks", 10);
        // Must hold every name stageOf can return, because stages.get(stage) below is used without
        // a null check; insertion order matches the build order of the keyframes.
        Map<String, List<JsonObject>> stages = new LinkedHashMap<>();
        for (String s : new String[] { "me", "reactor", "reactorHatches", "sifter",
            "sifterHatches", "link" }) {
            stages.put(s, new ArrayList<>());
        }
        // Air replacements for every non-ME block, applied by the 60-tick frame so later frames
        // can rebuild each stage from an empty area.
        List<JsonObject> clear = new ArrayList<>();
        NBTTagCompound patternSlots = null;
        // Copy of the hatch's final lane data, merged back into the hatch by the closing frame
        // after the GUI frames reset the lanes.
        NBTTagCompound laneState = new NBTTagCompound();
        StringBuilder census = new StringBuilder();
        for (int i = 0; i < blocks.func_74745_c(); i++) {
            NBTTagCompound b = blocks.func_150305_b(i);
            int[] pos = posOf(b);
            // Only the cyclic hatch at (1, 1, 7) supplies pattern slots and lane state; its x, y
            // and z are set to the template-relative position before its other data is read.
            if (Arrays.equals(pos, new int[] { 1, 1, 7 })) {
                NBTTagCompound tile = b.func_74775_l("nbt");
                tile.func_74768_a("x", pos[0]);
                tile.func_74768_a("y", pos[1]);
                tile.func_74768_a("z", pos[2]);
                patternSlots = tile.func_74775_l("patternSlots");
                laneState.func_74782_a("cycLanes", tile.func_74781_a("cycLanes").func_74737_b());
                laneState.func_74782_a("cycLaneOffsets", tile.func_74781_a("cycLaneOffsets").func_74737_b());
            }
            // Each block stores its palette index under "state"; the palette entry's Name gives
            // the block id.
            String name = palette.func_150305_b(b.func_74762_e("state")).func_74779_i("Name");
            JsonObject add = new JsonObject();
            add.addProperty("x", pos[0]);
            add.addProperty("y", pos[1]);
            add.addProperty("z", pos[2]);
            add.addProperty("block", name);
            if (b.func_74764_b("meta")) {
                add.addProperty("meta", b.func_74762_e("meta"));
            }
            if (b.func_74764_b("nbt")) {
                // The tile NBT is passed through decodeCompound and written in the codec's
                // text-safe form so the JSON string can be read back as NBT.
                add.addProperty("nbt", GuideTextNbtCodec.writeTextSafeCompound(
                    GuideTextNbtCodec.decodeCompound(b.func_74775_l("nbt"))));
            }
            String stage = stageOf(pos);
            stages.get(stage)
                .add(add);
            // One census line per block, e.g. "reactorHatches [1, 1, 7] <name>:0"; a block without
            // meta prints 0, since a missing int tag reads as 0.
            census.append(stage)
                .append(' ')
                .append(Arrays.toString(pos))
                .append(' ')
                .append(name)
                .append(':')
                .append(b.func_74762_e("meta"))
                .append('\n');
            // ME blocks are never cleared, so the network stays visible through the whole scene.
            if (!"me".equals(stage)) {
                JsonObject air = new JsonObject();
                air.addProperty("x", pos[0]);
                air.addProperty("y", pos[1]);
                air.addProperty("z", pos[2]);
                air.addProperty("block", "minecraft:air");
                air.addProperty("particles", false);
                clear.add(air);
            }
        }

        Files.write(
            new File(dir, "census.txt").toPath(),
            census.toString()
                .getBytes(StandardCharsets.UTF_8));
        Files.write(
            new File(dir, "palladium_line.snbt").toPath(),
            GuideTextNbtCodec.writeStructureSnbt(root)
                .getBytes(StandardCharsets.UTF_8));

        JsonArray keyframes = new JsonArray();
        // The first frame has no block changes, so the full exported structure shows for the first
        // 60 ticks.
        keyframes.add(frame(0, "overview", null, text("overview", 3.0, 7.0, 5.0, null)));
        keyframes.add(
            frame(
                60,
                "me",
                clear,
                text("me", 0.5, 2.3, 2.0, new double[] { 0, 0, 0, 1, 3, 4 })));
        keyframes.add(
            frame(
                140,
                "reactor",
                stages.get("reactor"),
                text("reactor", 2.5, 3.3, 7.5, new double[] { 1, 0, 6, 4, 3, 9 })));
        keyframes.add(
            frame(
                220,
                "reactorHatches",
                stages.get("reactorHatches"),
                text("reactorHatches", 1.5, 2.3, 7.5, new double[] { 1, 1, 7, 2, 2, 8 })));
        keyframes.add(
            frame(
                300,
                "sifter",
                stages.get("sifter"),
                text("sifter", 3.5, 6.3, 2.5, new double[] { 1, 0, 0, 6, 6, 5 })));
        keyframes.add(
            frame(
                380,
                "sifterHatches",
                stages.get("sifterHatches"),
                text("sifterHatches", 1.5, 2.3, 2.5, new double[] { 1, 1, 2, 2, 2, 3 })));
        // The link frame also turns the camera to a 90 degree yaw over 20 ticks.
        keyframes.add(
            camera(
                frame(
                    460,
                    "link",
                    stages.get("link"),
                    text("link", 0.5, 2.3, 7.0, new double[] { 0, 1, 4, 1, 2, 10 })),
                90.0F,
                20));

        JsonObject recordTarget = frame(
            500,
            "recordTarget",
            null,
            text("recordTarget", 1.5, 2.8, 2.5, new double[] { 1, 1, 2, 2, 2, 3 }));
        // Extra left-click input marker at the sifter hatch; it sits in the same annotations array
        // as the text, after it.
        JsonObject input = new JsonObject();
        input.addProperty("type", "input");
        input.addProperty("x", 1.0);
        input.addProperty("y", 1.5);
        input.addProperty("z", 2.5);
        input.addProperty("inputType", "lmb");
        input.addProperty("item", "gregtech:gt.metaitem.01:32708");
        recordTarget.getAsJsonArray("annotations")
            .add(input);
        keyframes.add(recordTarget);
        keyframes.add(
            frame(
                580,
                "recordedTarget",
                null,
                text("recordedTarget", 1.5, 2.8, 2.5, new double[] { 1, 1, 2, 2, 2, 3 })));

        // Three pattern slots must be installed at i0, i4 and i8; the GUI frames below add them to
        // the hatch one at a time.
        helper.assertNotNull(patternSlots, "The cyclic hatch should be in the exported structure");
        for (int slot : new int[] { 0, 4, 8 }) {
            helper.assertTrue(
                patternSlots.func_74764_b("i" + slot),
                "The tutorial pattern should be installed");
        }

        // Holds only slot i0, so writing it to the whole patternSlots path at tick 620 leaves the
        // hatch showing a single pattern.
        NBTTagCompound first = new NBTTagCompound();
        first.func_74782_a(
            "i0",
            patternSlots.func_74775_l("i0")
                .func_74737_b());
        JsonObject opening = guiFrame(620, "guiMain", "patternSlots", first);
        // 36 zeroed lane entries and no offsets put every pattern on lane 0 while the GUI is first
        // shown; the opening frame gets both a modify and a merge change.
        NBTTagCompound initialLanes = new NBTTagCompound();
        initialLanes.func_74783_a("cycLanes", new int[36]);
        initialLanes.func_74782_a("cycLaneOffsets", new NBTTagList());
        guiPatch(opening, initialLanes);
        keyframes.add(opening);
        keyframes.add(
            camera(
                frame(680, "guiOpen", null, caption("guiOpen")),
                135.0F,
                20));
        // Adds the second and then the third pattern at their own slot paths, leaving the other
        // slots as set before.
        keyframes.add(
            guiFrame(
                740,
                "guiSifter",
                "patternSlots.i4",
                patternSlots.func_74775_l("i4")));
        keyframes.add(
            guiFrame(
                800,
                "guiEnrich",
                "patternSlots.i8",
                patternSlots.func_74775_l("i8")));
        keyframes.add(frame(880, "guiLanes", null, caption("guiLanes")));
        keyframes.add(frame(940, "guiLaneHint", null, caption("guiLaneHint")));
        keyframes.add(frame(980, "guiLaneSet", null, caption("guiLaneSet")));
        keyframes.add(frame(1060, "guiBind", null, caption("guiBind")));
        keyframes.add(frame(1120, "guiBindHint", null, caption("guiBindHint")));
        keyframes.add(frame(1180, "guiBindDone", null, caption("guiBindDone")));
        keyframes.add(frame(1260, "guiLanesBound", null, caption("guiLanesBound")));
        keyframes.add(frame(1360, "guiConfig", null, caption("guiConfig")));
        JsonObject closing = frame(
            1480,
            "guiClose",
            null,
            text("guiClose", 1.5, 2.3, 7.5, null));
        // Restores the lane data read from the live hatch, so the scene ends with the real lane
        // assignment.
        guiPatch(closing, laneState);
        keyframes.add(closing);

        JsonObject ponder = new JsonObject();
        ponder.addProperty("$schema", "guidenh://schema/ponder.json");
        ponder.addProperty("totalTime", 1560);
        ponder.add("keyframes", keyframes);
        Files.write(
            new File(dir, "palladium_line_ponder.json").toPath(),
            new GsonBuilder().setPrettyPrinting()
                .disableHtmlEscaping()
                .create()
                .toJson(ponder)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Appends a merge entry for the hatch at (1, 1, 7) to the frame's mergeTileNBT array, creating
     * the array when the frame has none, so several patches can share one frame.
     */
    private static void guiPatch(JsonObject frame, NBTTagCompound patch) {
        JsonObject change = new JsonObject();
        change.addProperty("x", 1);
        change.addProperty("y", 1);
        change.addProperty("z", 7);
        change.addProperty("nbt", GuideTextNbtCodec.writeTextSafeCompound(patch));
        JsonArray changes = frame.has("mergeTileNBT") ? frame.getAsJsonArray("mergeTileNBT") : new JsonArray();
        changes.add(change);
        frame.add("mergeTileNBT", changes);
    }

    /**
     * Builds a caption-only frame whose single modifyTileNBT entry replaces the value at the given
     * NBT path in the hatch at (1, 1, 7).
     */
    private static JsonObject guiFrame(int time, String key, String path, NBTTagCompound value) {
        JsonObject frame = frame(time, key, null, caption(key));
        JsonObject change = new JsonObject();
        change.addProperty("x", 1);
        change.addProperty("y", 1);
        change.addProperty("z", 7);
        change.addProperty("path", path);
        change.addProperty("value", GuideTextNbtCodec.writeTextSafeCompound(value));
        JsonArray changes = new JsonArray();
        changes.add(change);
        frame.add("modifyTileNBT", changes);
        return frame;
    }

    /**
     * Reads a block position stored either as an int array or as a list of numeric tags; the list
     * is copied first so removing its head at each step leaves the block's own tag untouched.
     */
    private static int[] posOf(NBTTagCompound b) {
        NBTBase raw = b.func_74781_a("pos");
        if (raw instanceof NBTTagIntArray) {
            return ((NBTTagIntArray) raw).func_150302_c();
        }
        NBTTagList l = (NBTTagList) raw.func_74737_b();
        int[] p = new int[l.func_74745_c()];
        for (int i = 0; i < p.length; i++) {
            // takes the head off the copied list each step
            p[i] = ((NBTBase.NBTPrimitive) l.func_74744_a(0))
                .func_150287_d();
        }
        return p;
    }

    /**
     * Splits blocks by template position: column x = 0 is ME for z up to 3 and cabling beyond,
     * e.g. (0, 1, 5) is link; listed hatches come next; any other block is reactor when z is 5 or
     * more, else sifter, e.g. (3, 2, 3) is sifter.
     */
    private static String stageOf(int[] p) {
        TestPos t = TestPos.at(p[0], p[1], p[2]);
        if (p[0] == 0) {
            return p[2] <= 3 ? "me" : "link";
        }
        if (REACTOR_HATCHES.contains(t)) {
            return "reactorHatches";
        }
        if (SIFTER_HATCHES.contains(t)) {
            return "sifterHatches";
        }
        return p[2] >= 5 ? "reactor" : "sifter";
    }

    /**
     * Builds one keyframe whose label key and annotation share the same key; blockChanges is
     * written only for a non-null, non-empty list, so frames passing null or an empty stage change
     * no blocks.
     */
    private static JsonObject frame(int time, String key, List<JsonObject> changes,
                                    JsonObject annotation) {
        JsonObject k = new JsonObject();
        k.addProperty("time", time);
        k.addProperty("labelKey", "proghatches.guide.pd.label." + key);
        if (changes != null && !changes.isEmpty()) {
            JsonArray a = new JsonArray();
            for (JsonObject c : changes) {
                a.add(c);
            }
            k.add("blockChanges", a);
        }
        JsonArray notes = new JsonArray();
        notes.add(annotation);
        k.add("annotations", notes);
        return k;
    }

    /**
     * Adds a camera yaw and its easing time to the frame and returns the same object so calls can
     * be nested.
     */
    private static JsonObject camera(JsonObject frame, float rotY, int easeTicks) {
        JsonObject camera = new JsonObject();
        camera.addProperty("rotY", rotY);
        frame.add("camera", camera);
        frame.addProperty("cameraEaseTicks", easeTicks);
        return frame;
    }

    /**
     * Screen-fixed caption, not tied to a block position, used for the GUI frames; it is wider
     * than a world text, at 250 against 160.
     */
    private static JsonObject caption(String key) {
        JsonObject t = new JsonObject();
        t.addProperty("type", "text");
        t.addProperty("textKey", "proghatches.guide.pd." + key);
        t.addProperty("text", FALLBACK.get(key));
        t.addProperty("independent", true);
        t.addProperty("yOffset", 1000);
        t.addProperty("maxWidth", 250);
        t.addProperty("color", "0xFF7FC47F");
        return t;
    }

    /**
     * World-positioned text at (x, y, z); a non-null box must hold six values, min x, y, z then
     * max x, y, z, and adds a translucent highlight over that region.
     */
    private static JsonObject text(String key, double x, double y, double z, double[] box) {
        JsonObject t = new JsonObject();
        t.addProperty("type", "text");
        t.addProperty("textKey", "proghatches.guide.pd." + key);
        t.addProperty("text", FALLBACK.get(key));
        t.addProperty("x", x);
        t.addProperty("y", y);
        t.addProperty("z", z);
        t.addProperty("maxWidth", 160);
        t.addProperty("color", "0xFF7FC47F");
        if (box != null) {
            t.addProperty("hlMinX", box[0]);
            t.addProperty("hlMinY", box[1]);
            t.addProperty("hlMinZ", box[2]);
            t.addProperty("hlMaxX", box[3]);
            t.addProperty("hlMaxY", box[4]);
            t.addProperty("hlMaxZ", box[5]);
            t.addProperty("highlightColor", "0x607FC47F");
        }
        return t;
    }
}
