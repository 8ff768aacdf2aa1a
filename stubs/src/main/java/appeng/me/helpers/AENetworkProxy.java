// Stand-in for Applied Energistics 2: a machine's grid node and its way to the grid's caches.
package appeng.me.helpers;

import java.util.EnumSet;
import java.util.Set;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.storage.IStorageGrid;
import appeng.me.Grid;
import appeng.me.GridAccessException;

public class AENetworkProxy {

    private final IGridHost machine;
    private final Set<GridFlags> flags = EnumSet.noneOf(GridFlags.class);
    private Grid grid;
    /**
     * The node exists from construction, so the proxy needs no ready call, unlike AE2's proxy,
     * which creates its node only once it is ready.
     */
    private final IGridNode node = new IGridNode() {

        @Override
        public IGrid getGrid() {
            return grid;
        }

        @Override
        public IGridHost getMachine() {
            return machine;
        }

        @Override
        public boolean isActive() {
            return grid != null && grid.isPowered();
        }
    };

    public AENetworkProxy(IGridHost machine) {
        this.machine = machine;
    }

    public void setFlags(GridFlags... flags) {
        this.flags.clear();
        for (GridFlags f : flags) this.flags.add(f);
    }

    public IGridNode getNode() {
        return node;
    }

    /** Called by Grid.join/leave; tells a proxyable machine. */
    public void setGrid(Grid grid) {
        this.grid = grid;
        if (machine instanceof IGridProxyable p) p.gridChanged();
    }

    /** On a grid that has power (channels are always available here). */
    public boolean isActive() {
        return node.isActive();
    }

    public IGrid getGrid() throws GridAccessException {
        if (grid == null) throw new GridAccessException();
        return grid;
    }

    public IStorageGrid getStorage() throws GridAccessException {
        return getGrid().getCache(IStorageGrid.class);
    }

    public ICraftingGrid getCrafting() throws GridAccessException {
        return getGrid().getCache(ICraftingGrid.class);
    }

    public IEnergyGrid getEnergy() throws GridAccessException {
        return getGrid().getCache(IEnergyGrid.class);
    }
}
