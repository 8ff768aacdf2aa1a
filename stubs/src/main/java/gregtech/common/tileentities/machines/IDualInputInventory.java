// Stand-in for GregTech 5 Unofficial: one item-and-fluid input set of a dual input hatch.
package gregtech.common.tileentities.machines;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public interface IDualInputInventory {

    ItemStack[] getItemInputs();

    FluidStack[] getFluidInputs();
}
