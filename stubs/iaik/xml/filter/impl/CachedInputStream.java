/*
 * Stand-in for the vendor library's caching stream (its other parts are not available): keeps a
 * copy of every byte read.
 */
package iaik.xml.filter.impl;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CachedInputStream extends FilterInputStream {

    private final ByteArrayOutputStream cache_ = new ByteArrayOutputStream();

    public CachedInputStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            cache_.write(b);
        }
        return b;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int len = super.read(buffer, offset, length);
        if (len > 0) {
            cache_.write(buffer, offset, len);
        }
        return len;
    }

    /** The bytes read so far. */
    public byte[] getCachedBytes() {
        return cache_.toByteArray();
    }
}
