// Stand-in for Applied Energistics 2: a machine with a grid node.
package appeng.api.networking;

import net.minecraftforge.common.util.ForgeDirection;

public interface IGridHost {

    IGridNode getGridNode(ForgeDirection dir);
}
