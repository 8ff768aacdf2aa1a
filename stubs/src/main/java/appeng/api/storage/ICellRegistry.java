// Stand-in for Applied Energistics 2: finds the handler of a storage cell item.
package appeng.api.storage;

import net.minecraft.item.ItemStack;

public interface ICellRegistry {

    /** The handler for the cell, or null when the stack is no cell. */
    ICellHandler getHandler(ItemStack cell);
}
