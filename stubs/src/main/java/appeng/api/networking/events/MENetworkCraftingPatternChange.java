// Stand-in for Applied Energistics 2: grid event, the patterns a crafting provider offers changed.
package appeng.api.networking.events;

import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingProvider;

public class MENetworkCraftingPatternChange {

    public final ICraftingProvider provider;
    public final IGridNode node;

    public MENetworkCraftingPatternChange(ICraftingProvider provider, IGridNode node) {
        this.provider = provider;
        this.node = node;
    }
}
