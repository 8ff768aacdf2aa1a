// Stand-in for Applied Energistics 2: a tile entity on a grid. updateEntity runs its TileEvent(TICK)
// methods, writeToNBT/readFromNBT its WORLD_NBT_WRITE/READ methods.
package appeng.tile.grid;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.me.Grid;
import appeng.me.helpers.AENetworkProxy;
import appeng.me.helpers.IGridProxyable;
import appeng.tile.TileEvent;
import appeng.tile.events.TileEventType;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

public class AENetworkTile extends TileEntity implements IActionHost, IGridProxyable {

    private final AENetworkProxy gridProxy = new AENetworkProxy(this);

    @Override
    public AENetworkProxy getProxy() {
        return gridProxy;
    }

    @Override
    public IGridNode getGridNode(ForgeDirection dir) {
        return gridProxy.getNode();
    }

    @Override
    public void gridChanged() {}

    @Override
    public void func_145845_h() {
        fire(TileEventType.TICK);
    }

    @Override
    public void func_145841_b(NBTTagCompound data) {
        super.func_145841_b(data);
        fire(TileEventType.WORLD_NBT_WRITE, data);
    }

    @Override
    public void func_145839_a(NBTTagCompound data) {
        super.func_145839_a(data);
        fire(TileEventType.WORLD_NBT_READ, data);
    }

    private void fire(TileEventType type, Object... args) {
        Grid.callEach(this, m -> {
            TileEvent e = m.getAnnotation(TileEvent.class);
            return e != null && e.value() == type;
        }, args);
    }
}
