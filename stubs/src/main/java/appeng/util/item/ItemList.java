// Stand-in for Applied Energistics 2: a list of stacks merged by type, in insertion order.
package appeng.util.item;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;

public final class ItemList<T extends IAEStack<T>> implements IItemList<T> {

    /** Each stored stack is its own key; keys compare by type only. */
    private final Map<T, T> stacks = new LinkedHashMap<>();

    /** Adds a copy, or merges the size into the stored stack; a stack that drops to 0 or below leaves. */
    public void add(T stack) {
        if (stack == null) return;
        T have = stacks.get(stack);
        if (have == null) {
            if (stack.getStackSize() > 0) {
                T c = stack.copy();
                stacks.put(c, c);
            }
        } else {
            have.incStackSize(stack.getStackSize());
            // This stub drops a stack that falls to zero or below. AE2's ItemList keeps such
            // entries and only skips them while iterating.
            if (have.getStackSize() <= 0) stacks.remove(have);
        }
    }

    @Override
    public void addStorage(T stack) {
        add(stack);
    }

    @Override
    public T findPrecise(T stack) {
        return stack == null ? null : stacks.get(stack);
    }

    @Override
    public Iterator<T> iterator() {
        return stacks.values().iterator();
    }
}
