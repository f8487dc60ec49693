package app.fast.ssh.core;

import java.nio.charset.StandardCharsets;

/**
 * Packet buffer: index is where the next byte is written, offset where the next one is read.
 * Numbers are big-endian; a string is a 4-byte length followed by its bytes.
 */
public class Buffer {
    public byte[] buffer;
    public int index;
    private int offset;

    public Buffer() {
        this(1024 * 10);
    }

    public Buffer(int size) {
        buffer = new byte[size];
    }

    /** Grows the array so that n more bytes fit after index. */
    private void ensure(int n) {
        if (index + n > buffer.length) {
            byte[] grown = new byte[(index + n) * 2];
            System.arraycopy(buffer, 0, grown, 0, index);
            buffer = grown;
        }
    }

    public void putByte(byte b) {
        ensure(1);
        buffer[index++] = b;
    }

    public void putInt(int value) {
        ensure(4);
        buffer[index++] = (byte) (value >>> 24);
        buffer[index++] = (byte) (value >>> 16);
        buffer[index++] = (byte) (value >>> 8);
        buffer[index++] = (byte) value;
    }

    public void putString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        putInt(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buffer, index, bytes.length);
        index += bytes.length;
    }

    public void skip(int n) {
        ensure(n);
        index += n;
    }

    public void reset() {
        index = 0;
        offset = 0;
    }

    public int getInt() {
        int value = ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
        offset += 4;
        return value;
    }

    public int getByte() {
        return buffer[offset++] & 0xff;
    }

    public byte[] getString() {
        int length = getInt();
        byte[] bytes = new byte[length];
        System.arraycopy(buffer, offset, bytes, 0, length);
        offset += length;
        return bytes;
    }

    /** The command byte of a packet: it follows the 4-byte length and the padding count. */
    public byte getCommand() {
        return buffer[5];
    }
}
