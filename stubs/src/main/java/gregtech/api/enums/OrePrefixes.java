// Stand-in for GregTech 5 Unofficial: item shapes; each has a placeholder item, damage = material.
package gregtech.api.enums;

import net.minecraft.item.Item;

public enum OrePrefixes {

    dust,
    gearGt,
    plate,
    stick;

    private Item item;

    /** The item of this shape, registered under "gregtech:gt.<prefix>" on first use. */
    public Item getItem() {
        if (item == null) {
            item = new Item().func_77655_b("gt." + name());
            Item.field_150901_e.register("gregtech:gt." + name(), item);
        }
        return item;
    }
}
