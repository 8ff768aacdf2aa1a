// Stand-in for Applied Energistics 2: a storage that takes and gives stacks.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;

public interface IMEInventory<StackType extends IAEStack> {

    /** Stores what it can; returns what was not stored, or null when all was. A stack of another kind is returned. */
    StackType injectItems(IAEStack<?> input, Actionable type, BaseActionSource src);

    /** Takes up to the request's size; returns what was taken, or null when nothing was. */
    StackType extractItems(IAEStack<?> request, Actionable mode, BaseActionSource src);

    /** Adds what is stored to out and returns out. */
    IItemList<StackType> getAvailableItems(IItemList<StackType> out, int iteration);

    /** The stored stack of the request's type, or null. */
    StackType getAvailableItem(StackType request, int iteration);

    IAEStackType<?> getStackType();
}
