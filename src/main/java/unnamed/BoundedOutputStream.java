/*
 * Caps the total bytes written through a buffered stream at maxSize, keeping a running count in
 * bytesWritten. Single-byte writes that would pass the limit are refused before anything is
 * written. Array writes pass on the part that fits, then throw.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered output stream that accepts at most a fixed number of bytes.
 */
public final class BoundedOutputStream extends BufferedOutputStream {

    private int maxSize = -1;

    private int bytesWritten = 0;

    private BoundedOutputStream(OutputStream out, int maxSize) {
        super(out, IoConstants.BUFFER_SIZE);
        // Only a positive limit is accepted; zero or a negative value fails before any field is
        // set.
        if (maxSize <= 0) {
            throw new IllegalArgumentException("max size cannot be <= 0");
        }
        this.maxSize = maxSize;
    }

    @Override
    public final synchronized void write(int b) throws IOException {
        if ((bytesWritten + 1) > maxSize) {
            throw new IOException("tried to write more than " + maxSize
                    + " bytes");
        }
        super.write(b);
        bytesWritten++;
    }

    @Override
    public final synchronized void write(byte[] b, int offset, int len)
            throws IOException {
        int requested = len;
        // Clips the write to the room left. For example, with maxSize 10, bytesWritten 8 and len
        // 5, len becomes 2: those two bytes go out, the count reaches 10, and the IOException
        // below follows.
        if ((bytesWritten + len) > maxSize) {
            len = maxSize - bytesWritten;
        }
        super.write(b, offset, len);
        bytesWritten += len;

        // only the bytes that fit were written
        if (requested > len) {
            throw new IOException("tried to write more than " + maxSize
                    + " bytes");
        }
    }

}
