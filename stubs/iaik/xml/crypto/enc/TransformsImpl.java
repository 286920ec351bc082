/*
 * Stand-in for the vendor library's xenc:Transforms element of a CipherReference (its other parts
 * are not available).
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dsig.TransformsType;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class TransformsImpl extends TransformsType {

    public TransformsImpl(List transforms) {
        super(transforms);
    }

    public TransformsImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getNamespace() {
        return "http://www.w3.org/2001/04/xmlenc#";
    }
}
