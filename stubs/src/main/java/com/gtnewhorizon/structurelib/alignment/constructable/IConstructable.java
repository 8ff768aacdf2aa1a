// Stand-in for StructureLib: a multiblock that can build its own structure.
package com.gtnewhorizon.structurelib.alignment.constructable;

import net.minecraft.item.ItemStack;

public interface IConstructable {

    /** Builds the structure; the stack size selects the size tier, hintsOnly shows hints instead. */
    void construct(ItemStack stackSize, boolean hintsOnly);
}
