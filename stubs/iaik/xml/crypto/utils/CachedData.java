/*
 * Stand-in for the vendor library's cached reference data (its other parts are not available):
 * the data is read once and can then be given out again.
 */
package iaik.xml.crypto.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

public class CachedData {

    private final Data data_;
    private byte[] octets_;
    private List nodes_;

    public CachedData(Data data) {
        data_ = data;
        try {
            if (data instanceof OctetStreamData) {
                octets_ = ((OctetStreamData) data).getOctetStream().readAllBytes();
            } else if (data instanceof NodeSetData) {
                nodes_ = new ArrayList();
                for (Iterator it = ((NodeSetData) data).iterator(); it.hasNext();) {
                    nodes_.add(it.next());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A fresh copy of the cached data. */
    public Data getCachedData() {
        if (octets_ != null) {
            OctetStreamData octets = (OctetStreamData) data_;
            return new OctetStreamData(new ByteArrayInputStream(octets_), octets.getURI(), octets.getMimeType());
        }
        if (nodes_ != null) {
            return (NodeSetData) () -> nodes_.iterator();
        }
        return data_;
    }

    /** The data for the caller that asked for the caching. */
    public Data getOutput() {
        return getCachedData();
    }
}
