// Stand-in for Applied Energistics 2: crafting storage; here one tile forms one CPU while on a grid.
package appeng.tile.crafting;

import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.tile.grid.AENetworkTile;

public class TileCraftingTile extends AENetworkTile {

    /**
     * Each tile owns a cluster from construction. In AE2, one cluster spans the whole multiblock,
     * and getCluster gives null until the multiblock forms.
     */
    private final CraftingCPUCluster cluster = new CraftingCPUCluster(this);

    public boolean isFormed() {
        return getProxy().getNode().getGrid() != null;
    }

    public CraftingCPUCluster getCluster() {
        return cluster;
    }
}
