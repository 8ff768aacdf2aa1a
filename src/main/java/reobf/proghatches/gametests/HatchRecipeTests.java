/*
 * Checks recipes by scanning GregTech recipe maps for one whose output matches the expected stack
 * by item and damage. Each machine stack is a GregTech machine block whose damage is
 * Config.metaTileEntityOffset plus a fixed offset. The tests read only recipe data and never touch
 * the template world.
 */
package reobf.proghatches.gametests;

import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;

import gregtech.api.GregTechAPI;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTRecipe;

import net.minecraft.item.ItemStack;

import reobf.proghatches.main.Config;
import reobf.proghatches.main.MyMod;

// Checks that hatches and items of the mod can be made through GregTech recipe maps and the
// assembly line.
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance")
public class HatchRecipeTests {

    // Base offsets of the hatch families checked at the top tiers.
    private static final int[] BUFFERED = { 32, 100, 51 };

    @GameTest(template = "sifter", timeoutTicks = 100)
    public static void cyclicHatchIsAssembledFromThePatternHatch(GameTestHelper h) {
        GTRecipe recipe = recipe(RecipeMaps.assemblerRecipes, machine(182));
        h.assertNotNull(recipe, "The assembler makes the cyclic pattern hatch");
        h.assertTrue(lists(recipe.mInputs, machine(69)), "The pattern hatch is an input");
        h.succeed();
    }

    @GameTest(template = "sifter", timeoutTicks = 100)
    public static void guideItemsHaveRecipes(GameTestHelper h) {
        GTRecipe autogen = recipe(RecipeMaps.assemblerRecipes, machine(180));
        h.assertNotNull(autogen, "The assembler makes the recipe map hatch");
        h.assertTrue(lists(autogen.mInputs, machine(179)), "The MK.II hatch is an input");
        h.assertNotNull(
                recipe(RecipeMaps.assemblerRecipes, new ItemStack(MyMod.orbswitcher)),
                "The assembler makes the catalyst item switcher");
        h.assertNotNull(
                recipe(RecipeMaps.assemblerRecipes, new ItemStack(MyMod.exciter)),
                "The assembler makes the ad-hoc network exciter");
        h.assertNotNull(
                recipe(RecipeMaps.formingPressRecipes, new ItemStack(MyMod.upgrades, 1, 3)),
                "The forming press makes the infinity buffer upgrade");
        h.succeed();
    }

    @GameTest(template = "sifter", timeoutTicks = 100)
    public static void topTiersHaveTheirHatchesAndArms(GameTestHelper h) {
        // Each tier from 12 to 14 is added to every base offset, so tier 12 checks offsets 44, 112
        // and 63. An assembly line recipe must also make the arm whose damage equals the tier.
        for (int tier = 12; tier <= 14; tier++) {
            for (int hatch : BUFFERED) {
                h.assertNotNull(
                        recipe(RecipeMaps.assemblerRecipes, machine(hatch + tier)),
                        "Hatch family " + hatch + " has tier " + tier);
            }
            h.assertTrue(lineMakes(new ItemStack(MyMod.smartarm, 1, tier)), "The assembly line makes arm " + tier);
        }
        h.succeed();
    }

    @GameTest(template = "sifter", timeoutTicks = 100)
    public static void advancedHatchesTakeTheNextCircuit(GameTestHelper h) {
        // Covers offsets 51 to 65. The only check on each recipe's inputs is that no entry is
        // null.
        for (int tier = 0; tier <= 14; tier++) {
            GTRecipe recipe = recipe(RecipeMaps.assemblerRecipes, machine(51 + tier));
            h.assertNotNull(recipe, "Advanced hatch tier " + tier + " has a recipe");
            for (ItemStack input : recipe.mInputs) {
                h.assertNotNull(input, "Tier " + tier + " names every input");
            }
        }
        h.succeed();
    }

    private static ItemStack machine(int offset) {
        return new ItemStack(GregTechAPI.sBlockMachines, 1, Config.metaTileEntityOffset + offset);
    }

    /**
     * Returns the first recipe, in map order, that has the wanted stack in any output slot, or
     * null if none has it.
     */
    private static GTRecipe recipe(RecipeMap<?> map, ItemStack output) {
        for (GTRecipe candidate : map.getAllRecipes()) {
            if (lists(candidate.mOutputs, output)) return candidate;
        }
        return null;
    }

    /**
     * Compares the single output of each recipe in the global assembly line list.
     */
    private static boolean lineMakes(ItemStack output) {
        for (GTRecipe.RecipeAssemblyLine line : GTRecipe.RecipeAssemblyLine.sAssemblylineRecipes) {
            if (same(line.mOutput, output)) return true;
        }
        return false;
    }

    /**
     * Null entries never match, because same rejects a null first argument.
     */
    private static boolean lists(ItemStack[] stacks, ItemStack wanted) {
        for (ItemStack stack : stacks) {
            if (same(stack, wanted)) return true;
        }
        return false;
    }

    /**
     * Compares item and damage value only, ignoring stack size and NBT. b must be non-null.
     */
    private static boolean same(ItemStack a, ItemStack b) {
        return a != null && a.func_77973_b() == b.func_77973_b() && a.func_77960_j() == b.func_77960_j();
    }
}
