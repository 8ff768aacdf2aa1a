/*
 * Game tests that build a small scene with a dual input hatch, a programming circuit provider and
 * an ME interface, then check each step of the programmed-input workflow and record it as a guide
 * animation. Both tests run `demonstrate`, which differs only in the hatch it places and in the
 * branch it takes after the hatch is fed. The provider makes a wrapped circuit from its mold
 * template, and the interface receives two processing patterns. The hatch gets the ingot and
 * circuit, and the extruder recipe is matched against what the hatch exposes. A `Scene` snapshots
 * the region first, collects one keyframe per step with optional tile NBT patches, and writes
 * files at the end, so `begin` must run before `frame` and `finish` must run last.
 */
package reobf.proghatches.gametests;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.config.Settings;
import appeng.api.config.YesNo;
import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.parts.IPartHost;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.util.AEColor;
import appeng.tile.misc.TileInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;
import com.hfstudio.guidenh.guide.internal.item.RegionWandExporter;
import com.hfstudio.guidenh.guide.internal.structure.GuideTextNbtCodec;

import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.init.Items;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;
import reobf.proghatches.gt.metatileentity.DualInputHatch;
import reobf.proghatches.gt.metatileentity.ProgrammingCircuitProvider;
import reobf.proghatches.main.Config;

/**
 * Walks through programmed inputs for a guide scene: the programming circuit provider supplies a circuit
 * wrapping a shape extruder mold, the hatch turns it into a virtual mold, and the real extruder recipe
 * runs on the result.
 */
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance", requiredMods = "guidenh")
public class ProgrammedInputGuideTests {

    /**
     * Template-relative positions, used both to place the machines and as the coordinates written
     * into frame NBT; `Scene.frame` picks between these two when it attaches a patch.
     */
    private static TestPos HATCH = TestPos.at(3, 1, 1);
    private static TestPos PROVIDER = TestPos.at(1, 1, 2);
    /**
     * Empty fluid input, so recipe matching here compares items only.
     */
    private static final FluidStack[] NO_FLUIDS = {};

    /**
     * Both tests load the same template; the 300-tick timeout must cover the provider's wait of up
     * to 120 ticks plus the single execute step.
     */
    @GameTest(template = "programmed_inputs", timeoutTicks = 300)
    public static void plainHatchUsesTheProvidedMold(GameTestHelper helper) {
        // Plain variant: the hatch programs its own slots and the recipe consumes from them
        // directly.
        demonstrate(helper, false);
    }

    @GameTest(template = "programmed_inputs", timeoutTicks = 300)
    public static void bufferedHatchKeepsTheMoldWithItsRecipe(GameTestHelper helper) {
        // Buffered variant: input sets are moved into a buffer, and the recipe is checked against
        // a copy of that buffer.
        demonstrate(helper, true);
    }

    /**
     * Places the machines and wires the provider into the ME network, then runs every check and
     * keyframe in one sequence step; `buffered` selects the hatch id, the scene name and the
     * branch taken after the hatch is fed.
     */
    private static void demonstrate(GameTestHelper h, boolean buffered) {
        ItemStack mold = ItemList.Shape_Extruder_Rod.get(1L);
        ItemStack plateMold = ItemList.Shape_Extruder_Plate.get(1L);
        ItemStack ingot = new ItemStack(Items.field_151042_j);
        ItemStack rod = GTOreDictUnificator.get(OrePrefixes.stick, Materials.Iron, 2L);
        ItemStack plate = GTOreDictUnificator.get(OrePrefixes.plate, Materials.Iron, 1L);
        // Circuit wrapping the rod mold; this is the stack the provider must emit and the one the
        // first pattern asks for.
        ItemStack circuit = reobf.proghatches.item.ItemProgrammingCircuit.wrap(mold);

        // Worked ids: buffered gives offset + 33 and plain gives offset + 1, so the hatch class
        // differs while the slot logic below stays shared.
        int id = Config.metaTileEntityOffset + (buffered ? 32 : 0) + 1;
        // The cast assumes the placed tile's meta tile entity is a `DualInputHatch` for both ids;
        // `stage` and the branch later test for the buffered subclass.
        DualInputHatch hatch = (DualInputHatch) ChancePatternTests.place(h, HATCH, id, ForgeDirection.WEST).getMetaTileEntity();
        ProgrammingCircuitProvider provider = (ProgrammingCircuitProvider) ChancePatternTests
            .place(h, PROVIDER, Config.metaTileEntityOffset + 48, ForgeDirection.NORTH).getMetaTileEntity();
        // The template must already hold a tile registered under the name "interface".
        TileInterface iface = h.assertTileEntityPresent(TileInterface.class, "interface");
        iface.setOrientation(ForgeDirection.NORTH, ForgeDirection.WEST);
        // Turns on the interface's BLOCK setting before any patterns are inserted.
        iface.getConfigManager().putSetting(Settings.BLOCK, YesNo.YES);

        // Link the provider to the ME network with a glass cable.
        TestPos cable = h.absolute(TestPos.at(1, 1, 1));
        // Puts the AE multipart block at (1, 1, 1) with metadata 0 and flags 3, so that a part
        // host tile exists there for the cast below.
        h.getWorld().func_147465_d(
            cable.x(),
            cable.y(),
            cable.z(),
            AEApi.instance()
                .definitions()
                .blocks()
                .multiPart()
                .maybeBlock()
                .get(),
            0,
            3);
        IPartHost host = (IPartHost) h.getWorld()
            .func_147438_o(cable.x(), cable.y(), cable.z());
        // With `ForgeDirection.UNKNOWN` the transparent glass cable is added as the centre part of
        // the host, joining the provider to the rest of the network.
        host.addPart(
            AEApi.instance()
                .definitions()
                .parts()
                .cableGlass()
                .stack(AEColor.Transparent, 1),
            ForgeDirection.UNKNOWN,
            null);
        // A 64k cell in drive slot 0 gives the network storage, and the extraction check later
        // depends on it.
        h.setSlot(
            "drive",
            0,
            AEApi.instance()
                .definitions()
                .items()
                .cell64k()
                .maybeStack(1)
                .get());

        // The scene name becomes the prefix of every exported file, so the two variants write
        // separate outputs.
        Scene scene = new Scene(h, buffered ? "buffered_inputs" : "programmed_inputs");
        // The checks start only after the provider's grid proxy reports active. Any exception
        // thrown inside them is rethrown as an AssertionError so the test fails instead of
        // stalling.
        h.startSequence()
            .thenWaitUntil("wait for the circuit provider", 120, () -> h
                .assertTrue(provider.getProxy().isActive(), "The provider should have a channel"))
            .thenExecute("verify and capture the programming workflow", () -> {
                try {
                    // The region is captured here, before any slot is changed, so the exported
                    // structure shows the starting state and later frames patch tile NBT on top of
                    // it.
                    scene.begin();

                    // Frame times climb from 0 to 900 within the 960-tick total that `finish`
                    // writes.
                    scene.frame(0, "overview", null);
                    h.assertTrue(provider.hasMui2Gui(), "The provider should expose its MUI2 GUI");
                    scene.frame(60, "providerGui", null);

                    // Rod mold goes into template slot 0 and plate mold into slot 1. Each change
                    // is followed by a frame carrying the provider's NBT at `PROVIDER`.
                    provider.func_70299_a(0, mold.func_77946_l());
                    scene.frame(100, "template", tag(provider.getBaseMetaTileEntity(), PROVIDER));
                    provider.func_70299_a(1, plateMold.func_77946_l());
                    scene.frame(150, "secondTemplate", tag(provider.getBaseMetaTileEntity(), PROVIDER));

                    // Only `addCraftingOption` records anything; the helper collects every pattern
                    // the provider offers so the circuit pattern can be picked out.
                    List<ICraftingPatternDetails> offered = new ArrayList<>();
                    provider.provideCrafting(new ICraftingProviderHelper() {

                        @Override
                        public void addCraftingOption(ICraftingMedium medium,
                            ICraftingPatternDetails pattern) {
                            offered.add(pattern);
                        }

                        public void setEmitable(IAEItemStack item) {}

                        public void setEmitable(IAEStack<?> stack) {}
                    });
                    // Picks the offered pattern whose first output matches the rod-mold circuit;
                    // if none matches, the template did not produce an option.
                    ICraftingPatternDetails supplied = offered.stream()
                        .filter(pattern -> ItemStack.func_77989_b(circuit, pattern.getOutputs()[0].getItemStack()))
                        .findFirst()
                        .orElseThrow(() -> new AssertionError("The template should offer its programming circuit"));
                    // The crafting inventory passed in is an empty 1x1 grid with no container.
                    h.assertTrue(
                        provider.pushPattern(supplied, new InventoryCrafting(null, 1, 1)),
                        "The provider should supply a circuit");
                    provider.returnItems();
                    // Extracting with MODULATE actually removes one circuit from storage; a null
                    // result means the pushed circuit never reached the network.
                    IAEItemStack produced = provider.getProxy()
                        .getStorage()
                        .getItemInventory()
                        .extractItems(
                            ChancePatternTests.ae(circuit, 1L),
                            Actionable.MODULATE,
                            new BaseActionSource());
                    h.assertNotNull(produced, "The generated circuit should reach ME storage");
                    // Slot 0 must still hold the mold after supplying, so the template is not used
                    // up.
                    h.assertTrue(
                        ItemStack.func_77989_b(mold, provider.func_70301_a(0)),
                        "The real mold template should stay");
                    scene.frame(200, "provided", null);

                    // First pattern: one ingot plus the rod-mold circuit gives two rods. The
                    // second, in slot 1, pairs an ingot with a plate-mold circuit to give one
                    // plate.
                    ItemStack pattern = PalladiumLineTests.Line.pattern(
                        new IAEStack<?>[] { ChancePatternTests.ae(ingot, 1L), ChancePatternTests.ae(circuit, 1L) },
                        new IAEStack<?>[] { ChancePatternTests.ae(rod, 2L) },
                        false);
                    iface.getInventoryByName("patterns").func_70299_a(0, pattern);
                    iface.getInventoryByName("patterns")
                        .func_70299_a(
                            1,
                            PalladiumLineTests.Line.pattern(
                                new IAEStack<?>[] { ChancePatternTests.ae(ingot, 1L),
                                    ChancePatternTests.ae(reobf.proghatches.item.ItemProgrammingCircuit.wrap(plateMold), 1L) },
                                new IAEStack<?>[] { ChancePatternTests.ae(plate, 1L) },
                                false));
                    // The returned frame is kept so the interface's NBT can be merged into it;
                    // `frame` itself only patches the provider or the hatch.
                    JsonObject processings = scene.frame(280, "pattern", null);
                    scene.patch(processings, TestPos.at(2, 1, 1), tag(iface, TestPos.at(2, 1, 1)));

                    // Finds the single-output extruder recipe that yields exactly two rods and
                    // accepts an ingot plus the rod mold. The false flag matches without
                    // consuming, and the inputs are copies anyway.
                    GTRecipe recipe = RecipeMaps.extruderRecipes.getAllRecipes()
                        .stream()
                        .filter(
                            r -> r.mOutputs.length == 1 && GTUtility.areStacksEqual(r.mOutputs[0], rod)
                                && r.mOutputs[0].field_77994_a == 2
                                && r.isRecipeInputEqual(false, NO_FLUIDS, new ItemStack[] { ingot.func_77946_l(),
                                    mold.func_77946_l() }))
                        .findFirst()
                        .orElseThrow(() -> new AssertionError("The guide's iron rod extrusion recipe should exist"));
                    // A mold input with stack size 0 is what the assertion treats as
                    // non-consumable, and the later checks expect the mold to survive a real
                    // consume.
                    h.assertTrue(Arrays.stream(recipe.mInputs)
                        .anyMatch(s -> s != null && s.field_77994_a == 0 && GTUtility.areStacksEqual(s, mold)),
                        "The recipe should mark the mold non-consumable");

                    stage(hatch, ingot, circuit);
                    scene.frame(360, "delivered", tag(hatch.getBaseMetaTileEntity(), HATCH));

                    // `classifyForce` must move the staged set into a buffer and return non-null,
                    // leaving the external input area empty.
                    if (hatch instanceof BufferedDualInputHatch b) {
                        h.assertNotNull(b.classifyForce(), "One complete input set should enter a buffer");
                        h.assertTrue(b.isInputEmpty(), "The external input area should be clear");
                        scene.frame(440, "buffered", tag(hatch.getBaseMetaTileEntity(), HATCH));

                        // A second identical set goes into the same buffer, so the checks below
                        // read buffer 0 and expect 2 ingots.
                        stage(hatch, ingot, circuit);
                        // Worked count: two stagings of one ingot each leave 2 ingots in buffer 0,
                        // together with the virtual mold and no wrapper.
                        h.assertNotNull(b.classifyForce(), "A repeated input set should join the same buffer");
                        h.assertEquals(
                            2L,
                            count(b.buffers.get(0).getItemInputs(), ingot),
                            "The buffer should hold two iron ingots");
                        h.assertTrue(
                            has(b.buffers.get(0).getItemInputs(), mold),
                            "The buffer should contain the virtual mold");
                        h.assertFalse(
                            has(b.buffers.get(0).getItemInputs(), circuit),
                            "The wrapper should be consumed");
                        scene.frame(600, "accumulated", tag(hatch.getBaseMetaTileEntity(), HATCH));

                        // The recipe consumes from a copy, so buffer 0 keeps its contents. On the
                        // copy, ingots go from 2 to 1 and the mold stays.
                        ItemStack[] inputs = copy(b.buffers.get(0).getItemInputs());
                        h.assertTrue(
                            recipe.isRecipeInputEqual(true, NO_FLUIDS, inputs),
                            "The real recipe should use the buffer's inputs");
                        h.assertTrue(has(inputs, mold), "Recipe consumption should keep the virtual mold");
                        h.assertEquals(1L, count(inputs, ingot), "One recipe should consume one iron ingot");
                        scene.frame(760, "bufferResult", null);
                    } else {
                        // `program` must turn the wrapped circuit in the hatch's slots into the
                        // virtual mold before the recipe is matched.
                        hatch.program();
                        h.assertTrue(has(hatch.theInv.getItemInputs(), mold), "The hatch should expose the mold");
                        h.assertFalse(
                            has(hatch.theInv.getItemInputs(), circuit),
                            "The wrapper should be consumed");
                        scene.frame(440, "programmed", tag(hatch.getBaseMetaTileEntity(), HATCH));

                        // With true the recipe consumes directly from the hatch inventory.
                        // `updateSlots` then runs before the ingot count is checked, which must
                        // come out at 0.
                        h.assertTrue(
                            recipe.isRecipeInputEqual(true, NO_FLUIDS, hatch.theInv.getItemInputs()),
                            "The real recipe should consume the programmed hatch's input");
                        hatch.updateSlots();
                        h.assertEquals(
                            0L,
                            count(hatch.theInv.getItemInputs(), ingot),
                            "The iron ingot should be consumed");
                        h.assertTrue(
                            has(hatch.theInv.getItemInputs(), mold),
                            "The virtual mold should remain");
                        scene.frame(600, "plainResult", tag(hatch.getBaseMetaTileEntity(), HATCH));

                        // Staging the plate-mold circuit and programming again must replace the
                        // rod mold rather than add a second mold.
                        stage(hatch, ingot, reobf.proghatches.item.ItemProgrammingCircuit.wrap(plateMold));
                        hatch.program();
                        h.assertTrue(
                            has(hatch.theInv.getItemInputs(), plateMold),
                            "The next pattern should select its own mold");
                        h.assertFalse(
                            has(hatch.theInv.getItemInputs(), mold),
                            "The previous mold should be replaced");
                        scene.frame(760, "switched", tag(hatch.getBaseMetaTileEntity(), HATCH));
                    }
                    scene.frame(900, "done", null);
                    // The order of these stacks must match the names array in `finish`.
                    scene.finish(ingot, rod, plate, mold, plateMold, circuit);
                } catch (Exception e) {
                    throw new AssertionError("The programmed input tutorial should execute and export", e);
                }
            })
            .thenSucceed();
    }

    /**
     * The buffered hatch takes ME stacks in input slots 0 and 1 and needs `refreshViews`
     * afterwards; the plain hatch gets copies in inventory slots 0 and 1, so the caller's stacks
     * are never shared.
     */
    private static void stage(DualInputHatch hatch, ItemStack item, ItemStack circuit) {
        if (hatch instanceof BufferedDualInputHatch b) {
            b.inputs().items[0] = ChancePatternTests.ae(item, 1L);
            b.inputs().items[1] = ChancePatternTests.ae(circuit, 1L);
            b.inputs().refreshViews();
        } else {
            hatch.func_70299_a(0, item.func_77946_l());
            hatch.func_70299_a(1, circuit.func_77946_l());
        }
    }

    /**
     * Null slots are skipped; matching goes through `GTUtility.areStacksEqual`, and stack size
     * plays no part.
     */
    private static boolean has(ItemStack[] stacks, ItemStack type) {
        return Arrays.stream(stacks)
            .anyMatch(s -> s != null && GTUtility.areStacksEqual(s, type));
    }

    /**
     * Sums stack sizes over every matching slot, so 1 and 1 spread over two slots count as 2.
     * Returns 0 when nothing matches.
     */
    private static long count(ItemStack[] stacks, ItemStack type) {
        return Arrays.stream(stacks)
            .filter(s -> s != null && GTUtility.areStacksEqual(s, type))
            .mapToLong(s -> s.field_77994_a)
            .sum();
    }

    /**
     * Copies each stack and keeps nulls in place, so the array has the same length and slot order
     * as the original.
     */
    private static ItemStack[] copy(ItemStack[] stacks) {
        return Arrays.stream(stacks)
            .map(s -> s == null ? null : s.func_77946_l())
            .toArray(ItemStack[]::new);
    }

    /**
     * Writes the tile's NBT, then replaces x, y and z with the template-relative position so the
     * tag lines up with the exported structure rather than the world.
     */
    private static NBTTagCompound tag(Object tile, TestPos pos) {
        NBTTagCompound nbt = new NBTTagCompound();
        ((TileEntity) tile).func_145841_b(nbt);
        nbt.func_74768_a("x", pos.x());
        nbt.func_74768_a("y", pos.y());
        nbt.func_74768_a("z", pos.z());
        return nbt;
    }

    /**
     * Registry name and damage joined by colons; when the stack has a tag, it is appended as a
     * third part.
     */
    private static String spec(ItemStack s) {
        return Item.field_150901_e
            .func_148750_c(s.func_77973_b()) + ":" + s.func_77960_j() + (s.func_77942_o() ? ":" + s.func_77978_p()
                : "");
    }

    /**
     * Collects the guide animation for one test run: a structure snapshot, keyframes in call
     * order, and the files written from them.
     */
    static final class Scene {

        final GameTestHelper helper;
        final String name;
        final JsonArray frames = new JsonArray();
        /**
         * Null until `begin` runs; `finish` writes it out, so calling `finish` without `begin` has
         * no structure to write.
         */
        NBTTagCompound structure;

        Scene(GameTestHelper helper, String name) {
            this.helper = helper;
            this.name = name;
        }

        /**
         * Exports the 5 by 3 by 4 region from the template origin and parses it back. Every block
         * entry that carries tile NBT then has its x, y and z reset to that block's own position
         * in the structure.
         */
        void begin() throws Exception {
            TestPos origin = helper.absolute(TestPos.at(0, 0, 0));
            String snbt = RegionWandExporter
                .exportRegionAsStructureSnbt(helper.getWorld(), origin.x(), origin.y(), origin.z(), 5, 3, 4);
            structure = GuideTextNbtCodec.readStructureNbt(snbt.getBytes(StandardCharsets.UTF_8));
            NBTTagList blocks = structure.func_150295_c("blocks", 10);
            for (int i = 0; i < blocks.func_74745_c(); i++) {
                NBTTagCompound b = blocks.func_150305_b(i);
                if (b.func_74764_b("nbt")) {
                    int[] p = pos(b);
                    NBTTagCompound t = b.func_74775_l("nbt");
                    t.func_74768_a("x", p[0]);
                    t.func_74768_a("y", p[1]);
                    t.func_74768_a("z", p[2]);
                }
            }
        }

        /**
         * Builds one keyframe: the time, a label key and a text note, both derived from `key`.
         * When NBT is given, the frame merges it into the tile.
         */
        JsonObject frame(int time, String key, NBTTagCompound nbt) {
            JsonObject f = new JsonObject();
            f.addProperty("time", time);
            f.addProperty("labelKey", "proghatches.guide.input.label." + key);
            JsonObject text = new JsonObject();
            text.addProperty("type", "text");
            text.addProperty("textKey", "proghatches.guide.input." + key);
            text.addProperty("independent", true);
            text.addProperty("yOffset", 1000);
            text.addProperty("maxWidth", 250);
            text.addProperty("color", "0xFF7FC47F");
            JsonArray notes = new JsonArray();
            notes.add(text);
            // Only the "template" frame adds a right-click input marker at (1.5, 2.0, 2.5) showing
            // the rod mold.
            if (key.equals("template")) {
                JsonObject click = new JsonObject();
                click.addProperty("type", "input");
                click.addProperty("x", 1.5);
                click.addProperty("y", 2.0);
                click.addProperty("z", 2.5);
                click.addProperty("inputType", "rmb");
                click.addProperty("item", spec(ItemList.Shape_Extruder_Rod.get(1L)));
                notes.add(click);
            }
            f.add("annotations", notes);
            if (nbt != null) {
                // Worked choice: "template" and "secondTemplate" patch at `PROVIDER`; every other
                // key that passes NBT patches at `HATCH`.
                patch(f, key.equals("template") || key.equals("secondTemplate") ? PROVIDER : HATCH, nbt);
            }
            frames.add(f);
            return f;
        }

        /**
         * Adds two operation lists at position `p`: one merge of the whole compound, and one
         * replace per child compound keyed by its tag name. A second call on the same frame
         * overwrites both lists.
         */
        void patch(JsonObject frame, TestPos p, NBTTagCompound nbt) {
            JsonObject change = new JsonObject();
            change.addProperty("x", p.x());
            change.addProperty("y", p.y());
            change.addProperty("z", p.z());
            change.addProperty("nbt", GuideTextNbtCodec.writeTextSafeCompound(nbt));
            JsonArray ops = new JsonArray();
            ops.add(change);
            frame.add("mergeTileNBT", ops);

            JsonArray replace = new JsonArray();
            // Only compound children get a replace operation; primitive tags such as x, y and z
            // reach the tile only through the merge.
            for (String key : nbt.func_150296_c()) {
                NBTBase base = nbt.func_74781_a(key);
                if (base instanceof NBTTagCompound child) {
                    JsonObject op = new JsonObject();
                    op.addProperty("x", p.x());
                    op.addProperty("y", p.y());
                    op.addProperty("z", p.z());
                    op.addProperty("path", key);
                    op.addProperty("value", GuideTextNbtCodec.writeTextSafeCompound(child));
                    replace.add(op);
                }
            }
            frame.add("modifyTileNBT", replace);
        }

        /**
         * Does nothing unless the `ph.inputGuideExport` property is set. Otherwise it creates the
         * directory and writes the structure, the keyframes and the item specs under the scene
         * name.
         */
        void finish(ItemStack... items) throws Exception {
            String output = System.getProperty("ph.inputGuideExport");
            if (output == null) {
                return;
            }
            Path dir = Path.of(output);
            Files.createDirectories(dir);
            Files.writeString(
                dir.resolve(name + ".snbt"),
                GuideTextNbtCodec.writeStructureSnbt(structure),
                StandardCharsets.UTF_8);

            JsonObject root = new JsonObject();
            root.addProperty("$schema", "guidenh://schema/ponder.json");
            // Total time 960 leaves room after the last frame at 900.
            root.addProperty("totalTime", 960);
            root.add("keyframes", frames);
            Gson gson = new GsonBuilder().setPrettyPrinting()
                .create();
            Files.writeString(dir.resolve(name + "_ponder.json"), gson.toJson(root) + "\n", StandardCharsets.UTF_8);

            JsonObject ids = new JsonObject();
            // `items` must hold at least six stacks in this order; fewer throws an index error
            // after the first two files are already written.
            String[] names = { "ingot", "rod", "plate", "mold", "plateMold", "circuit" };
            for (int i = 0; i < names.length; i++) {
                ids.addProperty(names[i], spec(items[i]));
            }
            Files.writeString(dir.resolve(name + "_items.json"), gson.toJson(ids) + "\n", StandardCharsets.UTF_8);
        }

        /**
         * Reads a block position that is stored either as an int array or as a list of numeric
         * tags.
         */
        private static int[] pos(NBTTagCompound b) {
            NBTBase raw = b.func_74781_a("pos");
            if (raw instanceof NBTTagIntArray intArray) {
                return intArray.func_150302_c();
            }
            // Work on a copy and take entries off its front one by one.
            NBTTagList l = (NBTTagList) raw.func_74737_b();
            int[] p = new int[l.func_74745_c()];
            for (int i = 0; i < p.length; i++) {
                p[i] = ((NBTBase.NBTPrimitive) l.func_74744_a(0)).func_150287_d();
            }
            return p;
        }
    }
}
