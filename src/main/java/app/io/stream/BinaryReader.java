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

    public final void skipInt() throws IOException {
        long skipped = input.skip(4);
        position += skipped;
        if (skipped != 4) throw new EOFException();
    }

    public void expectInt(int first, int second) throws IOException {
        int n = readInt();
        if (n != second) {
            if (n != first) {
                throw new IOException(String.format("Expected: 0x%08x, got: 0x%08x", first, n));
            }
        } else {
            expectInt(first, -1);
        }
    }

    public final int readIntOfSize(int sizeBeingRead) throws IOException {
        int sizeReadInt = 0;
        if (sizeBeingRead < 0 || sizeBeingRead > 4) {
            throw new IllegalArgumentException();
        } else {
            if (this.bigEndian) {
                for (int i = sizeBeingRead - 1 << 3; i >= 0; i -= 8) {
                    int b = this.input.read();
                    if (b == -1) {
                        throw new EOFException();
                    }
                    this.position++;
                    sizeReadInt |= b << i;
                }
            } else {
                int offset = 0;
                for (int i = sizeBeingRead << 3; offset != i; offset += 8) {
                    int b = this.input.read();
                    if (b == -1) {
                        throw new EOFException();
                    }
                    this.position++;
                    sizeReadInt |= b << offset;
                }
            }
            return sizeReadInt;
        }
    }

    public final int readInt() throws IOException {
        return readIntOfSize(4);
    }

    public final int[] readIntArray(int count) throws IOException {
        int[] array = new int[count];
        int i = 0;
        while (count > 0) {
            int n = readInt();
            array[i] = n;
            count--;
            i++;
        }

        return array;
    }

}
