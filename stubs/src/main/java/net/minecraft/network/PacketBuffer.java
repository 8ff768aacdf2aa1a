// Stand-in for Minecraft 1.7.10: a ByteBuf that delegates every call to the buffer it wraps, plus VarInt helpers.
package net.minecraft.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufProcessor;

public class PacketBuffer extends ByteBuf {

    private final ByteBuf buf;

    public PacketBuffer(ByteBuf buf) {
        this.buf = buf;
    }

    /** readVarIntFromBuffer */
    public int func_150792_a() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    /** writeVarIntToBuffer */
    public void func_150787_b(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    /**
     * When a delegated call returns the wrapped buffer itself, this hands back this PacketBuffer
     * instead, so chained calls stay on the wrapper. Minecraft 1.7.10 returns whatever the wrapped
     * buffer returns, so a chain there continues on the inner ByteBuf.
     */
    private ByteBuf r(ByteBuf x) {
        return x == buf ? this : x;
    }

    /**
     * A PacketBuffer argument is unwrapped to its inner buffer before equals and compareTo, and
     * anything that is not a ByteBuf becomes null. Minecraft 1.7.10 passes the argument to the
     * wrapped buffer unchanged.
     */
    private ByteBuf o(Object x) {
        return x instanceof PacketBuffer p ? p.buf : x instanceof ByteBuf b ? b : null;
    }

    @Override public boolean equals(Object a) { return buf.equals(o(a)); }
    @Override public boolean getBoolean(int a) { return buf.getBoolean(a); }
    @Override public boolean hasArray() { return buf.hasArray(); }
    @Override public boolean hasMemoryAddress() { return buf.hasMemoryAddress(); }
    @Override public boolean isDirect() { return buf.isDirect(); }
    @Override public boolean isReadable() { return buf.isReadable(); }
    @Override public boolean isReadable(int a) { return buf.isReadable(a); }
    @Override public boolean isWritable() { return buf.isWritable(); }
    @Override public boolean isWritable(int a) { return buf.isWritable(a); }
    @Override public boolean readBoolean() { return buf.readBoolean(); }
    @Override public boolean release() { return buf.release(); }
    @Override public boolean release(int a) { return buf.release(a); }
    @Override public byte getByte(int a) { return buf.getByte(a); }
    @Override public byte readByte() { return buf.readByte(); }
    @Override public byte[] array() { return buf.array(); }
    @Override public char getChar(int a) { return buf.getChar(a); }
    @Override public char readChar() { return buf.readChar(); }
    @Override public double getDouble(int a) { return buf.getDouble(a); }
    @Override public double readDouble() { return buf.readDouble(); }
    @Override public float getFloat(int a) { return buf.getFloat(a); }
    @Override public float readFloat() { return buf.readFloat(); }
    @Override public int arrayOffset() { return buf.arrayOffset(); }
    @Override public int bytesBefore(byte a) { return buf.bytesBefore(a); }
    @Override public int bytesBefore(int a, byte b) { return buf.bytesBefore(a, b); }
    @Override public int bytesBefore(int a, int b, byte c) { return buf.bytesBefore(a, b, c); }
    @Override public int capacity() { return buf.capacity(); }
    @Override public int compareTo(ByteBuf a) { return buf.compareTo(o(a)); }
    @Override public int ensureWritable(int a, boolean b) { return buf.ensureWritable(a, b); }
    @Override public int forEachByte(int a, int b, ByteBufProcessor c) { return buf.forEachByte(a, b, c); }
    @Override public int forEachByte(ByteBufProcessor a) { return buf.forEachByte(a); }
    @Override public int forEachByteDesc(int a, int b, ByteBufProcessor c) { return buf.forEachByteDesc(a, b, c); }
    @Override public int forEachByteDesc(ByteBufProcessor a) { return buf.forEachByteDesc(a); }
    @Override public int getBytes(int a, GatheringByteChannel b, int c) throws IOException { return buf.getBytes(a, b, c); }
    @Override public int getInt(int a) { return buf.getInt(a); }
    @Override public int getMedium(int a) { return buf.getMedium(a); }
    @Override public int getUnsignedMedium(int a) { return buf.getUnsignedMedium(a); }
    @Override public int getUnsignedShort(int a) { return buf.getUnsignedShort(a); }
    @Override public int hashCode() { return buf.hashCode(); }
    @Override public int indexOf(int a, int b, byte c) { return buf.indexOf(a, b, c); }
    @Override public int maxCapacity() { return buf.maxCapacity(); }
    @Override public int maxWritableBytes() { return buf.maxWritableBytes(); }
    @Override public int nioBufferCount() { return buf.nioBufferCount(); }
    @Override public int readBytes(GatheringByteChannel a, int b) throws IOException { return buf.readBytes(a, b); }
    @Override public int readInt() { return buf.readInt(); }
    @Override public int readMedium() { return buf.readMedium(); }
    @Override public int readUnsignedMedium() { return buf.readUnsignedMedium(); }
    @Override public int readUnsignedShort() { return buf.readUnsignedShort(); }
    @Override public int readableBytes() { return buf.readableBytes(); }
    @Override public int readerIndex() { return buf.readerIndex(); }
    @Override public int refCnt() { return buf.refCnt(); }
    @Override public int setBytes(int a, InputStream b, int c) throws IOException { return buf.setBytes(a, b, c); }
    @Override public int setBytes(int a, ScatteringByteChannel b, int c) throws IOException { return buf.setBytes(a, b, c); }
    @Override public int writableBytes() { return buf.writableBytes(); }
    @Override public int writeBytes(InputStream a, int b) throws IOException { return buf.writeBytes(a, b); }
    @Override public int writeBytes(ScatteringByteChannel a, int b) throws IOException { return buf.writeBytes(a, b); }
    @Override public int writerIndex() { return buf.writerIndex(); }
    @Override public ByteBuf capacity(int a) { return r(buf.capacity(a)); }
    @Override public ByteBuf clear() { return r(buf.clear()); }
    @Override public ByteBuf copy() { return r(buf.copy()); }
    @Override public ByteBuf copy(int a, int b) { return r(buf.copy(a, b)); }
    @Override public ByteBuf discardReadBytes() { return r(buf.discardReadBytes()); }
    @Override public ByteBuf discardSomeReadBytes() { return r(buf.discardSomeReadBytes()); }
    @Override public ByteBuf duplicate() { return r(buf.duplicate()); }
    @Override public ByteBuf ensureWritable(int a) { return r(buf.ensureWritable(a)); }
    @Override public ByteBuf getBytes(int a, byte[] b) { return r(buf.getBytes(a, b)); }
    @Override public ByteBuf getBytes(int a, byte[] b, int c, int d) { return r(buf.getBytes(a, b, c, d)); }
    @Override public ByteBuf getBytes(int a, ByteBuf b) { return r(buf.getBytes(a, b)); }
    @Override public ByteBuf getBytes(int a, ByteBuf b, int c) { return r(buf.getBytes(a, b, c)); }
    @Override public ByteBuf getBytes(int a, ByteBuf b, int c, int d) { return r(buf.getBytes(a, b, c, d)); }
    @Override public ByteBuf getBytes(int a, OutputStream b, int c) throws IOException { return r(buf.getBytes(a, b, c)); }
    @Override public ByteBuf getBytes(int a, ByteBuffer b) { return r(buf.getBytes(a, b)); }
    @Override public ByteBuf markReaderIndex() { return r(buf.markReaderIndex()); }
    @Override public ByteBuf markWriterIndex() { return r(buf.markWriterIndex()); }
    @Override public ByteBuf order(ByteOrder a) { return r(buf.order(a)); }
    @Override public ByteBuf readBytes(byte[] a) { return r(buf.readBytes(a)); }
    @Override public ByteBuf readBytes(byte[] a, int b, int c) { return r(buf.readBytes(a, b, c)); }
    @Override public ByteBuf readBytes(int a) { return r(buf.readBytes(a)); }
    @Override public ByteBuf readBytes(ByteBuf a) { return r(buf.readBytes(a)); }
    @Override public ByteBuf readBytes(ByteBuf a, int b) { return r(buf.readBytes(a, b)); }
    @Override public ByteBuf readBytes(ByteBuf a, int b, int c) { return r(buf.readBytes(a, b, c)); }
    @Override public ByteBuf readBytes(OutputStream a, int b) throws IOException { return r(buf.readBytes(a, b)); }
    @Override public ByteBuf readBytes(ByteBuffer a) { return r(buf.readBytes(a)); }
    @Override public ByteBuf readSlice(int a) { return r(buf.readSlice(a)); }
    @Override public ByteBuf readerIndex(int a) { return r(buf.readerIndex(a)); }
    @Override public ByteBuf resetReaderIndex() { return r(buf.resetReaderIndex()); }
    @Override public ByteBuf resetWriterIndex() { return r(buf.resetWriterIndex()); }
    @Override public ByteBuf retain() { return r(buf.retain()); }
    @Override public ByteBuf retain(int a) { return r(buf.retain(a)); }
    @Override public ByteBuf setBoolean(int a, boolean b) { return r(buf.setBoolean(a, b)); }
    @Override public ByteBuf setByte(int a, int b) { return r(buf.setByte(a, b)); }
    @Override public ByteBuf setBytes(int a, byte[] b) { return r(buf.setBytes(a, b)); }
    @Override public ByteBuf setBytes(int a, byte[] b, int c, int d) { return r(buf.setBytes(a, b, c, d)); }
    @Override public ByteBuf setBytes(int a, ByteBuf b) { return r(buf.setBytes(a, b)); }
    @Override public ByteBuf setBytes(int a, ByteBuf b, int c) { return r(buf.setBytes(a, b, c)); }
    @Override public ByteBuf setBytes(int a, ByteBuf b, int c, int d) { return r(buf.setBytes(a, b, c, d)); }
    @Override public ByteBuf setBytes(int a, ByteBuffer b) { return r(buf.setBytes(a, b)); }
    @Override public ByteBuf setChar(int a, int b) { return r(buf.setChar(a, b)); }
    @Override public ByteBuf setDouble(int a, double b) { return r(buf.setDouble(a, b)); }
    @Override public ByteBuf setFloat(int a, float b) { return r(buf.setFloat(a, b)); }
    @Override public ByteBuf setIndex(int a, int b) { return r(buf.setIndex(a, b)); }
    @Override public ByteBuf setInt(int a, int b) { return r(buf.setInt(a, b)); }
    @Override public ByteBuf setLong(int a, long b) { return r(buf.setLong(a, b)); }
    @Override public ByteBuf setMedium(int a, int b) { return r(buf.setMedium(a, b)); }
    @Override public ByteBuf setShort(int a, int b) { return r(buf.setShort(a, b)); }
    @Override public ByteBuf setZero(int a, int b) { return r(buf.setZero(a, b)); }
    @Override public ByteBuf skipBytes(int a) { return r(buf.skipBytes(a)); }
    @Override public ByteBuf slice() { return r(buf.slice()); }
    @Override public ByteBuf slice(int a, int b) { return r(buf.slice(a, b)); }
    @Override public ByteBuf unwrap() { return r(buf.unwrap()); }
    @Override public ByteBuf writeBoolean(boolean a) { return r(buf.writeBoolean(a)); }
    @Override public ByteBuf writeByte(int a) { return r(buf.writeByte(a)); }
    @Override public ByteBuf writeBytes(byte[] a) { return r(buf.writeBytes(a)); }
    @Override public ByteBuf writeBytes(byte[] a, int b, int c) { return r(buf.writeBytes(a, b, c)); }
    @Override public ByteBuf writeBytes(ByteBuf a) { return r(buf.writeBytes(a)); }
    @Override public ByteBuf writeBytes(ByteBuf a, int b) { return r(buf.writeBytes(a, b)); }
    @Override public ByteBuf writeBytes(ByteBuf a, int b, int c) { return r(buf.writeBytes(a, b, c)); }
    @Override public ByteBuf writeBytes(ByteBuffer a) { return r(buf.writeBytes(a)); }
    @Override public ByteBuf writeChar(int a) { return r(buf.writeChar(a)); }
    @Override public ByteBuf writeDouble(double a) { return r(buf.writeDouble(a)); }
    @Override public ByteBuf writeFloat(float a) { return r(buf.writeFloat(a)); }
    @Override public ByteBuf writeInt(int a) { return r(buf.writeInt(a)); }
    @Override public ByteBuf writeLong(long a) { return r(buf.writeLong(a)); }
    @Override public ByteBuf writeMedium(int a) { return r(buf.writeMedium(a)); }
    @Override public ByteBuf writeShort(int a) { return r(buf.writeShort(a)); }
    @Override public ByteBuf writeZero(int a) { return r(buf.writeZero(a)); }
    @Override public ByteBuf writerIndex(int a) { return r(buf.writerIndex(a)); }
    @Override public ByteBufAllocator alloc() { return buf.alloc(); }
    @Override public String toString() { return buf.toString(); }
    @Override public String toString(int a, int b, Charset c) { return buf.toString(a, b, c); }
    @Override public String toString(Charset a) { return buf.toString(a); }
    @Override public ByteBuffer internalNioBuffer(int a, int b) { return buf.internalNioBuffer(a, b); }
    @Override public ByteBuffer nioBuffer() { return buf.nioBuffer(); }
    @Override public ByteBuffer nioBuffer(int a, int b) { return buf.nioBuffer(a, b); }
    @Override public ByteBuffer[] nioBuffers() { return buf.nioBuffers(); }
    @Override public ByteBuffer[] nioBuffers(int a, int b) { return buf.nioBuffers(a, b); }
    @Override public ByteOrder order() { return buf.order(); }
    @Override public long getLong(int a) { return buf.getLong(a); }
    @Override public long getUnsignedInt(int a) { return buf.getUnsignedInt(a); }
    @Override public long memoryAddress() { return buf.memoryAddress(); }
    @Override public long readLong() { return buf.readLong(); }
    @Override public long readUnsignedInt() { return buf.readUnsignedInt(); }
    @Override public short getShort(int a) { return buf.getShort(a); }
    @Override public short getUnsignedByte(int a) { return buf.getUnsignedByte(a); }
    @Override public short readShort() { return buf.readShort(); }
    @Override public short readUnsignedByte() { return buf.readUnsignedByte(); }
}
