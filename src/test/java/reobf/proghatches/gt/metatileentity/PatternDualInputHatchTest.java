/*
 * Exercises the pattern hatch end to end: which patterns it offers to AE crafting, how pushes fill
 * its buffers, how marked patterns book a debt, how ME-backed fluids are drawn during recipe
 * processing, refunds, and how optimize rescales multipliers or patterns. The static helpers are
 * shared with other test classes. They build a hatch, write patterns as NBT, collect the offered
 * patterns through a capturing helper, and drive optimize with a map keyed by the offered pattern
 * stacks. Most tests depend on order: place patterns, set multipliers, then read the offered list,
 * since that list reflects the slots at the moment it is built.
 */
package reobf.proghatches.gt.metatileentity;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.container.ContainerNull;
import appeng.me.Grid;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;

import codechicken.nei.ItemStackMap;

import com.glodblock.github.loader.ItemAndBlockHolder;
import com.glodblock.github.util.FluidPatternDetails;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch.DualInvBuffer;
import reobf.proghatches.gt.metatileentity.util.LongStacks;
import reobf.proghatches.gt.metatileentity.util.PushStaging;

class PatternDualInputHatchTest {

    /** Tier 4, 32 item slots, one buffer. */
    static PatternDualInputHatch hatch() {
        return new PatternDualInputHatch("test", (byte) 4, 33, new String[0], null, true, 1);
    }

    /** A fluid-crafting pattern from n of the input to one of the output. */
    static ItemStack pattern(ItemStack in, int n, boolean chance) {
        ItemStack p = new ItemStack(ItemAndBlockHolder.PATTERN);
        NBTTagCompound tag = new NBTTagCompound();
        // Works on a copy so the caller's stack keeps its own size when it is set to n.
        ItemStack sized = in.func_77946_l();
        sized.field_77994_a = n;
        // Inputs and outputs are stored as AE stack arrays. The output is always one of a fixed
        // block, so a multiplier m makes the output count m.
        tag.func_74782_a("Inputs", FluidPatternDetails.writeStackArray(new IAEStack<?>[] { AEItemStack.create(sized) }));
        tag.func_74782_a("Outputs",
            FluidPatternDetails.writeStackArray(new IAEStack<?>[] { AEItemStack.create(new ItemStack(Blocks.field_150359_w)) }));
        // The phChance flag marks the pattern, so a push books the pattern's outputs as debt in a
        // chance ledger.
        if (chance) tag.func_74757_a("phChance", true);
        p.func_77982_d(tag);
        return p;
    }

    static List<ICraftingPatternDetails> offered(ICraftingProvider h) {
        List<ICraftingPatternDetails> l = new ArrayList<>();
        // provideCrafting reports each offered pattern through addCraftingOption in slot order.
        // Emitable stacks are ignored.
        h.provideCrafting(new ICraftingProviderHelper() {

            @Override
            public void addCraftingOption(ICraftingMedium medium, ICraftingPatternDetails details) {
                // The medium must be the hatch itself, so pushes for these patterns come back to
                // it.
                assertSame(h, medium);
                l.add(details);
            }

            @Override
            public void setEmitable(IAEStack<?> stack) {}
        });
        return l;
    }

    /** Optimizes with the given shift per offered pattern, in slot order, keyed as offered. */
    static void optimize(PatternDualInputHatch h, int... bits) {
        ItemStackMap<Pair<Object, Integer>> map = new ItemStackMap<>();
        List<ICraftingPatternDetails> l = offered(h);
        // Keys must come from the offered patterns, not the raw slot stacks, because a multiplied
        // pattern has its own key. Patterns beyond bits.length get no entry.
        for (int k = 0; k < bits.length; k++) map.put(l.get(k).getPattern(), Pair.of(h, bits[k]));
        h.optimize(map);
    }

    static long input(PatternDualInputHatch h) {
        // Reads the first condensed input of the first offered pattern, so any multiplier or
        // rescale is already applied.
        return offered(h).get(0).getCondensedAEInputs()[0].getStackSize();
    }

    @Test
    void offersOnePatternPerSlotScaledByItsMultiplier() {
        PatternDualInputHatch h = hatch();
        ItemStack raw = pattern(new ItemStack(Blocks.field_150348_b), 2, false);
        h.getPatterns().func_70299_a(0, raw);
        h.getPatterns().func_70299_a(5, pattern(new ItemStack(Blocks.field_150351_n), 3, false));
        // Slot 0 becomes 2 stone to 1 block times 4, giving 8 in and 4 out. Slot 5 keeps the
        // default multiplier and is offered unwrapped.
        h.setPatternMultiplier(0, 4);
        List<ICraftingPatternDetails> l = offered(h);
        assertEquals(2, l.size());
        PatternDualInputHatch.MultipliedPattern multiplied = assertInstanceOf(PatternDualInputHatch.MultipliedPattern.class, l.get(0));
        assertEquals(8, multiplied.getCondensedAEInputs()[0].getStackSize());
        assertEquals(4, multiplied.getCondensedAEOutputs()[0].getStackSize());
        // basePattern unwraps the multiplied pattern back to the exact stack in the slot.
        assertTrue(ItemStack.func_77989_b(raw, RecipeFilterCRIB.basePattern(multiplied).getPattern()));
        assertFalse(ItemStack.func_77989_b(raw, multiplied.getPattern()), "the scaled pattern has its own key");
        assertFalse(l.get(1) instanceof PatternDualInputHatch.MultipliedPattern);

        // Emptying a slot drops its offer on the next provideCrafting.
        h.getPatterns().func_70299_a(0, null);
        assertEquals(1, offered(h).size());
    }

    @Test
    void aPushFillsAFreeBufferAndIsRefusedWhileBusy() {
        PatternDualInputHatch h = hatch();
        ItemStack stone = new ItemStack(Blocks.field_150348_b);
        h.getPatterns().func_70299_a(0, pattern(stone, 2, true));
        h.setPatternMultiplier(0, 3);
        ICraftingPatternDetails d = offered(h).get(0);
        InventoryCrafting table = new InventoryCrafting(new ContainerNull(), 3, 3);
        // Six stone is one run of the pattern: 2 inputs times multiplier 3.
        table.func_70299_a(0, new ItemStack(Blocks.field_150348_b, 6));

        // Pushes are refused until skipActiveCheck bypasses the hatch's active check.
        assertFalse(h.pushPattern(d, table), "off the network");
        h.skipActiveCheck = true;
        assertTrue(h.pushPattern(d, table));
        DualInvBuffer b = h.buffers.get(0);
        assertEquals(6, b.chanceContents().get(0).getStackSize());
        // The debt of 3 is one run's output: 1 block times multiplier 3.
        assertArrayEquals(new long[] { 3 }, b.chance.debt, "a marked pattern owes its outputs");
        // Two more runs are asked for and both are accepted, adding 12 stone: 6 + 12 = 18.
        assertArrayEquals(new int[] { 2 }, h.pushPatternMulti(d, table, 2));
        assertEquals(18, b.chanceContents().get(0).getStackSize());

        // Stone is written straight into the hatch's own input slot. refreshViews is needed so the
        // int views match the long contents. The hatch then reports busy, and the buffer stays
        // untouched.
        h.inputs().items[0] = LongStacks.item(stone, 5);
        h.inputs().refreshViews();
        assertTrue(h.isBusy(), "pending input waits to be filed");
        assertFalse(h.pushPattern(d, table));
        assertEquals(18, b.chanceContents().get(0).getStackSize());
    }

    @Test
    void aMarkedFluidFeedsRecipesFromME() {
        PatternDualInputHatch h = hatch();
        Grid grid = new Grid();
        // Joining a grid gives the hatch ME storage to draw the marked fluid from.
        grid.join(h.getProxy());
        IMEMonitor<IAEFluidStack> me = grid.getCache(IStorageGrid.class).getFluidInventory();
        me.injectItems(AEFluidStack.create(new FluidStack(FluidRegistry.WATER, 5000)), Actionable.MODULATE,
            new BaseActionSource());
        h.shared.fluidMEUpgrades = 1;
        // The amount 1 only identifies the fluid to mark. What is shown comes from ME.
        h.shared.markedFluids.add(new FluidStack(FluidRegistry.WATER, 1));
        // Loads one run of stone into the buffer so that there is something to process.
        h.takeRuns(List.of(PushStaging.Part.item(new ItemStack(Blocks.field_150348_b), 1)), 1);

        // Between start and end of recipe processing, the buffer shows the ME amount, 5000, as its
        // fluid input. Lowering it by 1200 stands for a recipe's use. endRecipeProcessing takes
        // that difference from ME: 5000 - 1200 = 3800.
        h.startRecipeProcessing();
        FluidStack[] in = h.buffers.get(0).getFluidInputs();
        assertEquals(5000, in[0].amount);
        in[0].amount -= 1200;
        h.endRecipeProcessing(null);
        IAEFluidStack left = me.getAvailableItem(AEFluidStack.create(new FluidStack(FluidRegistry.WATER, 1)), 0);
        assertEquals(3800, left.getStackSize(), "the recipe's use is taken from ME");
        assertNull(h.mStoredFluid[0].getFluid(), "not from the input tanks");
    }

    @Test
    void aChancePushKeepsItsOwnBuffer() {
        // Same as hatch(), but with two buffers, so each push can land in its own buffer.
        PatternDualInputHatch h = new PatternDualInputHatch("test", (byte) 4, 33, new String[0], null, true, 2);
        h.skipActiveCheck = true;
        ItemStack stone = new ItemStack(Blocks.field_150348_b);
        h.getPatterns().func_70299_a(0, pattern(stone, 2, false));
        h.getPatterns().func_70299_a(1, pattern(stone, 2, true));
        List<ICraftingPatternDetails> d = offered(h);
        for (ICraftingPatternDetails p : d) {
            InventoryCrafting table = new InventoryCrafting(new ContainerNull(), 3, 3);
            table.func_70299_a(0, new ItemStack(Blocks.field_150348_b, 2));
            assertTrue(h.pushPattern(p, table));
        }
        // The unmarked pattern's push goes into buffer 0 with no ledger.
        assertNull(h.buffers.get(0).chance, "the same run of an unmarked pattern");
        // The marked pattern's push goes into buffer 1. Its debt of 1 is one run of 1 block at the
        // default multiplier.
        assertArrayEquals(new long[] { 1 }, h.buffers.get(1).chance.debt, "a marked run is booked in its own buffer");
    }

    @Test
    void refundAllReturnsABuffersContentsToME() throws Exception {
        PatternDualInputHatch h = hatch();
        Grid grid = new Grid();
        grid.join(h.getProxy());
        ItemStack stone = new ItemStack(Blocks.field_150348_b);
        // 3,000,000,000 exceeds the int range, so this checks that the refund carries the full
        // long amount.
        h.takeRuns(List.of(PushStaging.Part.item(stone, 3_000_000_000L)), 1);
        h.refundAll();
        IMEMonitor<IAEItemStack> me = grid.getCache(IStorageGrid.class).getItemInventory();
        assertEquals(3_000_000_000L, me.getAvailableItem(AEItemStack.create(stone), 0).getStackSize());
        assertTrue(h.buffers.get(0).isEmpty());
    }

    @Test
    void optimizeShiftsMultipliersWithinTheIntLimit() {
        PatternDualInputHatch h = hatch();
        h.getPatterns().func_70299_a(0, pattern(new ItemStack(Blocks.field_150348_b), 1, false));
        h.getPatterns().func_70299_a(1, pattern(new ItemStack(Blocks.field_150351_n), 1, false));
        ICraftingPatternDetails first = offered(h).get(0);
        // {multiplier, shift, result}: lowered until it fits, halved down to at least 1
        int[][] cases = { { 1, 33, 1 << 30 }, { 3, 30, 3 << 29 }, { 1 << 30, 1, 1 << 30 }, { 4, -1, 2 },
            { 4, -31, 1 } };
        for (int[] c : cases) {
            h.setPatternMultiplier(1, c[0]);
            // The shift for slot 0 is 0 and the shift for slot 1 is c[1]. For example, 3 shifted
            // by 30 overflows the int range, so the shift drops to 29, giving 1610612736. A
            // negative shift that would go below 1 stops at 1.
            optimize(h, 0, c[1]);
            assertEquals(c[2], h.multiplier[1], c[0] + " shifted by " + c[1]);
        }
        assertSame(first, offered(h).get(0), "a zero shift leaves its slot alone");
    }

    @Test
    void normaloptRescalesThePatternWhereItsAmountsDivide() {
        PatternDualInputHatch h = hatch();
        // With normalopt set, optimize scales the pattern's own amounts and leaves the hatch
        // multiplier as it is.
        h.normalopt = true;
        h.getPatterns().func_70299_a(0, pattern(new ItemStack(Blocks.field_150348_b), 4, false));
        h.setPatternMultiplier(0, 4);
        optimize(h, 1);
        assertEquals(32, input(h), "4 -> 8 (output 1 -> 2), still times 4");
        assertEquals(4, h.multiplier[0]);
        // A shift of -2 asks to divide by 4. The output 2 can be halved only once, so 8 to 2
        // becomes 4 to 1, giving input 4 × 4 = 16.
        optimize(h, -2);
        assertEquals(16, input(h), "the output 2 halves only once");
        optimize(h, -1);
        assertEquals(16, input(h), "an output of 1 does not divide");
    }
}
