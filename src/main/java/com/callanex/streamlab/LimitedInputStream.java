/*
 * Wraps an XMLTV input stream and counts the bytes read, throwing an IOException once the total
 * exceeds 64 MiB (67108864 bytes).
 */
package com.callanex.streamlab;

import java.io.FilterInputStream;
import java.io.IOException;

public final class LimitedInputStream
extends FilterInputStream {
    public long bytesRead;

    public LimitedInputStream(FilterInputStream filterInputStream) {
        super(filterInputStream);
    }

    @Override
    public final int read() throws IOException {
        int n = this.in.read();
        if (n >= 0 && (this.bytesRead += 1L) > 67108864L) {
            throw new IOException("XMLTV 超过64MiB");
        }
        return n;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int n = this.in.read(buffer, offset, length);
        // Only positive counts are added, so a -1 at end of stream or a 0-byte read never trips
        // the limit; the check runs after the bytes are already in the buffer.
        if (n > 0 && (this.bytesRead += (long)n) > 67108864L) {
            throw new IOException("XMLTV 超过64MiB");
        }
        return n;
    }
}
