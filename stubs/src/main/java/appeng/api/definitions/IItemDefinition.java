// Stand-in for Applied Energistics 2: a defined item.
package appeng.api.definitions;

import java.util.Optional;

import net.minecraft.item.ItemStack;

public interface IItemDefinition {

    Optional<ItemStack> maybeStack(int size);
}
