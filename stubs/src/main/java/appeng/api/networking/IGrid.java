// Stand-in for Applied Energistics 2: a network of grid nodes with its storage, crafting and energy.
package appeng.api.networking;

import java.util.List;

public interface IGrid {

    /** IStorageGrid, ICraftingGrid or IEnergyGrid of this grid; null for others. */
    <C> C getCache(Class<C> iface);

    /** The nodes whose machine is an instance of the class. */
    List<IGridNode> getMachines(Class<? extends IGridHost> machineClass);

    List<IGridNode> getNodes();

    /** Hands the event to every machine method annotated MENetworkEventSubscribe that takes it. */
    void postEvent(Object event);
}
