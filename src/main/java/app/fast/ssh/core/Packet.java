/*
 * Builds a binary packet in a shared Buffer. reset leaves room for a 4-byte length and a
 * padding-length byte, and padding finishes the packet with both plus random padding. shift and
 * unshift move channel data around a 14-byte header that holds a command byte, recipient and data
 * length.
 */
package app.fast.ssh.core;

public class Packet {
    /**
     * One generator shared by every packet, so padding locks it around fill.
     */
    private static Random random = new Random();
    byte[] ba4 = new byte[4];
    public Buffer buffer;

    public Packet(Buffer buffer) {
        this.buffer = buffer;
    }

    Buffer getBuffer() {
        return buffer;
    }

    public void padding(int blockSize) {
        int len = buffer.index;
        // The mask gives the remainder only when blockSize is a power of two. Example: index 21,
        // blockSize 8 gives 3, raised to 11; the length field becomes 28 and the packet is 32
        // bytes, a multiple of 8.
        int pad = -len & blockSize - 1;
        if (pad < blockSize)
            pad += blockSize;
        len = len + pad - 4;
        this.ba4[0] = ((byte) (len >>> 24));
        this.ba4[1] = ((byte) (len >>> 16));
        this.ba4[2] = ((byte) (len >>> 8));
        this.ba4[3] = ((byte) len);
        System.arraycopy(this.ba4, 0, this.buffer.buffer, 0, 4);
        this.buffer.buffer[4] = ((byte) pad);
        synchronized (random) {
            random.fill(this.buffer.buffer, this.buffer.index, pad);
        }
        this.buffer.skip(pad);
    }

    public void reset() {
        // Payload is written from byte 5, after the length field and the padding-length byte.
        this.buffer.index = 5;
    }

    int shift(int len, int blockSize, int macLength) {
        // Example: len 100, blockSize 16, macLength 20 gives start 114, rounding 14+16, so offset
        // 114+30+20+32 = 196.
        int start = len + 9 + 5;
        int offset = -start & blockSize - 1;
        if (offset < blockSize)
            offset += blockSize;
        offset += start;
        offset += macLength;
        offset += 32;
        // The buffer grows to hold the index - start bytes after start once they are moved to
        // offset.
        if (this.buffer.buffer.length < this.buffer.index + offset - 14 - len) {
            byte[] grown = new byte[this.buffer.index + offset - 14 - len];
            System.arraycopy(this.buffer.buffer, 0, grown, 0, this.buffer.buffer.length);
            this.buffer.buffer = grown;
        }
        System.arraycopy(this.buffer.buffer, start, this.buffer.buffer, offset, this.buffer.index - 14 - len);
        this.buffer.index = 10;
        this.buffer.putInt(len);
        this.buffer.index = start;
        return offset;
    }

    void unshift(byte command, int recipient, int start, int len) {
        // Moves len bytes from start to just after the header; command goes at 5, then recipient
        // and len from 6, and the index ends after the data.
        System.arraycopy(this.buffer.buffer, start, this.buffer.buffer, 14, len);
        this.buffer.buffer[5] = command;
        this.buffer.index = 6;
        this.buffer.putInt(recipient);
        this.buffer.putInt(len);
        this.buffer.index += len;
    }
}
