// Stand-in for Applied Energistics 2: a grid's storage of one stack kind.
package appeng.api.storage;

import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;

public interface IMEMonitor<T extends IAEStack> extends IMEInventory<T> {

    /** A list of everything stored now. */
    IItemList<T> getStorageList();
}
