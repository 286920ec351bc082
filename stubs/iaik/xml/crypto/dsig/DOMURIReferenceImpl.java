/*
 * Stand-in for the vendor library's URI reference base class (its other parts are not
 * available): the URI and Type attributes of a reference element.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class DOMURIReferenceImpl extends XmldsigDOMStructure implements DOMURIReference {

    protected URI uri_;
    protected String type_;

    protected DOMURIReferenceImpl(Node node) {
        super(node);
    }

    protected DOMURIReferenceImpl(String uri, String type) {
        if (uri != null) {
            try {
                uri_ = new URI(uri);
            } catch (URIException e) {
                throw new IllegalArgumentException("The URI '" + uri + "' is not RFC 2396 compliant. "
                        + e.getMessage(), e);
            }
        }
        type_ = type;
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
            throws MarshalException {
        super.unmarshalAttributes(attributes, context);
        Attr uri = (Attr) attributes.getNamedItemNS(null, "URI");
        if (uri != null) {
            try {
                uri_ = new URI(uri.getValue());
            } catch (URIException e) {
                throw new MarshalException("The URI '" + uri.getValue() + "' is not RFC 2396 compliant. "
                        + e.getMessage());
            }
        }
        Attr type = (Attr) attributes.getNamedItemNS(null, "Type");
        if (type != null) {
            type_ = type.getValue();
        }
    }

    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
        super.marshalAttributes(context, element);
        if (uri_ != null && !element.hasAttributeNS(null, "URI")) {
            element.setAttributeNS(null, "URI", uri_.toString());
        }
        if (type_ != null) {
            element.setAttributeNS(null, "Type", type_);
        }
    }

    public String getURI() {
        return uri_ == null ? null : uri_.toString();
    }

    public String getType() {
        return type_;
    }

    public Node getHere() {
        return getNode() instanceof Element ? ((Element) getNode()).getAttributeNodeNS(null, "URI") : null;
    }
}
