// Stand-in for ModularUI 2: item and fluid stacks on a packet buffer, as length-prefixed compressed NBT (-1 for null).
package com.cleanroommc.modularui.network;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fluids.FluidStack;

public class NetworkUtils {

    public static void writeItemStack(PacketBuffer buffer, ItemStack stack) {
        writeTag(buffer, stack == null ? null : stack.func_77955_b(new NBTTagCompound()));
    }

    public static ItemStack readItemStack(PacketBuffer buffer) {
        NBTTagCompound tag = readTag(buffer);
        return tag == null ? null : ItemStack.func_77949_a(tag);
    }

    public static void writeFluidStack(PacketBuffer buffer, FluidStack stack) {
        writeTag(buffer, stack == null ? null : stack.writeToNBT(new NBTTagCompound()));
    }

    public static FluidStack readFluidStack(PacketBuffer buffer) {
        NBTTagCompound tag = readTag(buffer);
        return tag == null ? null : FluidStack.loadFluidStackFromNBT(tag);
    }

    private static void writeTag(PacketBuffer buffer, NBTTagCompound tag) {
        if (tag == null) {
            buffer.writeShort(-1);
            return;
        }
        try {
            byte[] bytes = CompressedStreamTools.func_74798_a(tag);
            buffer.writeShort(bytes.length);
            buffer.writeBytes(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static NBTTagCompound readTag(PacketBuffer buffer) {
        short length = buffer.readShort();
        if (length < 0) return null;
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        try {
            return CompressedStreamTools.func_152457_a(bytes, new NBTSizeTracker(2097152L));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
