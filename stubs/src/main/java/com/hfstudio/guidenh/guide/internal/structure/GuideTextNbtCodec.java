// Stand-in for GuideNH: structures and tile data as SNBT text.
package com.hfstudio.guidenh.guide.internal.structure;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTException;
import net.minecraft.nbt.NBTTagCompound;

public final class GuideTextNbtCodec {

    private GuideTextNbtCodec() {}

    /** Reads UTF-8 SNBT of a compound. */
    public static NBTTagCompound readStructureNbt(byte[] snbt) {
        String text = new String(snbt, StandardCharsets.UTF_8);
        try {
            if (JsonToNBT.func_150315_a(text) instanceof NBTTagCompound compound) return compound;
        } catch (NBTException e) {
            throw new IllegalArgumentException("Bad structure SNBT", e);
        }
        throw new IllegalArgumentException("Structure SNBT is not a compound");
    }

    public static String writeStructureSnbt(NBTTagCompound structure) {
        return structure.toString();
    }

    public static String writeTextSafeCompound(NBTTagCompound tag) {
        return tag.toString();
    }

    /** A copy of exported tile data, which is stored as it was read. */
    public static NBTTagCompound decodeCompound(NBTTagCompound tag) {
        return (NBTTagCompound) tag.func_74737_b();
    }
}
