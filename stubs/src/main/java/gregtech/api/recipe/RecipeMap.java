// Stand-in for GregTech 5 Unofficial: a machine's recipe list (no lookup index).
package gregtech.api.recipe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import gregtech.api.util.GTRecipe;

public final class RecipeMap<B> {

    private final List<GTRecipe> recipes = new ArrayList<>();

    public void add(GTRecipe recipe) {
        recipes.add(recipe);
    }

    public Collection<GTRecipe> getAllRecipes() {
        return Collections.unmodifiableList(recipes);
    }
}
