// Stand-in for Applied Energistics 2: an item stack with a long size.
package appeng.api.storage.data;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public interface IAEItemStack extends IAEStack<IAEItemStack> {

    /** A new ItemStack of this type, its size saturated at Integer.MAX_VALUE. */
    ItemStack getItemStack();

    Item getItem();

    /** Same item, damage and tag as the given stack. */
    boolean isSameType(ItemStack other);
}
