/*
 * Stand-in for the vendor library's ds:Transforms element (its other parts are not available).
 */
package iaik.xml.crypto.dsig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class TransformsImpl extends TransformsType {

    public TransformsImpl(List transforms) {
        super(transforms);
    }

    /** The transforms followed by the extra transforms; either list may be null. */
    public TransformsImpl(List transforms, List extraTransforms) {
        super(concat(transforms, extraTransforms));
    }

    public TransformsImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    private static List concat(List first, List second) {
        List all = new ArrayList();
        if (first != null) {
            all.addAll(first);
        }
        if (second != null) {
            all.addAll(second);
        }
        return all;
    }
}
