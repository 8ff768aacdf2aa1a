/*
 * Game tests for a programmable dual input hatch that holds input amounts beyond the int range
 * while int-sized views (fluid packets, tanks, IInventory, item handlers, MUI slots, AE adaptors)
 * stay bounded. Most tests build the sifter multiblock through ChancePatternTests, stop the
 * controller, then push crafting patterns made by PalladiumLineTests.Line.pattern into the hatch
 * with an MEInventoryCrafting table from the table helper. Results are checked by reading private
 * buffer arrays through the reflective field helper, and the recipe ratio comes from
 * getPossibleCopies through ratio, where a negative numerator is reported as broken. Save/load is
 * exercised with buffer toTag/fromTag, whole-tile NBT via restore, and hand-built legacy NBT.
 */
package reobf.proghatches.gametests;

import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.container.ContainerNull;
import appeng.util.InventoryAdaptor;
import appeng.util.inv.MEInventoryCrafting;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;

import codechicken.nei.ItemStackMap;

import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.utils.item.PlayerMainInvWrapper;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.cleanroommc.modularui.widgets.slot.SlotGroup;
import com.glodblock.github.common.item.ItemFluidPacket;
import com.glodblock.github.loader.ItemAndBlockHolder;
import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;
import com.gtnewhorizons.horizonqa.api.gt.Multiblock;
import com.mojang.authlib.GameProfile;

import gregtech.api.enums.GTValues;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;

import gtPlusPlus.core.material.MaterialsElements;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTank;

import org.apache.commons.lang3.tuple.Pair;

import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;
import reobf.proghatches.gt.metatileentity.DualInputHatch;
import reobf.proghatches.gt.metatileentity.PatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.bufferutil.FluidTankG;
import reobf.proghatches.gt.metatileentity.bufferutil.ItemStackG;
import reobf.proghatches.gt.metatileentity.util.AEInputBuffer;
import reobf.proghatches.gt.metatileentity.util.AEInputFluidTank;
import reobf.proghatches.gt.metatileentity.util.AEInputItemHandler;
import reobf.proghatches.gt.metatileentity.util.AEInputSlot;
import reobf.proghatches.gt.metatileentity.util.LongStacks;
import reobf.proghatches.gt.metatileentity.util.PushStaging;
import reobf.proghatches.main.Config;

/**
 * Regression coverage for the mixed-width path: exact long fluid stacks are preserved while integer-capacity
 * containers and automation adapters keep using their bounded views.
 */
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance")
public class LongInputBufferTests {

    /**
     * Multiplier 8192 gives 147456 * 8192 = 1207959552 mB of the large fluid, which still fits
     * below Integer.MAX_VALUE (2147483647).
     */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void belowIntLimit(GameTestHelper h) {
        run(h, 8192, 1, false);
    }

    /**
     * Multiplier 16384 gives 147456 * 16384 = 2415919104 mB, the first power of two whose
     * large-fluid amount exceeds Integer.MAX_VALUE.
     */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void firstPowerOfTwoAboveIntLimit(GameTestHelper h) {
        run(h, 16384, 1, false);
    }

    /**
     * Multiplier 32768 gives 147456 * 32768 = 4831838208 mB, the amount the other tests in this
     * class reuse.
     */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void screenshotMultiplier(GameTestHelper h) {
        run(h, 32768, 1, false);
    }

    /**
     * Three copies of the 32768 pattern go through pushPatternMulti, so 3 * 4831838208 =
     * 14495514624 mB must be buffered and 3 * 32768 runs counted.
     */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void screenshotMultiplierMultiPush(GameTestHelper h) {
        run(h, 32768, 3, false);
    }

    /**
     * Pushes the multiplied pattern, consumes one run, reloads the buffer, consumes the rest, and
     * checks exact accounting at each stage. multiplier must be a power of two, because the
     * optimizer is handed its exponent; copies selects pushPattern (1) or pushPatternMulti (more);
     * legacyClamp replaces the large fluid with its int-clipped packet amount before pushing.
     */
    static void run(GameTestHelper h, int multiplier, int copies, boolean legacyClamp) {
        ChancePatternTests.buildSifter(h, true, Config.metaTileEntityOffset + 179);
        PatternDualInputHatch hatch = h.gtnh().metaTileEntity(ChancePatternTests.HATCH);
        MTEMultiBlockBase controller = h.gtnh().multiBlockController(ChancePatternTests.SIFTER);
        // The controller is stopped here, so the only consumption the test expects is that done by
        // the explicit consume calls below.
        controller.getBaseMetaTileEntity().disableWorking();
        hatch.skipActiveCheck = true;
        // These are the real item and fluid inputs of the screenshot recipe.
        final int[] counts = {8, 8, 8, 4, 6, 6, 6, 6, 36, 6, 6, 6};
        final ItemStack[] items = new ItemStack[counts.length];
        // Index 2 is the large fluid (147456 mB per run); later checks find it by comparing
        // against fluids[2].
        final FluidStack[] fluids = {MaterialsElements.STANDALONE.RHUGNOR.getFluidStack(2304),
                Materials.Creon.getMolten(2304L), MaterialsElements.STANDALONE.ADVANCED_NITINOL.getFluidStack(147456)};
        List<IAEStack<?>> inputs = new ArrayList<>();
        // Each stack uses damage value i, so the twelve item inputs are distinct AE types with the
        // listed counts.
        for (int i = 0; i < counts.length; i++) {
            items[i] = new ItemStack(Blocks.field_150325_L, counts[i], i);
            inputs.add(AEItemStack.create(items[i]));
        }
        for (FluidStack f : fluids) {
            h.assertNotNull(f, "The real recipe fluid should exist");
            inputs.add(AEFluidStack.create(f));
        }
        ItemStack raw = PalladiumLineTests.Line.pattern(inputs.toArray(new IAEStack<?>[0]),
                new IAEStack<?>[] { AEItemStack.create(new ItemStack(Blocks.field_150359_w)) },
                false);
        ICraftingPatternDetails base = ((ICraftingPatternItem) raw.func_77973_b()).getPatternForItem(raw, h.getWorld());
        h.assertNotNull(base, "The fluid pattern should decode");

        // The pattern starts at multiplier 1 in slot 0; optimize then receives the exponent, for
        // example numberOfTrailingZeros(32768) = 15, and the private multiplier array is read back
        // to confirm it became 2^15 = 32768.
        hatch.getPatterns().func_70299_a(0, raw);
        hatch.setPatternMultiplier(0, 1);
        ItemStackMap<Pair<Object, Integer>> lookup = new ItemStackMap<>();
        lookup.put(raw, Pair.of(hatch, Integer.numberOfTrailingZeros(multiplier)));
        hatch.optimize(lookup);
        int actualMultiplier = ((int[]) field(hatch, "multiplier"))[0];
        h.assertEquals(multiplier, actualMultiplier, "The real optimizer should apply the requested power of two");
        // Wrapping the decoded pattern scales every condensed input by the multiplier, e.g. the
        // large fluid becomes 147456 * 32768 = 4831838208 mB, which the assertion after the loop
        // confirms.
        ICraftingPatternDetails pattern = new PatternDualInputHatch.MultipliedPattern(base, actualMultiplier);
        IAEStack<?>[] pushed = pattern.getCondensedAEInputs();
        // One crafting slot per condensed input. Reading a slot back yields an ItemStack view, in
        // which fluids appear as ItemFluidPacket items whose FluidStack amount is an int.
        MEInventoryCrafting table = new MEInventoryCrafting(new ContainerNull(), pushed.length, 1);
        long packetFull = 0;
        long packetInt = 0;
        for (int i = 0; i < pushed.length; i++) {
            table.setInventorySlotContents(i, pushed[i].copy());
            ItemStack view = table.func_70301_a(i);
            if (view != null && view.func_77973_b() instanceof ItemFluidPacket) {
                FluidStack clipped = ItemFluidPacket.getFluidStack(view);
                if (clipped.isFluidEqual(fluids[2])) {
                    // packetFull keeps the long size from the AE stack, while packetInt keeps the
                    // int amount carried by the packet view of the same slot.
                    packetFull = pushed[i].getStackSize();
                    packetInt = clipped.amount;
                }
                // Reproduce the int truncation of the fluid packet when requested.
                if (legacyClamp) table.setInventorySlotContents(i, AEFluidStack.create(clipped));
            }
        }
        h.assertEquals(147456L * multiplier, packetFull, "The original AE fluid stack should retain the long amount");

        // pushPatternMulti returns an int array whose first entry is taken as the accepted copy
        // count; an empty array counts as zero accepted.
        int accepted;
        if (copies == 1) {
            accepted = hatch.pushPattern(pattern, table) ? 1 : 0;
        } else {
            int[] result = hatch.pushPatternMulti(pattern, table, copies);
            accepted = result.length == 0 ? 0 : result[0];
        }
        h.assertEquals(copies, accepted, "The hatch should accept all pushed copies");
        // The test needs the buffer the push filled; orElseThrow fails the test if every buffer is
        // still empty.
        BufferedDualInputHatch.DualInvBuffer buffer = hatch.buffers.stream()
                .filter(b -> !b.isEmpty()).findFirst().orElseThrow();
        FluidTankG[] stored = (FluidTankG[]) field(buffer, "mStoredFluidInternal");
        IAEFluidStack[] single = (IAEFluidStack[]) field(buffer, "mStoredFluidInternalSingle");
        // Without clamping this is packetFull * copies, e.g. 4831838208 * 3 = 14495514624 mB; with
        // clamping only the int packet amount per copy was pushed.
        long expectedNitinol = (legacyClamp ? packetInt : packetFull) * copies;
        h.assertEquals(expectedNitinol, total(stored, fluids[2]), "Pushed fluid should be accounted exactly");
        NBTTagCompound before = ratio(hatch, buffer);
        h.assertEquals(0L, before.func_74763_f("broken"), "Freshly pushed inputs agree with their recorded recipe");

        // The unmultiplied recipe, so one run consumes exactly 8, 8, 8, 4, ... items, 2304 mB of
        // each small fluid and 147456 mB of the large one.
        GTRecipe recipe = GTValues.RA.stdBuilder()
                .itemInputs(items).fluidInputs(fluids).itemOutputs(new ItemStack(Blocks.field_150359_w))
                .duration(200).eut(8).build().get();
        consume(h, hatch, controller, buffer, recipe, 1);
        h.assertEquals(expectedNitinol - 147456L, total(stored, fluids[2]), "One run consumes exactly one recipe");
        NBTTagCompound after = ratio(hatch, buffer);
        h.assertEquals(0L, after.func_74763_f("broken"), "Consuming part of a multiplied pattern must preserve its ratio");
        // For multiplier 32768 and three copies, num = 98304 - 1 = 98303 remaining runs over den =
        // 32768 runs per pattern.
        h.assertEquals((long) multiplier * copies - 1, after.func_74763_f("num"), "The remaining numerator is exact");
        h.assertEquals(multiplier, after.func_74763_f("den"), "The denominator is the pattern multiplier");
        // The recorded recipe (the Single array) must hold the full long amount in logical slot 2,
        // with no overflow spilled into slot 3.
        h.assertEquals(147456L * multiplier, single[2].getStackSize(),
                "One logical fluid slot holds the entire recipe amount");
        h.assertNull(single[3], "The large fluid must not occupy additional logical slots");

        // Round-trips the buffer through its own NBT; the tank array is read again afterwards so
        // later totals read whatever array the buffer now holds.
        NBTTagCompound snapshot = buffer.toTag();
        buffer.fromTag(snapshot);
        h.assertEquals(0L, ratio(hatch, buffer).func_74763_f("broken"), "The remaining ratio survives save/load");
        stored = (FluidTankG[]) field(buffer, "mStoredFluidInternal");
        // Runs left after the first one: without clamping multiplier * copies - 1, e.g. 98303;
        // with clamping only as many runs as the clipped packet amount covers, minus one. The
        // value fits the int cast below.
        long remaining = legacyClamp ? packetInt / 147456 - 1 : (long) multiplier * copies - 1;
        consume(h, hatch, controller, buffer, recipe, (int) remaining);
        long finalFluid = total(stored, fluids[2]);
        long finalItems = 0;
        // Sums every stored item chunk so the final check covers all item slots, not just one.
        for (ItemStackG s : (ItemStackG[]) field(buffer, "mStoredItemInternal")) if (s != null) finalItems += s.stackSize();
        if (!legacyClamp) {
            h.assertEquals(0L, finalFluid, "All supplied fluid should be consumed without loss");
            h.assertEquals(0L, finalItems, "All supplied items should be consumed");
        } else {
            // A truncated fluid packet leaves extra items behind.
            h.assertTrue(finalItems > 0, "Clamping leaves unmatched item inputs");
        }

        // Collects the logical-slot sizes of the large fluid for the diagnostic line, comma
        // separated.
        StringBuilder chunks = new StringBuilder();
        for (IAEFluidStack t : single) if (t != null && t.getFluidStack().isFluidEqual(fluids[2])) chunks.append(t.getStackSize()).append(",");
        System.out.println("[LongInputBuffer] multiplier=" + multiplier + " copies=" + copies
                + " legacyClamp=" + legacyClamp
                + " packetLong=" + packetFull + " packetInt=" + packetInt
                + " nitinolLockedChunks=" + chunks
                + " initial=" + before + " afterOne=" + after + " finalNitinol=" + finalFluid
                + " finalItemCount=" + finalItems);
        h.succeed();
    }

    /**
     * Loads NBT in the old split-int layout and checks that migration joins the recipe chunks, keeps the remaining
     * amounts, and that the migrated locked recipe accepts a new multiplied push.
     */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void legacySplitRecipeKeepsRemaindersAndMatchesNewPush(GameTestHelper h) {
        // Builds NBT in the old layout by hand: slot counts under "i" and "f", lock flags, the
        // recipe copy under the ...Single keys and the remaining stock under the plain keys, then
        // loads it with fromTag.
        PatternDualInputHatch hatch = hatch(h);
        BufferedDualInputHatch.DualInvBuffer buffer = hatch.buffers.get(0);
        NBTTagCompound legacy = new NBTTagCompound();
        legacy.func_74768_a("i", buffer.itemSlots);
        legacy.func_74768_a("f", buffer.fluidSlots);
        legacy.func_74757_a("recipeLocked", true);
        legacy.func_74757_a("lock", true);
        ItemStack item = new ItemStack(Blocks.field_150325_L, 262144, 14);
        legacy.func_74782_a("mStoredItemInternalSingle0", DualInputHatch.writeToNBT(item, new NBTTagCompound()));
        // The remaining stock is one run of 8 items less than the recorded 262144 = 8 * 32768, so
        // the old recipe has been consumed once.
        item.field_77994_a -= 8;
        legacy.func_74782_a("mStoredItemInternal0", ItemStackG.neo(item).writeToNBT(new NBTTagCompound()));
        ItemStack circuit = GTUtility.getIntegratedCircuit(9);
        // The circuit is kept at size zero at index buffer.itemSlots, as a configuration input that is
        // never consumed.
        circuit.field_77994_a = 0;
        legacy.func_74782_a("mStoredItemInternal" + buffer.itemSlots, ItemStackG.neo(circuit).writeToNBT(new NBTTagCompound()));
        FluidStack fluid = MaterialsElements.STANDALONE.ADVANCED_NITINOL.getFluidStack(1);
        // The old layout split the recipe fluid across int-sized chunks: 2147483647 + 2147483647 +
        // 536870914 = 4831838208 mB, i.e. 147456 * 32768.
        int[] amounts = {Integer.MAX_VALUE, Integer.MAX_VALUE, 536870914};
        for (int i = 0; i < amounts.length; i++) {
            FluidStack chunk = fluid.copy();
            chunk.amount = amounts[i];
            legacy.func_74782_a("mStoredFluidInternalSingle" + i,
                    new FluidTank(chunk, Integer.MAX_VALUE).writeToNBT(new NBTTagCompound()));
            // Only the first remaining-stock chunk is reduced by one run (147456 mB); the recipe
            // chunk was already written to NBT, so it keeps the full amount.
            if (i == 0) chunk.amount -= 147456;
            FluidTankG actual = new FluidTankG();
            actual.setFluid(chunk);
            legacy.func_74782_a("mStoredFluidInternal" + i, actual.writeToNBT(new NBTTagCompound()));
        }
        buffer.fromTag(legacy);

        h.assertTrue(buffer.lock && buffer.recipeLocked, "Old locked flags survive migration");
        IAEFluidStack[] singles = (IAEFluidStack[]) field(buffer, "mStoredFluidInternalSingle");
        // The three recipe chunks must be joined into one long stack of 4831838208 in slot 0.
        h.assertEquals(4831838208L, singles[0].getStackSize(), "The old split recipe is joined");
        h.assertNull(singles[1], "Old split slots are freed");
        // Remaining stock is 4831838208 - 147456 = 4831690752 mB, exactly one run less than the
        // joined recipe.
        h.assertEquals(4831690752L, total((FluidTankG[]) field(buffer, "mStoredFluidInternal"), fluid),
                "Only saved remaining fluid is migrated");
        // 32768 runs recorded minus the one consumed leaves num = 32767.
        h.assertEquals(32767L, ratio(hatch, buffer).func_74763_f("num"), "The partly consumed old recipe is consistent");
        ItemStackG[] actualItems = (ItemStackG[]) field(buffer, "mStoredItemInternal");
        h.assertEquals(0L, actualItems[buffer.itemSlots].stackSize(), "The non-consumable circuit stays zero-sized");
        h.assertEquals(9L, actualItems[buffer.itemSlots].getStack().func_77960_j(), "The circuit configuration survives");
        NBTTagCompound once = buffer.toTag();
        buffer.fromTag(once);
        h.assertEquals(once, buffer.toTag(), "Migrating and reloading is idempotent");

        // The same item object was reduced by 8 above, so its size is restored to the full recipe
        // count before building the new push.
        item.field_77994_a = 262144;
        IAEStack<?>[] inputs = { AEItemStack.create(item), LongStacks.fluid(fluid, 4831838208L) };
        ICraftingPatternDetails details = details(h, inputs);
        h.assertTrue(hatch.pushPattern(details, table(inputs)), "The migrated locked buffer accepts the new logical recipe");
        h.assertTrue(hatch.buffers.get(0) == buffer && hatch.buffers.get(1).isEmpty(), "The same old buffer is reused");
        // Adding a fresh 32768-run batch to the 32767 left gives 65535, showing the consumed run
        // is not recreated.
        h.assertEquals(65535L, ratio(hatch, buffer).func_74763_f("num"), "The new batch is added without recreating consumed input");
        h.succeed();
    }

    /** Old data that was already clipped stays inconsistent instead of being filled up during migration. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void oldClippedRecipeIsNotRepairedByInventingFluid(GameTestHelper h) {
        // Same old layout as the previous test, but the recipe fluid was stored as a single chunk
        // already clipped to Integer.MAX_VALUE.
        PatternDualInputHatch hatch = hatch(h);
        BufferedDualInputHatch.DualInvBuffer buffer = hatch.buffers.get(0);
        NBTTagCompound legacy = new NBTTagCompound();
        legacy.func_74768_a("i", buffer.itemSlots);
        legacy.func_74768_a("f", buffer.fluidSlots);
        legacy.func_74757_a("recipeLocked", true);
        // Stock is 262136 items against a recorded 262144, i.e. one 8-item run consumed.
        ItemStack item = new ItemStack(Blocks.field_150325_L, 262136, 14);
        legacy.func_74782_a("mStoredItemInternal0", ItemStackG.neo(item).writeToNBT(new NBTTagCompound()));
        item.field_77994_a = 262144; // shortage of 8
        legacy.func_74782_a("mStoredItemInternalSingle0", DualInputHatch.writeToNBT(item, new NBTTagCompound()));
        FluidStack fluid = MaterialsElements.STANDALONE.ADVANCED_NITINOL.getFluidStack(Integer.MAX_VALUE);
        legacy.func_74782_a("mStoredFluidInternalSingle0",
                new FluidTank(fluid, Integer.MAX_VALUE).writeToNBT(new NBTTagCompound()));
        fluid.amount -= 147456; // shortage of one recipe run
        FluidTankG actual = new FluidTankG();
        actual.setFluid(fluid);
        legacy.func_74782_a("mStoredFluidInternal0", actual.writeToNBT(new NBTTagCompound()));

        buffer.fromTag(legacy);
        // 2147483647 - 147456 = 2147336191 mB must come through unchanged; migration may not top
        // it up to match the recipe.
        h.assertEquals(2147336191L, total((FluidTankG[]) field(buffer, "mStoredFluidInternal"), fluid),
                "Clipped data is not replenished during migration");
        h.assertEquals(1L, ratio(hatch, buffer).func_74763_f("broken"), "A genuine old shortage remains inconsistent");
        h.succeed();
    }

    /** Long items and pending inputs must survive bounded views, extraction and buffer reload. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void largeItemsAndPendingInputsSurviveViewsAndReload(GameTestHelper h) {
        // The item carries an NBT tag so the test can check that long handling keeps item
        // identity, not just counts.
        PatternDualInputHatch hatch = hatch(h);
        ItemStack item = new ItemStack(Blocks.field_150325_L, 1, 15);
        item.func_77982_d(new NBTTagCompound());
        item.func_77978_p().func_74778_a("identity", "long-item");
        FluidStack fluid = MaterialsElements.STANDALONE.ADVANCED_NITINOL.getFluidStack(1);
        long amount = 4831838208L;
        IAEStack<?>[] batch = {LongStacks.item(item, amount), LongStacks.fluid(fluid, amount)};

        // Real pending input is stored as full long stacks and mirrored only to bounded compatibility views.
        PushStaging.logical(table(batch), Long.MAX_VALUE, slot -> slot < 32, Long.MAX_VALUE, 32)
                .stageInto(hatch.inputs());
        AEInputBuffer pending = hatch.inputs();
        h.assertEquals(amount, pending.items[0].getStackSize(), "External item input is a long quantity");
        h.assertEquals(amount, pending.fluids[0].getStackSize(), "External fluid input is a long quantity");
        // Save, clear, load and sync must yield identical NBT; a difference would mean the bounded
        // view was added on top of the full amount.
        NBTTagCompound saved = pending.save();
        pending.clear();
        pending.load(saved);
        pending.sync();
        h.assertEquals(saved, pending.save(), "Reloading must not add the bounded legacy view a second time");

        // Bounded automation extraction reports what it removed and updates the full-width backing.
        ItemStack taken = hatch.getInventoryHandler().extractItem(0, 64, false);
        h.assertEquals(64L, taken.field_77994_a, "The inventory adapter extracts a bounded stack");
        // Draining through the hatch's tank array changes only the bounded view; sync is called
        // afterwards to fold the change into the long stack.
        hatch.mStoredFluid[0].drain(1000, true);
        pending.sync();
        h.assertEquals(amount - 64L, pending.items[0].getStackSize(), "Item extraction deducts from the full amount");
        h.assertEquals(amount - 1000L, pending.fluids[0].getStackSize(), "Tank draining deducts from the full amount");
        h.assertEquals("long-item", pending.items[0].getItemStack().func_77978_p().func_74779_i("identity"),
                "Item NBT is retained");
        // Clears the pending stock so the pattern push below starts from an empty staging area.
        pending.clear();

        // Push a real long-item pattern and verify locked internal chunks round-trip.
        ICraftingPatternDetails details = details(h, batch);
        h.assertTrue(hatch.pushPattern(details, table(batch)), "A long item batch should be accepted");
        BufferedDualInputHatch.DualInvBuffer buffer = hatch.buffers.get(0);
        // The locked recipe copy keeps one long count in slot 0; slot 1 staying null shows no
        // split into int chunks.
        IAEItemStack[] singles = (IAEItemStack[]) field(buffer, "mStoredItemInternalSingle");
        h.assertEquals(amount, singles[0].getStackSize(), "The locked item recipe stores a long count");
        h.assertNull(singles[1], "A long item occupies one logical slot");
        NBTTagCompound snapshot = buffer.toTag();
        buffer.fromTag(snapshot);
        h.assertEquals(snapshot, buffer.toTag(), "Internal chunks and long item recipe survive reload");
        h.assertEquals(amount, ((ItemStackG[]) field(buffer, "mStoredItemInternal"))[0].stackSize(),
                "All item chunks are retained");
        h.succeed();
    }

    /** Inputs above the int limit or beyond the slot count are rejected without changing the staged stock. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void rejectsUnrepresentableInputsWithoutMutation(GameTestHelper h) {
        PatternDualInputHatch hatch = hatch(h);
        // With the int limit on, one item above Integer.MAX_VALUE (2147483648) must be refused as
        // a single logical slot.
        hatch.restrictToInt = true;
        IAEStack<?>[] batch = {LongStacks.item(new ItemStack(Blocks.field_150325_L), 2147483648L)}; // Int.max + 1
        ICraftingPatternDetails details = details(h, batch);
        h.assertFalse(hatch.pushPattern(details, table(batch)),
                "The configured int limit rejects a larger logical slot");
        h.assertTrue(hatch.isInputEmpty(), "Rejected input leaves no staged stock");

        hatch.restrictToInt = false;
        // Thirty-three stacks of one block that differ only by an NBT "slot" value are distinct
        // types; the table is pushed against the earlier one-item pattern details.
        IAEStack<?>[] tooMany = new IAEStack<?>[33];
        for (int i = 0; i < tooMany.length; i++) {
            ItemStack item = new ItemStack(Blocks.field_150325_L);
            item.func_77982_d(new NBTTagCompound());
            item.func_77978_p().func_74768_a("slot", i);
            tooMany[i] = AEItemStack.create(item);
        }
        h.assertFalse(hatch.pushPattern(details, table(tooMany)), "Too many distinct inputs are rejected atomically");
        h.assertTrue(hatch.isInputEmpty(), "Rejected input preserves the empty staging area");
        h.succeed();
    }

    /** Let the actual multiblock consume a long buffered recipe. */
    @GameTest(template = "sifter", timeoutTicks = 600)
    public static void realMultiblockConsumesLongInventory(GameTestHelper h) {
        // Unlike the other tests, the controller is left running so the real multiblock processes
        // the buffered inputs.
        Multiblock sifter = ChancePatternTests.buildSifter(h, true, Config.metaTileEntityOffset + 179);
        PatternDualInputHatch hatch = h.gtnh().metaTileEntity(ChancePatternTests.HATCH);
        hatch.skipActiveCheck = true;
        ItemStack item = new ItemStack(Blocks.field_150399_cn, 8, 5);
        FluidStack fluid = MaterialsElements.STANDALONE.ADVANCED_NITINOL.getFluidStack(147456);
        h.gtnh().withTestRecipe(sifter, GTValues.RA.stdBuilder().itemInputs(item).fluidInputs(fluid)
                .itemOutputs(new ItemStack(Blocks.field_150359_w)).duration(20).eut(8));
        // 262144 = 8 * 32768 items and 4831838208 = 147456 * 32768 mB, i.e. 32768 runs of the test
        // recipe.
        IAEStack<?>[] input = {LongStacks.item(item, 262144L), LongStacks.fluid(fluid, 4831838208L)};
        h.assertTrue(hatch.pushPattern(details(h, input), table(input)), "The multiplied recipe is accepted");
        BufferedDualInputHatch.DualInvBuffer buffer = hatch.buffers.get(0);
        h.startSequence()
                .thenWaitUntil("wait for real GT processing", 500, () -> {
                    long left = ((ItemStackG[]) field(buffer, "mStoredItemInternal"))[0].stackSize();
                    h.assertTrue(left < 262144, "The actual multiblock must consume input");
                    // Runs completed so far are inferred from the items consumed, 8 per run; the
                    // fluid must then equal 147456 * (32768 - runs), computed in long because runs
                    // is long.
                    long runs = (262144 - left) / 8;
                    h.assertEquals(147456 * (32768 - runs),
                            total((FluidTankG[]) field(buffer, "mStoredFluidInternal"), fluid),
                            "GT consumes the matching fluid quantity");
                    h.assertEquals(0L, ratio(hatch, buffer).func_74763_f("broken"),
                            "Real GT consumption preserves the recorded ratio");
                })
                .thenSucceed();
    }

    /** Exercise whole-TileEntity loading of both pending external inventory and legacy external inventory. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void wholeTileLoadsOldAndNewExternalInventory(GameTestHelper h) {
        // Checks full tile-entity save and load, first for the current pending-input format, then
        // for hand-built old external inventory chunks.
        PatternDualInputHatch hatch = hatch(h);
        long amount = 4831838208L;
        ItemStack item = new ItemStack(Blocks.field_150325_L, 1, 12);
        FluidStack fluid = MaterialsElements.STANDALONE.ADVANCED_NITINOL.getFluidStack(1);
        PushStaging.logicalParts(Arrays.asList(PushStaging.Part.item(item, amount), PushStaging.Part.fluid(fluid, amount)),
                Long.MAX_VALUE, i -> i < 32, Long.MAX_VALUE, 32).stageInto(hatch.inputs());
        // Writes the whole base tile entity to NBT, including the hatch's pending long inputs.
        NBTTagCompound saved = new NBTTagCompound();
        ((TileEntity) hatch.getBaseMetaTileEntity()).func_145841_b(saved);
        PatternDualInputHatch restored = restore(h, saved);
        h.assertEquals(amount, restored.inputs().items[0].getStackSize(), "Whole-tile loading retains long external items");
        h.assertEquals(amount, restored.inputs().fluids[0].getStackSize(), "Whole-tile loading retains long external fluids");
        NBTTagCompound second = new NBTTagCompound();
        ((TileEntity) restored.getBaseMetaTileEntity()).func_145841_b(second);
        // A second save/load cycle of the restored tile must not add the int view to the long
        // amount again.
        PatternDualInputHatch twice = restore(h, second);
        h.assertEquals(amount, twice.inputs().items[0].getStackSize(), "Repeated whole-tile loading cannot duplicate the int view");

        // Turns the saved tag into the old format: drops the current pending-buffer entry and
        // rebuilds item and fluid chunks as int-sized entries.
        saved.func_82580_o("aeInputBuffer");
        saved.func_74782_a("Inventory", new NBTTagList());
        // 2147483647 + 2147483647 + 536870914 = 4831838208, so the joined chunks must equal the
        // long amount staged earlier.
        int[] chunks = {Integer.MAX_VALUE, Integer.MAX_VALUE, 536870914};
        for (int i = 0; i < chunks.length; i++) {
            ItemStack chunk = item.func_77946_l();
            chunk.field_77994_a = chunks[i];
            NBTTagCompound entry = chunk.func_77955_b(new NBTTagCompound());
            // Each chunk entry records its slot under "IntSlot" and its size as an int "Count"; 10
            // is the NBT compound tag id for the list.
            entry.func_74768_a("IntSlot", i);
            entry.func_74768_a("Count", chunk.field_77994_a);
            saved.func_150295_c("Inventory", 10).func_74742_a(entry);
            FluidStack fs = fluid.copy();
            fs.amount = chunks[i];
            saved.func_74782_a("mFluid" + i, new FluidTank(fs, Integer.MAX_VALUE).writeToNBT(new NBTTagCompound()));
        }
        PatternDualInputHatch old = restore(h, saved);
        h.assertEquals(amount, old.inputs().items[0].getStackSize(), "Old external item chunks are imported and joined");
        h.assertEquals(amount, old.inputs().fluids[0].getStackSize(), "Old external fluid chunks are imported and joined");
        h.assertNull(old.inputs().items[1], "Joined legacy item slots are cleared");
        h.assertNull(old.inputs().fluids[1], "Joined legacy fluid slots are cleared");
        h.succeed();
    }

    /** Return external and locked internal fluid despite tanks that stop at Integer.MAX_VALUE. */
    @GameTest(template = "sifter", timeoutTicks = 500)
    public static void refundPreservesRejectedLongFluids(GameTestHelper h) {
        // Refund is tested against a real ME network: a 64k cell goes into the test structure's
        // drive, and the sequence waits until the hatch's proxy is active.
        PatternDualInputHatch hatch = hatch(h);
        final long amount = 4831838208L;
        final FluidStack fluid = MaterialsElements.STANDALONE.ADVANCED_NITINOL.getFluidStack(1);
        ItemStack cell = new ItemStack(ItemAndBlockHolder.CELL64K);
        h.setSlot("drive", 0, cell);
        h.startSequence()
                .thenWaitUntil("wait for ME", 120, () -> h.assertTrue(hatch.getProxy().isActive(),
                        "The hatch must be on the creative ME network"))
                .thenExecute("refund full and partial long batches", () -> {
                    // Stages one long fluid of 4831838208 mB as external pending input, then
                    // refunds it to the network.
                    PushStaging.logicalParts(Arrays.asList(PushStaging.Part.fluid(fluid, amount)), Long.MAX_VALUE,
                            i -> i < 32, Long.MAX_VALUE, 32).stageInto(hatch.inputs());
                    refund(hatch);
                    long inME = storedFluid(hatch, fluid);
                    long pending = LongStacks.amount(hatch.inputs().fluids[0]);
                    // A single cell cannot take the whole amount, so some must be in ME and the
                    // rest still pending; their sum must equal the staged amount exactly.
                    h.assertTrue(inME > 0 && pending > 0, "A limited cell should accept part of the long refund");
                    h.assertEquals(amount, inME + pending, "A partial external refund retains every rejected mB");
                    refund(hatch);
                    h.assertEquals(amount, storedFluid(hatch, fluid)
                                    + LongStacks.amount(hatch.inputs().fluids[0]),
                            "Retrying a full network must not duplicate or discard fluid");

                    // Clears external pending input so the next check measures only the internal
                    // buffer after a pattern push.
                    hatch.clearInputBuffer();
                    IAEStack<?>[] batch = {LongStacks.fluid(fluid, amount)};
                    h.assertTrue(hatch.pushPattern(details(h, batch), table(batch)), "Internal fluid-only batch is accepted");
                    BufferedDualInputHatch.DualInvBuffer buffer = hatch.buffers.get(0);
                    long before = storedFluid(hatch, fluid)
                            + total((FluidTankG[]) field(buffer, "mStoredFluidInternal"), fluid);
                    refund(hatch);
                    h.assertEquals(before, storedFluid(hatch, fluid)
                                    + total((FluidTankG[]) field(buffer, "mStoredFluidInternal"), fluid),
                            "Rejected internal fluid chunks also remain available");
                })
                .thenSucceed();
    }

    /**
     * Loads a standalone base tile entity from a copy of the tag, so loading leaves the caller's
     * tag untouched for later edits, and returns the metatile entity that loading created.
     */
    private static PatternDualInputHatch restore(GameTestHelper h, NBTTagCompound saved) {
        BaseMetaTileEntity tile = new BaseMetaTileEntity();
        tile.func_145834_a(h.getWorld());
        tile.func_145839_a((NBTTagCompound) saved.func_74737_b());
        return (PatternDualInputHatch) tile.getMetaTileEntity();
    }

    /**
     * Calls the hatch's private refundAll by reflection; any reflective failure becomes an
     * AssertionError so the test fails instead of continuing.
     */
    private static void refund(PatternDualInputHatch hatch) {
        try {
            Method method = PatternDualInputHatch.class.getDeclaredMethod("refundAll");
            method.setAccessible(true);
            method.invoke(hatch);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Looks up the exact fluid in the hatch's network fluid storage; an absent entry counts as 0
     * mB, and any exception fails the test.
     */
    private static long storedFluid(PatternDualInputHatch hatch, FluidStack fluid) {
        try {
            IAEFluidStack stack = hatch.getProxy().getStorage().getFluidInventory().getStorageList()
                    .findPrecise(AEFluidStack.create(fluid));
            return stack == null ? 0L : stack.getStackSize();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A single MUI click fills the remaining capacity, while pickups stay bounded. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void muiClickUsesRemainingCapacity(GameTestHelper h) {
        // The item handler is given a fixed capacity of 100, so slot 0 behaves as a 100-item
        // window.
        PatternDualInputHatch hatch = hatch(h);
        AEInputItemHandler input = new AEInputItemHandler(hatch, () -> 100L);
        FakePlayer player = player(h);
        ModularContainer gui = container(input, player);
        ItemStack type = new ItemStack(Blocks.field_150399_cn, 1, 8);

        // The cursor holds 64 items. With 40, 80 and 100 already stored,
        // the slot must end up at its capacity and the cursor keeps the rest.
        for (int stock : new int[] {40, 80, 100}) {
            hatch.clearInputBuffer();
            input.getStackInSlot(0); // synchronize the MUI fake-slot view first
            input.insertItem(0, ChancePatternTests.sized(type, stock), false);
            player.field_71071_by.func_70437_b(ChancePatternTests.sized(type, 64));
            // Container slot 0 is the hatch input, registered first in container; button 0 with
            // mode 0 is a plain left click.
            gui.func_75144_a(0, 0, 0, player);
            h.assertEquals(100L, input.amount(0),
                    "A click should fill the actual remaining capacity from stock " + stock);
            h.assertEquals(stock + 64 - 100, player.field_71071_by.func_70445_o().field_77994_a,
                    "The cursor retains uninserted items");
        }

        // Pickup must take one normal stack, leaving the remainder in the slot.
        player.field_71071_by.func_70437_b(null);
        gui.func_75144_a(0, 0, 0, player);
        h.assertEquals(64L, player.field_71071_by.func_70445_o().field_77994_a,
                "Pickup takes at most an ordinary stack");
        h.assertEquals(36L, input.amount(0), "The rest stays in the input");

        // Right-click insertion adds a single item.
        player.field_71071_by.func_70437_b(ChancePatternTests.sized(type, 64));
        gui.func_75144_a(0, 1, 0, player);
        h.assertEquals(37L, input.amount(0), "Right click inserts one item");
        h.assertEquals(63L, player.field_71071_by.func_70445_o().field_77994_a,
                "Right click keeps the rest on the cursor");

        // Right-click pickup takes half of the visible stack, as vanilla does.
        player.field_71071_by.func_70437_b(null);
        gui.func_75144_a(0, 1, 0, player);
        h.assertEquals(19L, player.field_71071_by.func_70445_o().field_77994_a,
                "Right-click pickup takes half of the visible stack");
        h.assertEquals(18L, input.amount(0), "Right-click pickup preserves the remainder");
        h.succeed();
    }

    /** Shift transfer must leave the hidden long remainder in the programmable hatch. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void muiShiftTransferPreservesLongInventory(GameTestHelper h) {
        PatternDualInputHatch hatch = hatch(h);
        final long[] cap = {100L};
        // The capacity is read through an array so the test can raise it to Long.MAX_VALUE later
        // without rebuilding the handler.
        AEInputItemHandler input = new AEInputItemHandler(hatch, () -> cap[0]);
        FakePlayer player = player(h);
        ModularContainer gui = container(input, player);
        ItemStack type = new ItemStack(Blocks.field_150399_cn, 1, 9);

        // Insertion by shift stops at the remaining capacity and returns the uninserted stack.
        input.insertItem(0, ChancePatternTests.sized(type, 40), false);
        player.field_71071_by.func_70299_a(0, ChancePatternTests.sized(type, 64));
        gui.func_75144_a(1, 0, 1, player);
        h.assertEquals(100L, input.amount(0), "Shift insertion fills the actual capacity");
        h.assertEquals(4L, player.field_71071_by.func_70301_a(0).field_77994_a,
                "Shift insertion leaves four items in player inventory");

        // Extraction by shift must not transfer the hatch's full-width remainder to the player.
        Arrays.fill(player.field_71071_by.field_70462_a, null);
        cap[0] = Long.MAX_VALUE;
        // Sets the backing stock directly to a long amount and refreshes views, then reads slot 0
        // so the handler sees the new stock before the click.
        hatch.inputs().items[0] = LongStacks.item(type, 4831838208L);
        hatch.inputs().refreshViews();
        input.getStackInSlot(0);
        // Shift-clicks the hatch slot; the loop below checks that each player stack stays within
        // its max size and that moved plus remaining equals 4831838208.
        gui.func_75144_a(0, 0, 1, player);
        long moved = 0;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack != null) {
                h.assertTrue(stack.field_77994_a <= stack.func_77976_d(),
                        "Player slots must not receive oversized stacks");
                moved += stack.field_77994_a;
            }
        }
        h.assertTrue(moved > 0, "Shift extraction actually moves items");
        h.assertEquals(4831838208L, moved + input.amount(0),
                "Shift extraction conserves the entire long quantity");
        h.succeed();
    }

    /** Normal logistics and the GUI must observe every change to the backing stack, including quantity and type. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void normalAutomationAndGuiShareExactCounts(GameTestHelper h) {
        // Uses a different hatch id, placed facing west, that is used here as a
        // BufferedDualInputHatch rather than the pattern hatch.
        int id = Config.metaTileEntityOffset + 32 + 3;
        ChancePatternTests.place(h, ChancePatternTests.HATCH, id, ForgeDirection.WEST);
        BufferedDualInputHatch hatch = h.gtnh().metaTileEntity(ChancePatternTests.HATCH);
        hatch.getBaseMetaTileEntity().disableWorking();
        ItemStack type = new ItemStack(Blocks.field_150399_cn, 1, 10);

        // Direct inventory set/get is part of ordinary logistics and must use the full-width source of truth.
        hatch.func_70299_a(0, ChancePatternTests.sized(type, 40));
        h.assertEquals(40L, hatch.inputs().items[0].getStackSize(),
                "setInventorySlotContents imports a real logistics stack");
        hatch.func_70301_a(0).field_77994_a += 20;
        hatch.syncInputViews();
        h.assertEquals(60L, hatch.inputs().items[0].getStackSize(),
                "In-place stackSize edits are observed");
        hatch.func_70298_a(0, 7);
        hatch.syncInputViews();
        h.assertEquals(53L, hatch.inputs().items[0].getStackSize(),
                "decrStackSize is counted exactly once");
        hatch.func_70299_a(0, ChancePatternTests.sized(type, 12));
        hatch.syncInputViews();
        h.assertEquals(12L, hatch.inputs().items[0].getStackSize(),
                "Replacing a same-type logistics stack sets its quantity");

        // 12 stored plus 64 inserted through a 100-capacity GUI handler gives 76.
        AEInputItemHandler gui = new AEInputItemHandler(hatch, () -> 100L);
        gui.insertItem(0, ChancePatternTests.sized(type, 64), false);
        h.assertEquals(76L, hatch.func_70301_a(0).field_77994_a,
                "Automation sees the full int-range quantity, not the GUI window");
        ItemStack view = hatch.func_70301_a(0);
        // Editing the returned view by -9 must show up in the GUI as 67 without an explicit sync
        // call.
        view.field_77994_a -= 9;
        h.assertEquals(67L, gui.amount(0), "GUI observes direct logistics mutations");
        hatch.func_70299_a(0, new ItemStack(Blocks.field_150348_b, 3));
        h.assertEquals(3L, gui.amount(0), "Replacing the item type does not retain stale quantities");
        h.assertTrue(gui.getStackInSlot(0).func_77973_b() == Item.func_150898_a(Blocks.field_150348_b),
                "GUI observes replacement item types");
        hatch.func_70299_a(0, null);
        h.assertEquals(0L, gui.amount(0), "Clearing through IInventory clears the long backend");

        // A normal AE interface inserts through an InventoryAdaptor.
        InventoryAdaptor adaptor = InventoryAdaptor.getAdaptor(hatch.getBaseMetaTileEntity(), ForgeDirection.WEST,
                InventoryAdaptor.ALLOW_ITEMS | InventoryAdaptor.FOR_INSERTS);
        h.assertNotNull(adaptor, "A normal ME interface can obtain the hatch's logistics adaptor");
        h.assertNull(adaptor.simulateAdd(ChancePatternTests.sized(type, 40)),
                "Normal interface simulation accepts the batch");
        h.assertTrue(hatch.isInputEmpty(), "Simulation must not insert items");
        h.assertNull(adaptor.addItems(ChancePatternTests.sized(type, 40)),
                "Normal interface inserts via the logistics adaptor");
        hatch.syncInputViews();
        h.assertEquals(40L, gui.amount(0), "Interface insertion and GUI refer to the same stock");
        h.succeed();
    }

    /** Fluid container fill/drain must respect the capacity and keep long contents exact. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void fluidContainerWindowPreservesLongContents(GameTestHelper h) {
        PatternDualInputHatch hatch = hatch(h);
        final long[] capacity = {100L};
        // Tank for fluid slot 0 with a capacity that the test can change through the array.
        AEInputFluidTank tank = new AEInputFluidTank(hatch, 0, () -> capacity[0]);
        FluidStack type = MaterialsElements.STANDALONE.ADVANCED_NITINOL.getFluidStack(40);

        // 40 mB fills first; of a 64 mB offer only 60 fit under the 100 cap, and the simulated
        // fill must leave the amount at 40.
        h.assertEquals(40L, tank.fill(type, true), "Initial fluid is inserted");
        type.amount = 64;
        h.assertEquals(60L, tank.fill(type, false), "Simulation reports exact remaining capacity");
        h.assertEquals(40L, tank.amount(), "Simulating does not insert fluid");
        h.assertEquals(60L, tank.fill(type, true), "Only sixty of sixty-four fluid units fit");

        // Raises the cap and sets a long amount directly, so the int tank view must still report
        // room and handle a 1000 mB fill and drain around 4831838208.
        capacity[0] = Long.MAX_VALUE;
        hatch.inputs().fluids[0] = LongStacks.fluid(type, 4831838208L);
        hatch.inputs().refreshViews();
        type.amount = 1000;
        h.assertTrue(tank.getCapacity() > tank.getFluidAmount(),
                "A long fluid slot still advertises container insertion room");
        h.assertEquals(1000L, tank.fill(type, true), "A filled container can add fluid above int.max");
        h.assertEquals(1000L, tank.drain(1000, true).amount, "An empty container removes the same amount");
        h.assertEquals(4831838208L, tank.amount(), "Long fluid remains exact after container transfers");
        h.succeed();
    }

    /** Breaking the metatile entity must spawn both all internal lock chunks and all external backing stacks. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void breakingHatchDropsAllLongItemChunks(GameTestHelper h) {
        // The same long item amount is put both into the internal buffer (pattern push) and into
        // external pending input (staging), so destruction must drop 2 * 4831838208 = 9663676416
        // items.
        PatternDualInputHatch hatch = hatch(h);
        ItemStack type = new ItemStack(Blocks.field_150399_cn, 1, 11);
        long amount = 4831838208L;
        IAEStack<?>[] batch = {LongStacks.item(type, amount)};
        h.assertTrue(hatch.pushPattern(details(h, batch), table(batch)), "Internal long items are accepted");
        PushStaging.logical(table(batch), Long.MAX_VALUE, i -> i < 32, Long.MAX_VALUE, 32)
                .stageInto(hatch.inputs());
        IGregTechTileEntity tile = hatch.getBaseMetaTileEntity();
        // Counts only item entities inside the hatch's own block cell that match the test item
        // type.
        AxisAlignedBB bounds = AxisAlignedBB.func_72330_a(tile.getXCoord(), tile.getYCoord(), tile.getZCoord(),
                tile.getXCoord() + 1, tile.getYCoord() + 1, tile.getZCoord() + 1);
        hatch.onBlockDestroyed();
        long dropped = 0;
        for (Object entity : h.getWorld().func_72872_a(EntityItem.class, bounds)) {
            ItemStack stack = ((EntityItem) entity).func_92059_d();
            if (LongStacks.sameItem(stack, type)) dropped += stack.field_77994_a;
        }
        h.assertEquals(amount * 2, dropped, "Both internal and external long inventories drop every chunk");
        h.assertTrue(hatch.isInputEmpty(), "Dropped external stock is cleared");
        // Guard against a second onBlockDestroyed calling duplicate inventory drops.
        hatch.onBlockDestroyed();
        long repeated = 0;
        for (Object entity : h.getWorld().func_72872_a(EntityItem.class, bounds)) {
            ItemStack stack = ((EntityItem) entity).func_92059_d();
            if (LongStacks.sameItem(stack, type)) repeated += stack.field_77994_a;
        }
        h.assertEquals(dropped, repeated, "Repeated destruction does not duplicate stock");
        h.succeed();
    }

    private static FakePlayer player(GameTestHelper h) {
        return new FakePlayer(h.getWorld(), new GameProfile(UUID.randomUUID(), "LongInputTest"));
    }

    /** Builds a container with the hatch input slot followed by the player's main inventory, each in a slot group. */
    private static ModularContainer container(AEInputItemHandler input, FakePlayer player) {
        // ModularContainer with its sync override emptied, since the fake player has no client.
        ModularContainer gui = new ModularContainer() {
            @Override
            public void func_75142_b() {
                // No syncing for the fake test player.
            }
        };
        // The hatch slot is registered before the player slots, so it is container slot 0 and the
        // first player inventory slot is container slot 1.
        SlotGroup machine = new SlotGroup("machine", 1, true);
        SlotGroup players = new SlotGroup("players", 0, true);
        gui.registerSlot("test", new AEInputSlot(input, 0).slotGroup(machine));
        PlayerMainInvWrapper playerInventory = new PlayerMainInvWrapper(player.field_71071_by);
        for (int i = 0; i < playerInventory.getSlots(); i++) {
            gui.registerSlot("test", new ModularSlot(playerInventory, i).slotGroup(players));
        }
        return gui;
    }

    /**
     * Shared setup: builds the sifter with the pattern hatch, stops the controller and returns the
     * hatch.
     */
    private static PatternDualInputHatch hatch(GameTestHelper h) {
        ChancePatternTests.buildSifter(h, true, Config.metaTileEntityOffset + 179);
        h.gtnh().multiBlockController(ChancePatternTests.SIFTER).getBaseMetaTileEntity().disableWorking();
        PatternDualInputHatch hatch = h.gtnh().metaTileEntity(ChancePatternTests.HATCH);
        hatch.skipActiveCheck = true;
        return hatch;
    }

    /**
     * Encodes inputs into a pattern item with one fixed output and decodes it into pattern details
     * in the test world.
     */
    private static ICraftingPatternDetails details(GameTestHelper h, IAEStack<?>[] inputs) {
        ItemStack raw = PalladiumLineTests.Line.pattern(inputs,
                new IAEStack<?>[] { AEItemStack.create(new ItemStack(Blocks.field_150359_w)) }, false);
        return ((ICraftingPatternItem) raw.func_77973_b()).getPatternForItem(raw, h.getWorld());
    }

    /**
     * One crafting slot per input, filled with copies so pushes cannot change the caller's stacks.
     */
    private static MEInventoryCrafting table(IAEStack<?>[] inputs) {
        MEInventoryCrafting table = new MEInventoryCrafting(new ContainerNull(), inputs.length, 1);
        for (int i = 0; i < inputs.length; i++) table.setInventorySlotContents(i, inputs[i].copy());
        return table;
    }

    /**
     * Runs the recipe check for the given run count inside the hatch's recipe-processing bracket;
     * the following assertions show the first flag makes it consume the matched inputs. The
     * finally block ends processing even when the assertion fails.
     */
    static void consume(GameTestHelper h, PatternDualInputHatch hatch, MTEMultiBlockBase controller,
                                BufferedDualInputHatch.DualInvBuffer buffer, GTRecipe recipe, int runs) {
        hatch.startRecipeProcessing();
        try {
            h.assertTrue(recipe.isRecipeInputEqual(true, false, runs, buffer.getFluidInputs(), buffer.getItemInputs()),
                    "The GT recipe consumer should process " + runs + " runs");
        } finally {
            hatch.endRecipeProcessing(controller);
        }
    }

    /**
     * Sums all tanks holding the given fluid; empty tanks and tanks of other fluids add nothing.
     * Every array entry must be non-null.
     */
    static long total(FluidTankG[] tanks, FluidStack fluid) {
        long amount = 0;
        for (FluidTankG tank : tanks) if (tank.getFluid() != null && tank.getFluid().isFluidEqual(fluid))
            amount += tank.getFluidAmount();
        return amount;
    }

    /**
     * Reads num and den of the possible-copies result by reflection; both must be long fields.
     * broken is 1 exactly when num is negative, and tests assert on it.
     */
    static NBTTagCompound ratio(PatternDualInputHatch hatch, BufferedDualInputHatch.DualInvBuffer buffer) {
        Object copies = hatch.getPossibleCopies(buffer);
        NBTTagCompound result = new NBTTagCompound();
        long n = (long) field(copies, "num");
        long d = (long) field(copies, "den");
        result.func_74772_a("num", n);
        result.func_74772_a("den", d);
        result.func_74772_a("broken", n < 0 ? 1 : 0);
        return result;
    }

    /**
     * Searches the target's class and then each superclass for a declared field with this name, so
     * the most derived declaration wins; access errors or no match fail with an AssertionError.
     */
    static Object field(Object target, String name) {
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No field " + name);
    }
}
