// Stand-in for Applied Energistics 2: a storage of one stack kind kept in a list.
package appeng.me.storage;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;
import appeng.util.item.ItemList;

@SuppressWarnings("unchecked")
public class ListInventory<T extends IAEStack<T>> implements IMEInventoryHandler<T> {

    private final IAEStackType<T> type;
    private final ItemList<T> list = new ItemList<>();

    public ListInventory(IAEStackType<T> type) {
        this.type = type;
    }

    /** Called after the contents changed. */
    protected void changed() {}

    @Override
    public T injectItems(IAEStack<?> stack, Actionable mode, BaseActionSource src) {
        if (stack == null || stack.getStackSize() <= 0) return null;
        T input = (T) stack;
        if (!canAccept(input)) return input;
        if (mode == Actionable.MODULATE) {
            list.add(input);
            changed();
        }
        return null;
    }

    @Override
    public T extractItems(IAEStack<?> request, Actionable mode, BaseActionSource src) {
        T have = request == null || request.getStackType() != type ? null : list.findPrecise((T) request);
        long n = have == null ? 0 : Math.min(have.getStackSize(), request.getStackSize());
        if (n <= 0) return null;
        T out = have.copy().setStackSize(n);
        if (mode == Actionable.MODULATE) {
            list.add(have.copy().setStackSize(-n));
            changed();
        }
        return out;
    }

    @Override
    public IItemList<T> getAvailableItems(IItemList<T> out, int iteration) {
        for (T s : list) out.addStorage(s);
        return out;
    }

    @Override
    public T getAvailableItem(T request, int iteration) {
        T have = list.findPrecise(request);
        return have == null ? null : have.copy();
    }

    @Override
    public IAEStackType<?> getStackType() { return type; }
    @Override
    public AccessRestriction getAccess() { return AccessRestriction.READ_WRITE; }
    @Override
    public boolean isPrioritized(T input) { return false; }
    @Override
    public boolean canAccept(T input) { return input != null && ((IAEStack<?>) input).getStackType() == type; }
    @Override
    public int getPriority() { return 0; }
    @Override
    public int getSlot() { return 0; }
    @Override
    public boolean validForPass(int pass) { return pass == 2; }
}
