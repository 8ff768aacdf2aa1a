// Stand-in for TecTech: named TecTech items, each a placeholder item registered under
// "tectech:<name>" on first use.
package tectech.thing;

import gregtech.api.interfaces.IItemContainer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public enum CustomItemList implements IItemContainer {

    hatch_CreativeMaintenance;

    private Item item;

    @Override
    public ItemStack get(long amount, Object... replacements) {
        if (item == null) {
            item = new Item().func_77655_b("tt." + name());
            Item.field_150901_e.register("tectech:" + name(), item);
        }
        return new ItemStack(item, (int) amount, 0);
    }
}
