// Stand-in for GregTech 5 Unofficial: stack helpers, integrated circuits and fluid display items.
package gregtech.api.util;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

public class GTUtility {

    private static final int WILDCARD = 32767;
    private static final Item CIRCUIT = item("gt.integrated_circuit");
    private static final Item FLUID_DISPLAY = item("gt.fluid_display");

    private static Item item(String name) {
        Item i = new Item().func_77655_b(name);
        Item.field_150901_e.register("gregtech:" + name, i);
        return i;
    }

    /** Same item, same damage (or a wildcard on either side) and the same tag. */
    public static boolean areStacksEqual(ItemStack a, ItemStack b) {
        return a != null && b != null && a.func_77973_b() == b.func_77973_b()
                && (a.func_77960_j() == b.func_77960_j() || a.func_77960_j() == WILDCARD
                        || b.func_77960_j() == WILDCARD)
                && ItemStack.func_77970_a(a, b);
    }

    /** The integrated circuit with the given configuration as damage. */
    public static ItemStack getIntegratedCircuit(int config) {
        return new ItemStack(CIRCUIT, 1, config);
    }

    public static boolean isAnyIntegratedCircuit(ItemStack stack) {
        return stack != null && stack.func_77973_b() == CIRCUIT;
    }

    /** An item standing for the fluid; the fluid is kept in its tag, the amount only if shown. */
    public static ItemStack getFluidDisplayStack(FluidStack fluid, boolean showAmount) {
        if (fluid == null) return null;
        ItemStack s = new ItemStack(FLUID_DISPLAY, 1, fluid.getFluidID());
        FluidStack kept = fluid.copy();
        if (!showAmount) kept.amount = 0;
        s.func_77982_d(kept.writeToNBT(new NBTTagCompound()));
        return s;
    }

    /** The fluid of a display item, null for any other stack. */
    public static FluidStack getFluidFromDisplayStack(ItemStack stack) {
        if (stack == null || stack.func_77973_b() != FLUID_DISPLAY || !stack.func_77942_o()) return null;
        return FluidStack.loadFluidStackFromNBT(stack.func_77978_p());
    }
}
