/*
 * Stand-in for the vendor library's debug output (its other parts are not available): copies
 * the data read to a debug stream.
 */
package iaik.xml.crypto.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

public class Debug {

    /** Octets are copied to debug as they are read; a node set is only announced, not consumed. */
    public static Data data(Data data, OutputStream debug) throws IOException {
        if (data instanceof OctetStreamData) {
            OctetStreamData octets = (OctetStreamData) data;
            return new OctetStreamData(inputStream(octets.getOctetStream(), debug), octets.getURI(),
                    octets.getMimeType());
        }
        if (data instanceof NodeSetData) {
            debug.write("(node-set)\n".getBytes("UTF-8"));
            debug.flush();
        }
        return data;
    }

    /** A stream that gives what in gives and copies it to debug. */
    public static InputStream inputStream(InputStream in, final OutputStream debug) {
        return new FilterInputStream(in) {
            public int read() throws IOException {
                int b = super.read();
                if (b != -1) {
                    debug.write(b);
                }
                return b;
            }

            public int read(byte[] buffer, int offset, int length) throws IOException {
                int len = super.read(buffer, offset, length);
                if (len > 0) {
                    debug.write(buffer, offset, len);
                }
                return len;
            }
        };
    }
}
