// Stand-in for Applied Energistics 2: storage moves through a grid inventory (energy is not metered here).
package appeng.util;

import appeng.api.config.Actionable;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.data.IAEStack;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

@SuppressWarnings({ "rawtypes", "unchecked" })
public final class Platform {

    private Platform() {}

    /** Takes the request out of the inventory; returns what was taken, or null. */
    public static IAEStack poweredExtraction(IEnergyGrid energy, IMEInventory cell, IAEStack request,
            BaseActionSource src) {
        return poweredExtraction(energy, cell, request, src, Actionable.MODULATE);
    }

    public static IAEStack poweredExtraction(IEnergyGrid energy, IMEInventory cell, IAEStack request,
            BaseActionSource src, Actionable mode) {
        // Energy is never drawn here. AE2 first simulates the extraction, charges grid power for
        // the amount, and shrinks or refuses the request when power runs short.
        return cell.extractItems(request, mode, src);
    }

    /** Puts the stack into the inventory; returns what did not fit, or null. */
    public static IAEStack poweredInsert(IEnergyGrid energy, IMEInventory cell, IAEStack input,
            BaseActionSource src) {
        return cell.injectItems(input, Actionable.MODULATE, src);
    }

    public static void writeItemStackToNBT(ItemStack stack, NBTTagCompound tag) {
        stack.func_77955_b(tag);
    }
}
