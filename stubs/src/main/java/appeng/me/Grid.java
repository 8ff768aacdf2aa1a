// Stand-in for Applied Energistics 2: a grid of nodes (joined with join() in place of cables) with its
// storage, crafting and energy, power, and events handed to the machines.
package appeng.me;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.events.MENetworkCellArrayUpdate;
import appeng.api.networking.events.MENetworkChannelsChanged;
import appeng.api.networking.events.MENetworkEventSubscribe;
import appeng.api.networking.events.MENetworkPowerStatusChange;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.ICellProvider;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStackType;
import appeng.me.cache.NetworkMonitor;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.helpers.AENetworkProxy;
import appeng.tile.crafting.TileCraftingTile;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStackType;

public class Grid implements IGrid {

    private final List<IGridNode> nodes = new ArrayList<>();
    private final Map<IAEStackType<?>, List<IMEInventoryHandler>> cells = new HashMap<>();
    private boolean powered = true;
    private final NetworkMonitor<IAEItemStack> items = new NetworkMonitor<>(this, AEItemStackType.ITEM_STACK_TYPE);
    private final NetworkMonitor<IAEFluidStack> fluids = new NetworkMonitor<>(this, AEFluidStackType.FLUID_STACK_TYPE);
    private final IStorageGrid storage = new IStorageGrid() {

        @Override
        public IMEMonitor<IAEItemStack> getItemInventory() {
            return items;
        }

        @Override
        public IMEMonitor<IAEFluidStack> getFluidInventory() {
            return fluids;
        }
    };
    private final ICraftingGrid crafting = new GridCrafting(this);
    private final IEnergyGrid energy = new IEnergyGrid() {};

    /** Connects the proxy's node to this grid, leaving any other grid first. */
    public void join(AENetworkProxy proxy) {
        Grid old = proxy.getNode().getGrid() instanceof Grid g ? g : null;
        if (old == this) return;
        if (old != null) old.leave(proxy);
        nodes.add(proxy.getNode());
        proxy.setGrid(this);
        postEvent(new MENetworkChannelsChanged());
        postEvent(new MENetworkCellArrayUpdate());
    }

    public void leave(AENetworkProxy proxy) {
        if (!nodes.remove(proxy.getNode())) return;
        proxy.setGrid(null);
        postEvent(new MENetworkCellArrayUpdate());
    }

    public boolean isPowered() {
        return powered;
    }

    /** Turns the power on or off and tells the machines. */
    public void setPowered(boolean on) {
        if (powered == on) return;
        powered = on;
        postEvent(new MENetworkPowerStatusChange());
        postEvent(new MENetworkCellArrayUpdate());
    }

    @Override
    public <C> C getCache(Class<C> iface) {
        // Only the storage, crafting and energy caches are served, and any other cache class gives
        // null. AE2's grid also registers caches such as pathing, ticking and security.
        Object cache = iface == IStorageGrid.class ? storage
                : iface == ICraftingGrid.class ? crafting : iface == IEnergyGrid.class ? energy : null;
        return iface.cast(cache);
    }

    @Override
    public List<IGridNode> getMachines(Class<? extends IGridHost> machineClass) {
        List<IGridNode> l = new ArrayList<>();
        // Subclasses of machineClass match here too, because isInstance is used. AE2's grid lists
        // only machines of exactly that class.
        for (IGridNode n : nodes) if (machineClass.isInstance(n.getMachine())) l.add(n);
        return l;
    }

    @Override
    public List<IGridNode> getNodes() {
        return new ArrayList<>(nodes);
    }

    /** A cell array update also makes the grid collect its machines' storage handlers anew. */
    @Override
    public void postEvent(Object event) {
        if (event instanceof MENetworkCellArrayUpdate) collectCells();
        for (IGridNode n : getNodes()) {
            callEach(n.getMachine(), m -> m.isAnnotationPresent(MENetworkEventSubscribe.class)
                    && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event), event);
        }
    }

    /** Calls each public method of the target that the filter picks; a RuntimeException it throws passes through. */
    public static void callEach(Object target, Predicate<Method> filter, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (!filter.test(m)) continue;
            try {
                m.invoke(target, args);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            }
        }
    }

    /** The storage handlers of the active cell providers for the kind, highest priority first. */
    public List<IMEInventoryHandler> cells(IAEStackType<?> type) {
        return cells.getOrDefault(type, List.of());
    }

    private void collectCells() {
        cells.clear();
        for (IAEStackType<?> t : List.of(AEItemStackType.ITEM_STACK_TYPE, AEFluidStackType.FLUID_STACK_TYPE)) {
            List<IMEInventoryHandler> l = new ArrayList<>();
            for (IGridNode n : nodes) {
                if (n.isActive() && n.getMachine() instanceof ICellProvider p) l.addAll(p.getCellArray(t));
            }
            l.sort((a, b) -> Integer.compare(b.getPriority(), a.getPriority()));
            cells.put(t, l);
        }
    }

    /** The CPUs of the crafting storage tiles on this grid. */
    public List<CraftingCPUCluster> clusters() {
        List<CraftingCPUCluster> l = new ArrayList<>();
        for (IGridNode n : nodes) {
            if (n.getMachine() instanceof TileCraftingTile t && t.isFormed()) l.add(t.getCluster());
        }
        return l;
    }
}
