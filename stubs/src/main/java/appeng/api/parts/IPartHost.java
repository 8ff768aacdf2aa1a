// Stand-in for Applied Energistics 2: a block space holding parts on its sides (UNKNOWN is the centre).
package appeng.api.parts;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;

public interface IPartHost {

    /** Places the part the item makes; returns the side used, or null when it cannot. */
    ForgeDirection addPart(ItemStack is, ForgeDirection side, EntityPlayer owner);

    IPart getPart(ForgeDirection side);
}
