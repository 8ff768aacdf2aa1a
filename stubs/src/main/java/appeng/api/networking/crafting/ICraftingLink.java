// Stand-in for Applied Energistics 2: a submitted crafting job as its requester sees it.
package appeng.api.networking.crafting;

import net.minecraft.nbt.NBTTagCompound;

public interface ICraftingLink {

    boolean isCanceled();

    boolean isDone();

    void cancel();

    String getCraftingID();

    void writeToNBT(NBTTagCompound tag);
}
