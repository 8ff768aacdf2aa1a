// Stand-in for GregTech 5 Unofficial: a machine recipe and the input check that can consume it.
package gregtech.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public class GTRecipe {

    public ItemStack[] mInputs, mOutputs;
    public FluidStack[] mFluidInputs, mFluidOutputs;
    /** Output chances in 1/10000; a missing entry means always. */
    public int[] mChances, mFluidOutputChances;
    public int mDuration;

    /**
     * eut is dropped in this stub; GregTech's recipe keeps it as mEUt.
     */
    public GTRecipe(ItemStack[] inputs, ItemStack[] outputs, int[] chances, FluidStack[] fluidInputs,
            FluidStack[] fluidOutputs, int duration, int eut) {
        mInputs = inputs;
        mOutputs = outputs;
        mChances = chances;
        mFluidInputs = fluidInputs;
        mFluidOutputs = fluidOutputs;
        mDuration = duration;
    }

    public int getOutputChance(int i) {
        return mChances == null || i >= mChances.length ? 10000 : mChances[i];
    }

    public int getFluidOutputChance(int i) {
        return mFluidOutputChances == null || i >= mFluidOutputChances.length ? 10000 : mFluidOutputChances[i];
    }

    public boolean isRecipeInputEqual(boolean consume, FluidStack[] fluids, ItemStack... items) {
        return isRecipeInputEqual(consume, false, 1, fluids, items);
    }

    /**
     * True when the given stacks hold every input times amountMultiplier (with dontCheckStackSizes,
     * when each input is merely present). A size-0 input must be present and is never used up.
     * With consume, the amounts are taken off the given stacks, only if everything matched.
     */
    public boolean isRecipeInputEqual(boolean consume, boolean dontCheckStackSizes, int amountMultiplier,
            FluidStack[] fluids, ItemStack... items) {
        FluidStack[] fl = fluids == null ? new FluidStack[0] : fluids;
        ItemStack[] it = items == null ? new ItemStack[0] : items;
        long[] fluidLeft = new long[fl.length], itemLeft = new long[it.length];
        for (int i = 0; i < fl.length; i++) fluidLeft[i] = fl[i] == null ? 0 : fl[i].amount;
        for (int i = 0; i < it.length; i++) itemLeft[i] = it[i] == null ? 0 : it[i].field_77994_a;
        if (mFluidInputs != null) for (FluidStack need : mFluidInputs) {
            if (need != null && !take(dontCheckStackSizes ? 0 : (long) need.amount * amountMultiplier, fluidLeft,
                    i -> fl[i] != null && fl[i].isFluidEqual(need))) return false;
        }
        if (mInputs != null) for (ItemStack need : mInputs) {
            if (need != null && !take(dontCheckStackSizes ? 0 : (long) need.field_77994_a * amountMultiplier, itemLeft,
                    i -> matches(need, it[i]))) return false;
        }
        if (consume) {
            for (int i = 0; i < fl.length; i++) if (fl[i] != null) fl[i].amount = (int) fluidLeft[i];
            for (int i = 0; i < it.length; i++) if (it[i] != null) it[i].field_77994_a = (int) itemLeft[i];
        }
        return true;
    }

    /** Takes want off the matching entries of left, in order; false unless one matched and all was taken. */
    private static boolean take(long want, long[] left, IntPredicate matching) {
        boolean present = false;
        for (int i = 0; i < left.length; i++) {
            if (!matching.test(i)) continue;
            present = true;
            long t = Math.min(want, left[i]);
            left[i] -= t;
            want -= t;
        }
        return present && want <= 0;
    }

    /** Recipe inputs match by item and damage (32767 matches any); tags are not compared. */
    private static boolean matches(ItemStack need, ItemStack have) {
        return have != null && have.func_77973_b() == need.func_77973_b()
                && (need.func_77960_j() == 32767 || need.func_77960_j() == have.func_77960_j());
    }

    public static class RecipeAssemblyLine {

        public static final List<RecipeAssemblyLine> sAssemblylineRecipes = new ArrayList<>();

        public ItemStack[] mInputs;
        public FluidStack[] mFluidInputs;
        public ItemStack mOutput;
        public int mDuration, mEUt;

        /** A hash of names, damages and amounts that stays the same across runs. */
        public int getPersistentHash() {
            int h = 31 * mDuration + mEUt;
            h = 31 * h + stackHash(mOutput);
            if (mInputs != null) for (ItemStack s : mInputs) h = 31 * h + stackHash(s);
            if (mFluidInputs != null) for (FluidStack f : mFluidInputs)
                h = 31 * h + (f == null ? 0 : 31 * f.getFluid().getName().hashCode() + f.amount);
            return h;
        }

        private static int stackHash(ItemStack s) {
            if (s == null) return 0;
            String name = Item.field_150901_e.func_148750_c(s.func_77973_b());
            return (31 * (name == null ? 0 : name.hashCode()) + s.func_77960_j()) * 31 + s.field_77994_a;
        }
    }
}
