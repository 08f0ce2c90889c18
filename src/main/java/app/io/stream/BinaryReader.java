/*
 * Reads fixed-width integers of one to four bytes from a wrapped InputStream in the byte order
 * chosen by bigEndian, counting every byte consumed in position. A stream that ends early raises
 * EOFException.
 */
package app.io.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("WeakerAccess,unused")
public final class BinaryReader {

    public InputStream input;
    public boolean bigEndian;
    public int position;

    public BinaryReader(InputStream input, boolean bigEndian) {
        this.input = input;
        this.bigEndian = bigEndian;
        this.position = 0;
    }

    /**
     * Adds whatever skip reported to position before failing, so position still matches the bytes
     * actually skipped when fewer than four were.
     */
    public final void skipInt() throws IOException {
        long skipped = input.skip(4);
        position += skipped;
        if (skipped != 4) throw new EOFException();
    }

    /**
     * Reads one int; a value equal to skipped is discarded and the next int is checked instead.
     * The nested call passes -1, so any further -1 values are discarded as well, and any other
     * mismatch throws IOException.
     */
    public void expectInt(int expected, int skipped) throws IOException {
        int n = readInt();
        if (n != skipped) {
            if (n != expected) {
                throw new IOException(String.format("Expected: 0x%08x, got: 0x%08x", expected, n));
            }
        } else {
            expectInt(expected, -1);
        }
    }

    public final int readIntOfSize(int size) throws IOException {
        int value = 0;
        if (size < 0 || size > 4) {
            throw new IllegalArgumentException();
        } else {
            if (this.bigEndian) {
                // `size - 1 << 3` parses as (size - 1) * 8. For size 2 and bytes 0x12, 0x34 the
                // shifts are 8 then 0, giving 0x1234, while the little-endian loop gives 0x3412.
                // Results under four bytes are never sign-extended, and size 0 returns 0 without
                // reading.
                for (int i = size - 1 << 3; i >= 0; i -= 8) {
                    int b = this.input.read();
                    if (b == -1) {
                        throw new EOFException();
                    }
                    this.position++;
                    value |= b << i;
                }
            } else {
                int offset = 0;
                for (int i = size << 3; offset != i; offset += 8) {
                    int b = this.input.read();
                    if (b == -1) {
                        throw new EOFException();
                    }
                    this.position++;
                    value |= b << offset;
                }
            }
            return value;
        }
    }

    public final int readInt() throws IOException {
        return readIntOfSize(4);
    }

    public final int[] readIntArray(int count) throws IOException {
        int[] array = new int[count];
        int i = 0;
        while (count > 0) {
            array[i] = readInt();
            count--;
            i++;
        }

        return array;
    }

}
