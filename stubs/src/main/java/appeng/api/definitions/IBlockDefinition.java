// Stand-in for Applied Energistics 2: a defined block.
package appeng.api.definitions;

import java.util.Optional;

import net.minecraft.block.Block;

public interface IBlockDefinition extends IItemDefinition {

    Optional<Block> maybeBlock();
}
