// Stand-in for GuideNH: reads the SNBT of ponder tile changes.
package com.hfstudio.guidenh.guide.scene.ponder;

import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTException;
import net.minecraft.nbt.NBTTagCompound;

public final class PonderNbtPath {

    private PonderNbtPath() {}

    public static NBTTagCompound parseCompound(String snbt) {
        if (parseValue(snbt) instanceof NBTTagCompound compound) return compound;
        throw new IllegalArgumentException("Not a compound: " + snbt);
    }

    public static NBTBase parseValue(String snbt) {
        try {
            return JsonToNBT.func_150315_a(snbt);
        } catch (NBTException e) {
            throw new IllegalArgumentException("Bad SNBT: " + snbt, e);
        }
    }
}
