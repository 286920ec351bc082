/*
 * Stand-in for the base class of the vendor's XML security library (its other parts are not
 * available): an XML structure bound to a DOM element, with the unmarshal/marshal hooks that the
 * iaik.xml.crypto fragments override.
 */
package iaik.xml.crypto.dom;

import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.DigestValueImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.SignaturePropertyImpl;
import iaik.xml.crypto.enc.CipherReferenceImpl;
import iaik.xml.crypto.enc.EncryptedDataImpl;
import iaik.xml.crypto.enc.EncryptionPropertyImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class DOMStructure implements XMLStructure {

    static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";

    private Node node_;

    protected DOMStructure() {
    }

    protected DOMStructure(Node node) {
        node_ = node;
    }

    public abstract String getNamespace();

    public abstract String getLocalName();

    public Node getNode() {
        return node_;
    }

    public void setNode(Node node) throws MarshalException {
        node_ = node;
    }

    public boolean isFeatureSupported(String feature) {
        if (feature == null) {
            throw new NullPointerException("Argument 'feature' must not be null.");
        }
        return false;
    }

    /** Reads the bound element: a copy of its attributes, then its child nodes. */
    public void unmarshal(DOMCryptoContext context) throws MarshalException {
        if (!(node_ instanceof Element)) {
            throw new MarshalException("No element to unmarshal.");
        }
        unmarshalAttributes(node_.cloneNode(false).getAttributes(), context);
        unmarshalStructures(node_.getChildNodes(), context);
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
            throws MarshalException {
    }

    /** Returns the value of the named ID attribute and registers it on the context. */
    protected String unmarshalIDAttribute(NamedNodeMap attributes, DOMCryptoContext context, String name) {
        Attr attr = (Attr) attributes.getNamedItemNS(null, name);
        if (attr == null) {
            return null;
        }
        context.setIdAttributeNS((Element) node_, null, name);
        return attr.getValue();
    }

    protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                DOMStructure structure = getInstance(node, context);
                putChildStructure(structure != null ? structure : wrapNode(node));
            }
        }
    }

    protected void putChildStructure(DOMStructure structure) throws MarshalException {
    }

    /** The structures marshaled as children, in document order. */
    protected List getChildStructures() {
        return new ArrayList();
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        return null;
    }

    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
        Attr id = marshalIDAttribute(context, element);
        if (id != null) {
            element.setAttributeNodeNS(id);
            context.setIdAttributeNS(element, null, id.getLocalName());
        }
    }

    /** Creates this element under parent before nextSibling, with its attributes and children. */
    public void marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Document doc = DOMUtils.getOwnerDocument(parent);
        String ns = getNamespace();
        String prefix = context.getNamespacePrefix(ns, context.getDefaultNamespacePrefix());
        boolean noPrefix = prefix == null || prefix.length() == 0;
        Element element = doc.createElementNS(ns, noPrefix ? getLocalName() : prefix + ":" + getLocalName());
        if (ns != null && !ns.equals(parent.lookupNamespaceURI(noPrefix ? null : prefix))) {
            element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, noPrefix ? "xmlns" : "xmlns:" + prefix, ns);
        }
        node_ = element;
        marshalAttributes(context, element);
        for (Iterator it = getChildStructures().iterator(); it.hasNext();) {
            Object child = it.next();
            if (child instanceof DOMStructure) {
                ((DOMStructure) child).marshal(context, element, null);
            } else if (child instanceof javax.xml.crypto.dom.DOMStructure) {
                element.appendChild(doc.importNode(((javax.xml.crypto.dom.DOMStructure) child).getNode(), true));
            } else {
                throw new MarshalException("Cannot marshal " + child);
            }
        }
        parent.insertBefore(element, nextSibling);
    }

    /** The structure for a known element of XML Signature or XML Encryption, else null. */
    public static DOMStructure getInstance(Node node, DOMCryptoContext context) throws MarshalException {
        String ns = node.getNamespaceURI();
        String name = node.getLocalName();
        if (XMLDSIG_NS.equals(ns)) {
            switch (name) {
            case "Reference":
                return new ReferenceImpl(context, node);
            case "DigestMethod":
                return new DigestMethodImpl(context, node);
            case "DigestValue":
                return new DigestValueImpl(context, node);
            case "Transforms":
                return new iaik.xml.crypto.dsig.TransformsImpl(context, node);
            case "SignatureProperty":
                return new SignaturePropertyImpl(context, node);
            default:
                return null;
            }
        } else if (XENC_NS.equals(ns)) {
            switch (name) {
            case "EncryptedData":
                return new EncryptedDataImpl(context, node);
            case "EncryptionProperty":
                return new EncryptionPropertyImpl(context, node);
            case "CipherReference":
                return new CipherReferenceImpl(context, node);
            case "Transforms":
                return new iaik.xml.crypto.enc.TransformsImpl(context, node);
            default:
                return null;
            }
        }
        return null;
    }

    /** Keeps an element of no known structure; marshaling copies it. */
    public static DOMStructure wrapNode(final Node node) {
        return new DOMStructure(node) {
            public String getNamespace() {
                return node.getNamespaceURI();
            }

            public String getLocalName() {
                return node.getLocalName();
            }

            public void marshal(DOMCryptoContext context, Node parent, Node nextSibling) {
                Node copy = DOMUtils.getOwnerDocument(parent).importNode(node, true);
                parent.insertBefore(copy, nextSibling);
            }
        };
    }
}
