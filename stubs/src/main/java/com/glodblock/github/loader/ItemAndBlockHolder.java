// Stand-in for AE2 Fluid Crafting: its items.
package com.glodblock.github.loader;

import appeng.items.storage.ItemBasicStorageCell;

import com.glodblock.github.common.item.ItemFluidEncodedPattern;
import com.glodblock.github.common.item.ItemFluidPacket;

import net.minecraft.item.Item;

public final class ItemAndBlockHolder {

    public static final Item PATTERN = register("fluid_encoded_pattern", new ItemFluidEncodedPattern());
    public static final Item PACKET = register("fluid_packet", new ItemFluidPacket());
    public static final Item CELL64K = register("fluid_storage_cell_64k", new ItemBasicStorageCell());
    public static final Item CELL16384K = register("fluid_storage_cell_16384k", new ItemBasicStorageCell());

    private ItemAndBlockHolder() {}

    private static Item register(String name, Item item) {
        Item.field_150901_e.register("ae2fc:" + name, item);
        return item;
    }
}
