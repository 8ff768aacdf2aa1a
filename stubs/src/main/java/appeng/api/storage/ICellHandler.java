// Stand-in for Applied Energistics 2: opens the inventory of a storage cell item.
package appeng.api.storage;

import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;

import net.minecraft.item.ItemStack;

public interface ICellHandler {

    /** The cell's contents of the given kind, kept in the cell stack's NBT; host is told of changes. */
    <T extends IAEStack<T>> IMEInventoryHandler<T> getCellInventory(ItemStack cell, ISaveProvider host,
            IAEStackType<T> type);
}
