// Stand-in for Applied Energistics 2: collects what providers offer to a crafting grid.
package appeng.api.networking.crafting;

import appeng.api.storage.data.IAEStack;

public interface ICraftingProviderHelper {

    void addCraftingOption(ICraftingMedium medium, ICraftingPatternDetails details);

    /** The stack can be made on demand (an emitter). */
    void setEmitable(IAEStack<?> stack);
}
