// Stand-in for Applied Energistics 2: a storage cell item; its contents live in the stack's NBT.
package appeng.items.storage;

import net.minecraft.item.Item;

public class ItemBasicStorageCell extends Item {

    public ItemBasicStorageCell() {
        func_77625_d(1);
    }
}
