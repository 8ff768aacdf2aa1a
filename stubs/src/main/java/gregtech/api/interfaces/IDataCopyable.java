// Stand-in for GregTech 5 Unofficial: settings copied to and pasted from a data stick.
package gregtech.api.interfaces;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;

public interface IDataCopyable {

    NBTTagCompound getCopiedData(EntityPlayer player);

    boolean pasteCopiedData(EntityPlayer player, NBTTagCompound nbt);
}
