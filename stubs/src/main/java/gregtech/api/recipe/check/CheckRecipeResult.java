// Stand-in for GregTech 5 Unofficial: the outcome of a recipe check.
package gregtech.api.recipe.check;

public interface CheckRecipeResult {

    CheckRecipeResult SUCCESSFUL = () -> true;

    boolean wasSuccessful();
}
