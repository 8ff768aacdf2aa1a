/*
 * Lets a multipart block receive GregTech machine-block updates. Each update calls update() on
 * every part on the six valid sides that implements IUpdatable. The layer reports itself as not
 * recursive.
 */
package reobf.proghatches.fmp;

import appeng.api.parts.IPart;
import appeng.api.parts.LayerBase;

import gregtech.api.interfaces.tileentity.IMachineBlockUpdateable;

import net.minecraftforge.common.util.ForgeDirection;

public class LayerUpdatable extends LayerBase implements IMachineBlockUpdateable {

    @Override
    public void onMachineBlockUpdate() {

        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            IPart p = getPart(side);
            if (p instanceof IUpdatable) {
                ((IUpdatable) p).update();
            }

        }

    }

    @Override
    public boolean isMachineBlockUpdateRecursive() {
        return false;
    }

}
