// Stand-in for Applied Energistics 2: a grid machine offering patterns.
package appeng.api.networking.crafting;

public interface ICraftingProvider extends ICraftingMedium {

    void provideCrafting(ICraftingProviderHelper helper);
}
