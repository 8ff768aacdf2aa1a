package reobf.proghatches.gametests;

import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEStack;
import appeng.util.item.AEItemStack;

import codechicken.nei.ItemStackMap;

import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;

import java.lang.reflect.Field;

import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;

import org.apache.commons.lang3.tuple.Pair;

import reobf.proghatches.gt.metatileentity.PatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.util.ISpecialOptimize;
import reobf.proghatches.main.Config;

/**
 * Pins down the shift arithmetic of the pattern optimizers, driving the hatches through their
 * {@link ISpecialOptimize} entry point near the integer limit and below a multiplier of one.
 */
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance")
public class PatternOptimizeTests {

    /**
     * 2^30 = 1073741824, the largest power of two a positive int holds.
     */
    private static final int TOP = 1 << 30;

    @GameTest(template = "sifter", timeoutTicks = 100)
    public static void hatchMultiplierStopsAtTheIntLimit(GameTestHelper helper) throws Exception {
        check(helper, place(helper, 69, 2));
    }

    @GameTest(template = "sifter", timeoutTicks = 100)
    public static void mirrorMultiplierStopsAtTheIntLimit(GameTestHelper helper) throws Exception {
        check(helper, place(helper, 167, 3));
    }

    private static void check(GameTestHelper helper, Object hatch) throws Exception {

        IInventory inv = (IInventory) hatch.getClass().getMethod("getPatterns").invoke(hatch);
        int[] multiplier = (int[]) LongInputBufferTests.field(hatch, "multiplier");
        ISpecialOptimize opt = (ISpecialOptimize) hatch;

        // {base multiplier, shift, expected multiplier}
        int[][] cases = { { 1, 31, TOP }, { 1, 33, TOP }, { 1 << 20, 11, TOP }, { 3, 30, TOP + TOP / 2 },
            { 1 << 30, 1, TOP }, { 4, -1, 2 }, { 4, -31, 1 } };

        // 1 << 31 overflows, and a shift of 33 must not wrap the way Java masks it to 1. 3 << 30
        // is cut back to 3 << 29 = TOP + TOP / 2, so the shift is lowered until the result fits.
        // Negative shifts halve (4 >> 1 = 2) but never go below one.
        for (int[] c : cases) {

            ItemStack pattern = pattern(1, 4);
            inv.func_70299_a(0, pattern);
            // Each case sets its own multiplier first, so no case depends on the one before.
            multiplier[0] = c[0];
            optimize(helper, opt, hatch, pattern, c[0], c[1]);
            helper.assertEquals(c[2], multiplier[0], multiplierMessage(c[0], c[1]));
        }

        // a zero shift in one slot must not stop the other slots from being optimized
        ItemStack first = pattern(2, 4);
        // The different metadata keeps the two patterns apart as map keys.
        ItemStack second = pattern(3, 4);
        inv.func_70299_a(0, first);
        inv.func_70299_a(1, second);
        multiplier[1] = 1;
        multiplier[0] = 1;

        // The Integer in each pair is the shift: 0 for the first pattern, 1 for the second.
        ItemStackMap<Pair<Object, Integer>> lookup = new ItemStackMap<>();
        lookup.put(first, Pair.of(hatch, 0));
        lookup.put(second, Pair.of(hatch, 1));
        opt.optimize(lookup);

        helper.assertEquals(1L, multiplier[0], "A zero shift leaves its slot alone");
        helper.assertEquals(2L, multiplier[1], "The slots after a zero shift are still optimized");
        // Slot 1 is emptied so the cases below involve only slot 0.
        inv.func_70299_a(1, null);

        // with normalopt the pattern itself is rewritten, and a halving is honoured
        setBoolean(hatch, "normalopt", true);
        ItemStack half = pattern(4, 4);
        inv.func_70299_a(0, half);
        multiplier[0] = 1;
        // With multiplier 1 the key is the raw pattern. Its amount of 4 halved gives 2.
        optimize(helper, opt, hatch, half, 1, -1);
        helper.assertEquals(2L, amount(helper, inv.func_70301_a(0)), "Rewriting the pattern honours a halving");

        // with a multiplier above one the real pattern is scaled and the multiplier stays
        ItemStack scaled = pattern(5, 4);
        inv.func_70299_a(0, scaled);
        multiplier[0] = 4;
        // Multiplier 4 makes the key the MultipliedPattern. The stored pattern goes from 4 to 8 while the
        // multiplier stays 4.
        optimize(helper, opt, hatch, scaled, 4, 1);
        ItemStack now = inv.func_70301_a(0);
        helper.assertTrue(now.func_77973_b() == scaled.func_77973_b(), "The slot keeps the real pattern item");
        helper.assertEquals(8L, amount(helper, now), "The real pattern is doubled");
        helper.assertEquals(4L, multiplier[0], "The multiplier stays");

        helper.succeed();
    }

    private static void optimize(GameTestHelper helper, ISpecialOptimize opt, Object hatch, ItemStack pattern,
        int multiplier, int bits) {

        // Above one the lookup is keyed by the MultipliedPattern for that multiplier; otherwise by the
        // pattern itself.
        ItemStack key = multiplier > 1
            ? new PatternDualInputHatch.MultipliedPattern(details(helper, pattern), multiplier).getPattern()
            : pattern;
        ItemStackMap<Pair<Object, Integer>> lookup = new ItemStackMap<>();
        lookup.put(key, Pair.of(hatch, bits));
        opt.optimize(lookup);
    }

    private static Object place(GameTestHelper helper, int meta, int z) {

        return ChancePatternTests.place(helper, TestPos.at(4, 1, z), Config.metaTileEntityOffset + meta,
            ForgeDirection.NORTH)
            .getMetaTileEntity();
    }

    /** A pattern with one input of the given metadata and amount and one output of the same amount. */
    private static ItemStack pattern(int seed, int amount) {

        return PalladiumLineTests.Line
            .pattern(
                new IAEStack[] { AEItemStack.create(
                    new ItemStack(Blocks.field_150399_cn, amount, seed)) },
                new IAEStack[] { AEItemStack.create(
                    new ItemStack(Blocks.field_150359_w, amount, 0)) },
                false);
    }

    private static ICraftingPatternDetails details(GameTestHelper helper, ItemStack pattern) {

        return ((ICraftingPatternItem) pattern.func_77973_b()).getPatternForItem(pattern, helper.getWorld());
    }

    private static long amount(GameTestHelper helper, ItemStack pattern) {

        // Reads the first condensed input, the only one these patterns have.
        return details(helper, pattern).getCondensedAEInputs()[0].getStackSize();
    }

    /**
     * Walks up the superclasses, since the field may be declared in a parent of the placed hatch.
     * Throws NoSuchFieldException when none has it.
     */
    private static void setBoolean(Object target, String name, boolean value) throws ReflectiveOperationException {

        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.setBoolean(target, value);
                return;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static String multiplierMessage(int multiplier, int shift) {
        return "Multiplier " + multiplier + " shifted by " + shift;
    }
}
