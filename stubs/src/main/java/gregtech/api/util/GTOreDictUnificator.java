// Stand-in for GregTech 5 Unofficial: the unified item of a shape and material.
package gregtech.api.util;

import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import net.minecraft.item.ItemStack;

public class GTOreDictUnificator {

    public static ItemStack get(OrePrefixes prefix, Materials material, long amount) {
        // Never null here; GregTech gives null when no such item exists.
        return new ItemStack(prefix.getItem(), (int) amount, material.mMetaItemSubID);
    }
}
