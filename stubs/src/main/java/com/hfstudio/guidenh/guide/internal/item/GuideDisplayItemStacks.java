// Stand-in for GuideNH: turns item ids written in pages into stacks.
package com.hfstudio.guidenh.guide.internal.item;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public final class GuideDisplayItemStacks {

    private GuideDisplayItemStacks() {}

    /** "name", "mod:name" or "mod:name:meta" (a bare name is in defaultDomain); null if no such item. */
    public static ItemStack resolveItemStack(String id, String defaultDomain) {
        String[] parts = id.trim().split(":");
        if (parts.length == 1) parts = new String[] { defaultDomain, parts[0] };
        if (parts.length > 3) return null;
        int meta;
        try {
            meta = parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
        } catch (NumberFormatException e) {
            return null;
        }
        Item item = GameRegistry.findItem(parts[0], parts[1]);
        return item == null ? null : new ItemStack(item, 1, meta);
    }
}
