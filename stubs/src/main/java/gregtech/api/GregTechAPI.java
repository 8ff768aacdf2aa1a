// Stand-in for GregTech 5 Unofficial: the machine prototypes by id and GregTech's blocks.
package gregtech.api;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import net.minecraft.block.Block;

public class GregTechAPI {

    /** Filled by the id constructor of MetaTileEntity; ids are shorts. */
    public static final IMetaTileEntity[] METATILEENTITIES = new IMetaTileEntity[Short.MAX_VALUE + 1];

    public static final Block sBlockMachines = block("gt.blockmachines");
    public static final Block sBlockCasings5 = block("gt.blockcasings5");
    public static final Block sBlockCasings8 = block("gt.blockcasings8");

    private static Block block(String name) {
        Block b = new Block().func_149663_c(name);
        Block.field_149771_c.register("gregtech:" + name, b);
        return b;
    }
}
