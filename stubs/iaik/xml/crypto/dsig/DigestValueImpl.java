/*
 * Stand-in for the vendor library's ds:DigestValue (its other parts are not available): the
 * digest bytes, base64 as the element's text.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.util.Base64;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class DigestValueImpl extends XmldsigDOMStructure {

    protected byte[] value_;

    public DigestValueImpl() {
    }

    public DigestValueImpl(byte[] value) {
        value_ = value;
    }

    public DigestValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        try {
            value_ = Base64.getMimeDecoder().decode(node.getTextContent().trim());
        } catch (IllegalArgumentException e) {
            throw new MarshalException("Invalid digest value.", e);
        }
    }

    public String getLocalName() {
        return "DigestValue";
    }

    public byte[] getDigestValue() {
        return value_;
    }

    /** Sets the value, also into the element if this is already marshaled. */
    public void appendValue(DOMCryptoContext context, byte[] value) {
        value_ = value;
        if (getNode() != null) {
            getNode().setTextContent(DOMUtils.bytesToBase64String(value, null));
        }
    }

    public void marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        super.marshal(context, parent, nextSibling);
        if (getDigestValue() != null) {
            getNode().setTextContent(DOMUtils.bytesToBase64String(getDigestValue(), null));
        }
    }
}
