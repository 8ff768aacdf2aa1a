// Stand-in for GregTech 5 Unofficial: the recipe maps the project reads.
package gregtech.api.recipe;

public final class RecipeMaps {

    public static final RecipeMap<?> assemblerRecipes = new RecipeMap<>();
    public static final RecipeMap<?> blastFurnaceRecipes = new RecipeMap<>();
    public static final RecipeMap<?> extruderRecipes = new RecipeMap<>();
    public static final RecipeMap<?> formingPressRecipes = new RecipeMap<>();
    public static final RecipeMap<?> sifterRecipes = new RecipeMap<>();
}
