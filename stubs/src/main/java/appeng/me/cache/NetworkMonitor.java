// Stand-in for Applied Energistics 2: a grid's storage of one stack kind. Inserts pass the storage
// interceptors, then busy crafting CPUs waiting for the stack, then the machines' storage handlers
// (pass 1: prioritized, pass 2: the rest, by priority), then the grid's own storage.
package appeng.me.cache;

import java.util.ArrayList;
import java.util.List;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageInterceptor;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;
import appeng.me.Grid;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.storage.ListInventory;
import appeng.util.item.ItemList;

@SuppressWarnings("unchecked")
public class NetworkMonitor<T extends IAEStack<T>> implements IMEMonitor<T> {

    private final Grid grid;
    private final IAEStackType<T> type;
    private final List<IStorageInterceptor> interceptors = new ArrayList<>();
    /** The grid's own storage, after every handler. */
    public final ListInventory<T> storage;

    public NetworkMonitor(Grid grid, IAEStackType<T> type) {
        this.grid = grid;
        this.type = type;
        this.storage = new ListInventory<>(type);
    }

    public void addStorageInterceptor(IStorageInterceptor interceptor) {
        if (!interceptors.contains(interceptor)) interceptors.add(interceptor);
    }

    public void removeStorageInterceptor(IStorageInterceptor interceptor) {
        interceptors.remove(interceptor);
    }

    @Override
    public T injectItems(IAEStack<?> input, Actionable mode, BaseActionSource src) {
        if (input == null || input.getStackSize() <= 0) return null;
        if (input.getStackType() != type) return (T) input;
        T rest = (T) input.copy();
        for (IStorageInterceptor i : new ArrayList<>(interceptors)) {
            if (i.shouldRemoveInterceptor(rest)) {
                interceptors.remove(i);
            } else if (i.canAccept(rest)) {
                rest = (T) i.injectItems(rest, mode, src);
                if (rest == null || rest.getStackSize() <= 0) return null;
            }
        }
        for (CraftingCPUCluster cpu : grid.clusters()) {
            if (cpu.isBusy() && cpu.canAccept(rest)) {
                rest = (T) cpu.injectItems(rest, mode, src);
                if (rest == null || rest.getStackSize() <= 0) return null;
            }
        }
        for (int pass = 1; pass <= 2; pass++) {
            for (IMEInventoryHandler<T> h : handlers()) {
                if (h.getAccess() == AccessRestriction.READ || !h.validForPass(pass) || !h.canAccept(rest)
                        || pass == 1 && !h.isPrioritized(rest))
                    continue;
                rest = h.injectItems(rest, mode, src);
                if (rest == null || rest.getStackSize() <= 0) return null;
            }
        }
        // No listeners hear of the change, unlike AE2's monitor, which posts every change in
        // storage to its registered listeners.
        return storage.injectItems(rest, mode, src);
    }

    @Override
    public T extractItems(IAEStack<?> request, Actionable mode, BaseActionSource src) {
        if (request == null || request.getStackSize() <= 0 || request.getStackType() != type) return null;
        T got = storage.extractItems(request, mode, src);
        long n = got == null ? 0 : got.getStackSize();
        for (IMEInventoryHandler<T> h : handlers()) {
            if (n >= request.getStackSize()) break;
            if (h.getAccess() == AccessRestriction.WRITE) continue;
            T more = h.extractItems(((T) request.copy()).setStackSize(request.getStackSize() - n), mode, src);
            if (more == null || more.getStackSize() <= 0) continue;
            n += more.getStackSize();
            if (got == null) got = more;
            else got.setStackSize(n);
        }
        return got;
    }

    @Override
    public IItemList<T> getAvailableItems(IItemList<T> out, int iteration) {
        storage.getAvailableItems(out, iteration);
        for (IMEInventoryHandler<T> h : handlers()) {
            if (h.getAccess() != AccessRestriction.WRITE) h.getAvailableItems(out, iteration);
        }
        return out;
    }

    @Override
    public T getAvailableItem(T request, int iteration) {
        return getStorageList().findPrecise(request);
    }

    @Override
    public IItemList<T> getStorageList() {
        return getAvailableItems(new ItemList<>(), 0);
    }

    @Override
    public IAEStackType<?> getStackType() {
        return type;
    }

    @SuppressWarnings("rawtypes")
    private List<IMEInventoryHandler<T>> handlers() {
        return (List) grid.cells(type);
    }
}
