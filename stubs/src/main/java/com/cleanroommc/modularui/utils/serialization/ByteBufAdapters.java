// Stand-in for ModularUI 2: ready-made adapters.
package com.cleanroommc.modularui.utils.serialization;

import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;

import com.cleanroommc.modularui.network.NetworkUtils;

public class ByteBufAdapters {

    public static final IByteBufAdapter<ItemStack> ITEM_STACK = new IByteBufAdapter<ItemStack>() {

        @Override
        public ItemStack deserialize(PacketBuffer buffer) {
            return NetworkUtils.readItemStack(buffer);
        }

        @Override
        public void serialize(PacketBuffer buffer, ItemStack value) {
            NetworkUtils.writeItemStack(buffer, value);
        }

        @Override
        public boolean areEqual(ItemStack a, ItemStack b) {
            return ItemStack.func_77989_b(a, b);
        }
    };
}
