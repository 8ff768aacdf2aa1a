/*
 * Records a guide scene from a running game test. capture exports the test region as a structure
 * and stamps each tile entry with its relative x, y and z. frame appends keyframes to a shared
 * list, and patch adds live tile NBT to a keyframe. buildStages turns the captured blocks into a
 * clear frame followed by staged rebuild frames, and save writes the structure and the keyframes.
 * capture must run first, because buildStages and save read the structure it stores.
 */
package reobf.proghatches.gametests;

import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;
import com.hfstudio.guidenh.guide.internal.item.RegionWandExporter;
import com.hfstudio.guidenh.guide.internal.structure.GuideTextNbtCodec;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;

final class GuideSceneRecorder {

    final GameTestHelper helper;
    /**
     * Base of both output file names and part of every failure message.
     */
    final String name;
    /**
     * Prepended to every label and caption key that frame builds.
     */
    final String prefix;
    /**
     * Size of the exported region along x, y and z, counted from the test origin.
     */
    final int sx;
    final int sy;
    final int sz;
    /**
     * Keyframes in the order frame was called, not sorted by time; save writes this array as it
     * stands.
     */
    final com.google.gson.JsonArray frames = new com.google.gson.JsonArray();

    /**
     * Null until capture succeeds, and buildStages and save dereference it.
     */
    NBTTagCompound structure;

    GuideSceneRecorder(GameTestHelper helper, String name, String prefix, int sx, int sy, int sz) {
        this.helper = helper;
        this.name = name;
        this.prefix = prefix;
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    /**
     * Exports the region that starts at the test origin with sizes sx, sy and sz, parses the text
     * back into NBT, and stamps every block entry that has tile data with that block's relative
     * position.
     */
    void capture() {
        try {
            TestPos o = helper.absolute(TestPos.at(0, 0, 0));
            String snbt = RegionWandExporter
                    .exportRegionAsStructureSnbt(helper.getWorld(), o.x(), o.y(), o.z(), sx, sy, sz);
            structure = GuideTextNbtCodec.readStructureNbt(snbt.getBytes(StandardCharsets.UTF_8));
            NBTTagList blocks = structure.func_150295_c("blocks", 10);
            for (int i = 0; i < blocks.func_74745_c(); i++) {
                NBTTagCompound block = blocks.func_150305_b(i);
                if (block.func_74764_b("nbt")) addCoordinates(block.func_74775_l("nbt"), position(block));
            }
        } catch (Exception e) {
            // Export or parse errors become a test failure that names the scene.
            throw new AssertionError("Guide structure should export: " + name, e);
        }
    }

    /**
     * Reads the live tile at a relative position and fails the test if there is none. It returns
     * the tile's saved NBT with x, y and z overwritten by the relative coordinates, the same form
     * capture gives structure tiles.
     */
    NBTTagCompound snapshot(TestPos rel) {
        TestPos abs = helper.absolute(rel);
        TileEntity te = helper.getWorld().func_147438_o(abs.x(), abs.y(), abs.z());
        helper.assertNotNull(te, "Guide tile should exist at " + String.valueOf(rel));
        NBTTagCompound tag = new NBTTagCompound();
        te.func_145841_b(tag);
        addCoordinates(tag, rel);
        return tag;
    }

    /**
     * Appends a keyframe and returns it so the caller can add block changes or patches. With key
     * input and prefix proghatches.guide.distributor, the label is
     * proghatches.guide.distributor.label.input and the caption text is
     * proghatches.guide.distributor.input. If caption is false, the annotations array is still
     * written but empty.
     */
    com.google.gson.JsonObject frame(int time, String labelKey, boolean caption) {
        com.google.gson.JsonObject f = new com.google.gson.JsonObject();
        f.addProperty("time", time);
        f.addProperty("labelKey", prefix + ".label." + labelKey);

        com.google.gson.JsonArray annotations = new com.google.gson.JsonArray();
        if (caption) {
            com.google.gson.JsonObject hint = new com.google.gson.JsonObject();
            hint.addProperty("type", "text");
            hint.addProperty("textKey", prefix + "." + labelKey);
            hint.addProperty("independent", true);
            hint.addProperty("yOffset", 1000);
            hint.addProperty("maxWidth", 250);
            hint.addProperty("color", "0xFF7FC47F");
            annotations.add(hint);
        }
        f.add("annotations", annotations);

        frames.add(f);
        return f;
    }

    void patch(com.google.gson.JsonObject f, TestPos rel) {
        patch(f, rel, snapshot(rel));
    }

    /**
     * Adds one mergeTileNBT entry that carries the whole tag. It also adds one modifyTileNBT entry
     * for each top-level value that is itself a compound, sent again whole with its key as path.
     * Both arrays are created on first use, so patching several positions on one frame appends to
     * the same two arrays.
     */
    void patch(com.google.gson.JsonObject f, TestPos rel, NBTTagCompound tag) {
        com.google.gson.JsonArray merge = array(f, "mergeTileNBT");
        com.google.gson.JsonArray replace = array(f, "modifyTileNBT");
        com.google.gson.JsonObject node = location(rel);
        node.addProperty("nbt", GuideTextNbtCodec.writeTextSafeCompound(tag));
        merge.add(node);
        for (String key : tag.func_150296_c()) {
            NBTBase value = tag.func_74781_a(key);
            if (value instanceof NBTTagCompound) {
                node = location(rel);
                node.addProperty("path", key);
                node.addProperty("value", GuideTextNbtCodec.writeTextSafeCompound((NBTTagCompound) value));
                replace.add(node);
            }
        }
    }

    /**
     * Every captured block gets an air entry in one clear frame at start, plus a placement entry
     * in the stage that sequence returns for its position. Stage n shows at start + step * (n +
     * 1): with start 60, step 80 and four keys, clear is at 60 and the stages at 140, 220, 300 and
     * 380. A stage number outside the key range gets no frame, so its blocks are cleared but never
     * placed. A stage with no blocks still gets a frame with no changes.
     */
    void buildStages(int start, int step, java.util.function.ToIntFunction<TestPos> sequence, String... labelKeys) {
        java.util.Map<Integer, com.google.gson.JsonArray> stages = new java.util.LinkedHashMap<>();
        com.google.gson.JsonArray clear = new com.google.gson.JsonArray();
        NBTTagList blocks = structure.func_150295_c("blocks", 10);
        NBTTagList palette = structure.func_150295_c("palette", 10);
        for (int i = 0; i < blocks.func_74745_c(); i++) {
            NBTTagCompound block = blocks.func_150305_b(i);
            TestPos p = position(block);
            com.google.gson.JsonObject air = location(p);
            air.addProperty("block", "minecraft:air");
            air.addProperty("particles", false);
            clear.add(air);

            com.google.gson.JsonObject place = location(p);
            // The block name is taken from the palette entry that the block's state index points
            // to.
            place.addProperty(
                    "block",
                    palette.func_150305_b(block.func_74762_e("state"))
                            .func_74779_i("Name"));
            if (block.func_74764_b("meta")) place.addProperty("meta", block.func_74762_e("meta"));
            if (block.func_74764_b("nbt")) place.addProperty(
                    "nbt",
                    GuideTextNbtCodec.writeTextSafeCompound(GuideTextNbtCodec.decodeCompound(block.func_74775_l("nbt"))));
            stages.computeIfAbsent(sequence.applyAsInt(p), stage -> new com.google.gson.JsonArray())
                    .add(place);
        }

        frame(start, "clear", true).add("blockChanges", clear);
        for (int stage = 0; stage < labelKeys.length; stage++) {
            frame(start + step * (stage + 1), labelKeys[stage], true)
                    .add("blockChanges", stages.getOrDefault(stage, new com.google.gson.JsonArray()));
        }
    }

    /**
     * Nothing is written unless the ph.guideExpansionExport property names a directory, which is
     * created if needed. total is written as the scene length, apart from the keyframe times.
     */
    void save(int total) {
        String root = System.getProperty("ph.guideExpansionExport");
        if (root == null) return;
        try {
            Path dir = Path.of(root);
            Files.createDirectories(dir);
            Files.writeString(
                    dir.resolve(name + ".snbt"),
                    GuideTextNbtCodec.writeStructureSnbt(structure),
                    StandardCharsets.UTF_8);

            com.google.gson.JsonObject ponder = new com.google.gson.JsonObject();
            ponder.addProperty("$schema", "guidenh://schema/ponder.json");
            ponder.addProperty("totalTime", total);
            ponder.add("keyframes", frames);
            Files.writeString(
                    dir.resolve(name + "_ponder.json"),
                    new com.google.gson.GsonBuilder().setPrettyPrinting()
                            .disableHtmlEscaping().create().toJson(ponder) + "\n",
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError("Guide recording should save: " + name, e);
        }
    }

    /**
     * Returns the array under key, first attaching an empty one if the key is absent.
     */
    private static com.google.gson.JsonArray array(com.google.gson.JsonObject object, String key) {
        if (!object.has(key)) object.add(key, new com.google.gson.JsonArray());
        return object.getAsJsonArray(key);
    }

    private static com.google.gson.JsonObject location(TestPos p) {
        com.google.gson.JsonObject node = new com.google.gson.JsonObject();
        node.addProperty("x", p.x());
        node.addProperty("y", p.y());
        node.addProperty("z", p.z());
        return node;
    }

    private static TestPos position(NBTTagCompound block) {
        NBTBase nbt = block.func_74781_a("pos");
        if (nbt instanceof NBTTagIntArray) {
            // The int array form holds x, y and z in its first three entries.
            int[] p = ((NBTTagIntArray) nbt).func_150302_c();
            return TestPos.at(p[0], p[1], p[2]);
        }
        // Removing the head of a copy of the list yields x, y and z in turn.
        NBTTagList list = (NBTTagList) nbt.func_74737_b();
        return TestPos.at(
                ((NBTBase.NBTPrimitive) list.func_74744_a(0)).func_150287_d(),
                ((NBTBase.NBTPrimitive) list.func_74744_a(0)).func_150287_d(),
                ((NBTBase.NBTPrimitive) list.func_74744_a(0)).func_150287_d());
    }

    private static void addCoordinates(NBTTagCompound tag, TestPos p) {
        tag.func_74768_a("x", p.x());
        tag.func_74768_a("y", p.y());
        tag.func_74768_a("z", p.z());
    }
}
