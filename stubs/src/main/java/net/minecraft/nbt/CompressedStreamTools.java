// Stand-in for Minecraft 1.7.10: gzip-compressed binary NBT.
package net.minecraft.nbt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedStreamTools {

    /** func_74798_a: compress a compound to gzip bytes (root type byte, empty name, body). */
    public static byte[] func_74798_a(NBTTagCompound tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeByte(10);
            out.writeUTF("");
            tag.write(out);
        }
        return bytes.toByteArray();
    }

    /** func_152457_a: decompress gzip bytes into a compound, within the size tracker's limit. */
    public static NBTTagCompound func_152457_a(byte[] data, NBTSizeTracker size) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            if (in.readByte() != 10) throw new IOException("Root tag must be a named compound tag");
            in.readUTF();
            return (NBTTagCompound) NBTBase.read((byte) 10, in, size, 0);
        }
    }
}
