// Stand-in for Applied Energistics 2: a defined item that comes in colours.
package appeng.api.util;

import net.minecraft.item.ItemStack;

public interface AEColoredItemDefinition {

    ItemStack stack(AEColor color, int size);
}
