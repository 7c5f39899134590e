/*
 * Packs single bits, most significant first, into an eight-slot buffer and writes each completed
 * byte to the wrapped stream. A full buffer is only written when the next bit arrives, so the last
 * byte waits until flushPadded writes it. writeByte goes straight to the stream, ahead of any bits
 * still buffered.
 */
package bitstream;

import log.Logger;

import java.io.IOException;
import java.io.OutputStream;

public class BitWriter {

    private final OutputStream out;
    private int bitCount;
    private int[] buffer = new int[8];

    public BitWriter(OutputStream out) {
        this.out = out;
    }

    private void flushBuffer() throws IOException {
        // buffer[0] becomes bit 7, so bits 1,0,1,1,0,0,0,1 give 177.
        out.write(buffer[0] << 7 | buffer[1] << 6 |
                buffer[2] << 5 | buffer[3] << 4 |
                buffer[4] << 3 | buffer[5] << 2 |
                buffer[6] << 1 | buffer[7]);
    }

    public void flushPadded() throws IOException {
        // Zeroes the unused tail, because the slots still hold bits from the previous byte. With
        // bitCount 0, a zero byte is written.
        for (int i = bitCount; i < 8; i++){
            buffer[i] = 0;
        }
        bitCount = 0;
        flushBuffer();
    }

    public void writeBit(int bit) throws IOException {
        Logger.printBit(bit);
        // Eight buffered bits are written only now, when a ninth arrives.
        if(bitCount == 8) {
            bitCount = 0;
            flushBuffer();
        }
        buffer[bitCount++] = bit;
    }

    public void writeByte(int b) throws IOException {
        out.write(b);
    }

    public void writeBits(long bits, int len) throws IOException {
        for(int i = 0; i < len; i++) {
            // Takes the low len bits, highest first: bits 5 with len 3 writes 1, 0, 1.
            writeBit((int) (bits >> (len - i - 1)) & 1);
        }
    }

    public void alignToByte() throws IOException {
        // With bitCount 0 this writes eight zeros, and with a full buffer (bitCount 8) it writes
        // none.
        writeBits(0, 8 - bitCount);
    }
}
