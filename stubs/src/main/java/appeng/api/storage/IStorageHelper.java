// Stand-in for Applied Energistics 2: storage utilities.
package appeng.api.storage;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;

import net.minecraft.nbt.NBTTagCompound;

public interface IStorageHelper {

    /** A link read from what ICraftingLink.writeToNBT wrote, for the requester; null for an empty tag. */
    ICraftingLink loadCraftingLink(NBTTagCompound tag, ICraftingRequester requester);
}
