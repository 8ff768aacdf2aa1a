// Stand-in for GregTech 5 Unofficial: named GregTech items. Each is a placeholder item registered
// under "gregtech:<name>" on first use.
package gregtech.api.enums;

import gregtech.api.interfaces.IItemContainer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public enum ItemList implements IItemContainer {

    Circuit_Silicon_Ingot2,
    Conveyor_Module_LV,
    DebugEnergyHatch,
    Hatch_Energy_LV,
    Hatch_Maintenance,
    Hatch_Muffler_LV,
    Hatch_Output_Bus_LV,
    Hatch_Output_Bus_ME,
    Hatch_Output_LV,
    Hatch_Output_ME,
    LargeSifter,
    Machine_Multi_BlastFurnace,
    Machine_Multi_LargeChemicalReactor,
    Shape_Extruder_Plate,
    Shape_Extruder_Rod,
    Tool_DataOrb,
    Tool_DataStick;

    private Item item;

    private Item item() {
        if (item == null) {
            // Each entry here is its own plain item with damage 0, made and registered on first
            // use; GregTech's entries are set by its own item loading.
            item = new Item().func_77655_b("gt." + name());
            Item.field_150901_e.register("gregtech:" + name(), item);
        }
        return item;
    }

    @Override
    public ItemStack get(long amount, Object... replacements) {
        return new ItemStack(item(), (int) amount, 0);
    }

    /** Same item; damage 0 unless wildcard; no tag unless ignoreNBT. */
    public boolean isStackEqual(ItemStack stack, boolean wildcard, boolean ignoreNBT) {
        return stack != null && stack.func_77973_b() == item()
                && (wildcard || stack.func_77960_j() == 0)
                && (ignoreNBT || !stack.func_77942_o());
    }
}
