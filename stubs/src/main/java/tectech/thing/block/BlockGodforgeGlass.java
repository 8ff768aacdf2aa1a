// Stand-in for TecTech: the godforge glass block.
package tectech.thing.block;

import net.minecraft.block.Block;

public class BlockGodforgeGlass extends Block {

    public static final BlockGodforgeGlass INSTANCE = new BlockGodforgeGlass();

    private BlockGodforgeGlass() {
        func_149663_c("godforge_glass");
        Block.field_149771_c.register("tectech:godforge_glass", this);
    }
}
