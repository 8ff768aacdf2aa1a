// Stand-in for Applied Energistics 2: an item that places a part.
package appeng.api.parts;

import net.minecraft.item.ItemStack;

public interface IPartItem {

    IPart createPartFromItemStack(ItemStack is);
}
