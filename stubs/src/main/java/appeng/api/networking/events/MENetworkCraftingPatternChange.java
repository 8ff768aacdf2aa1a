// Stand-in for Applied Energistics 2: grid event, the patterns a crafting provider offers changed.
package appeng.api.networking.events;

import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingProvider;

public class MENetworkCraftingPatternChange {

    /**
     * Both arguments are dropped here; AE2's event keeps them in its provider and node fields.
     */
    public MENetworkCraftingPatternChange(ICraftingProvider provider, IGridNode node) {}
}
