/*
 * Adds labelled, logged writes on top of BitWriter. Each named method prints its label, writes the
 * bits (which writeBit also echoes) and then prints the value. It also provides unsigned and
 * signed Exp-Golomb codes and a stop-bit terminator that pads and writes out the final byte.
 */
package bitstream;

import log.Logger;

import java.io.IOException;
import java.io.OutputStream;

public class DebugBitWriter extends BitWriter {

    public DebugBitWriter(OutputStream out) {
        super(out);
    }

    public void writeBoolean(boolean value, String message) throws IOException {
        Logger.print(message + "\t");
        this.writeBit(value ? 1 : 0);
        Logger.println("\t" + value);
    }

    public void writeLongNamed(long value, int n, String message) throws IOException {
        Logger.print(message + "\t");
        for (int j = 0; j < n; j++) {
            this.writeBit((int) (value >> (n - j - 1)) & 1);
        }
        Logger.println("\t" + value);
    }

    /**
     * Positive v maps to 2v-1 and negative v to -2v, so 2 gives 3 and -2 gives 4.
     */
    public void writeSigned(int value, String message) throws IOException {
        Logger.print(message + "\t");
        // Maps the value to a code number before coding it. 0 gives 0, 1 gives 1 and -1 gives 2.
        this.writeExpGolomb((value << 1) * (value < 0 ? -1 : 1) + (value <= 0 ? 0 : -1));
        Logger.println("\t" + value);
    }

    public void placeholder() {
        throw new IllegalStateException("todo");
    }

    public void writeTerminator() throws IOException {
        // rbsp_stop_one_bit
        // rbsp_alignment_zero_bit
        writeBit(1);
        alignToByte();
        // After the stop bit and alignment, bitCount is always 8, so this writes exactly that one
        // byte with nothing left to pad.
        flushPadded();
    }

    public void writeBitsRaw(int b, int n) throws IOException {
        writeBits(b, n);
    }

    public void writeNamedBits(int b, int n, String message) throws IOException {
        Logger.print(message + "\t");
        writeBits(b, n);
        Logger.println("\t" + b);
    }

    // Exp-Golomb code, searching at most 15 prefix lengths
    public void writeExpGolomb(int val) throws IOException {
        // For val 3 the loop passes next values 1 and 3, then stops at 7 with lz 2 and leadingDiv
        // 3, writing 00, 1, 00. Val 0 writes a single 1. From 32767 up no prefix length is found,
        // lz stays 0 and only a 1 is written.
        int lz = 0;
        int leadingDiv = 0;
        for (int i = 0; i < 15; i++) {
            int next = (1 << i) + leadingDiv;
            if (val < next) {
                lz = i;
                break;
            }
            leadingDiv = next;
        }
        writeBits(0, lz);
        writeBit(1);
        writeBits(val - leadingDiv, lz);
    }

    public void writeNamedUnsigned(int val, String message) throws IOException {
        Logger.print(message + "\t");
        writeExpGolomb(val);
        Logger.println("\t" + val);
    }

}
