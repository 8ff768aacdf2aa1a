// Stand-in for Applied Energistics 2: base of the interface layers of a part host; it holds the parts.
package appeng.api.parts;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

public abstract class LayerBase extends TileEntity implements IPartHost {

    private final Map<ForgeDirection, IPart> parts = new HashMap<>();

    @Override
    public ForgeDirection addPart(ItemStack is, ForgeDirection side, EntityPlayer owner) {
        // Refuses only a non-part item, a taken side or a null part; AE2's host also checks that
        // the part fits there.
        if (is == null || !(is.func_77973_b() instanceof IPartItem) || parts.containsKey(side)) return null;
        IPart part = ((IPartItem) is.func_77973_b()).createPartFromItemStack(is);
        if (part == null) return null;
        parts.put(side, part);
        return side;
    }

    @Override
    public IPart getPart(ForgeDirection side) {
        return parts.get(side);
    }
}
