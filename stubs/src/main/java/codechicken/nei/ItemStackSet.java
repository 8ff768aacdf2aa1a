// Stand-in for NotEnoughItems: a set of item stacks by identity (item, damage and NBT tag).
package codechicken.nei;

import net.minecraft.item.ItemStack;

public class ItemStackSet extends ItemStackMap<ItemStack> {

    public void add(ItemStack stack) {
        put(stack, stack);
    }
}
