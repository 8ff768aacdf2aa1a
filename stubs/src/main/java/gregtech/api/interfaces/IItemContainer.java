// Stand-in for GregTech 5 Unofficial: something that hands out stacks of one item.
package gregtech.api.interfaces;

import net.minecraft.item.ItemStack;

public interface IItemContainer {

    ItemStack get(long amount, Object... replacements);
}
