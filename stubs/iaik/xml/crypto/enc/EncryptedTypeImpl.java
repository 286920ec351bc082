/*
 * Stand-in for the vendor library's base class of EncryptedData (its other parts are not
 * available): the EncryptionMethod, KeyInfo, CipherData and EncryptionProperties children, the Id
 * and Type attributes, and the key selection.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class EncryptedTypeImpl extends XencDOMStructure {

    static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";

    protected ToBeEncrypted tbe_;
    protected EncryptionMethodImpl encryptionMethod_;
    protected KeyInfo keyInfo_;
    protected EncryptionProperties encryptionProperties_;
    protected CipherData cipherData_;
    protected String id_;
    protected String type_;

    protected EncryptedTypeImpl(ToBeEncrypted toBeEncrypted, EncryptionMethodImpl encryptionMethod,
            KeyInfo keyInfo, EncryptionProperties encryptionProperties, String id,
            CipherReferenceImpl cipherReference) {
        if (toBeEncrypted == null) {
            throw new NullPointerException("Argument 'toBeEncrypted' must not be null.");
        }
        if (encryptionMethod == null) {
            throw new NullPointerException("Argument 'encryptionMethod' must not be null.");
        }
        tbe_ = toBeEncrypted;
        encryptionMethod_ = encryptionMethod;
        keyInfo_ = keyInfo;
        encryptionProperties_ = encryptionProperties;
        id_ = id;
        cipherData_ = new CipherData(cipherReference);
        if (toBeEncrypted instanceof DOMToBeEncryptedXML) {
            type_ = ((DOMToBeEncryptedXML) toBeEncrypted).getType();
        }
    }

    protected EncryptedTypeImpl(Node node) {
        super(node);
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
            throws MarshalException {
        super.unmarshalAttributes(attributes, context);
        id_ = unmarshalIDAttribute(attributes, context, "Id");
        Attr type = (Attr) attributes.getNamedItemNS(null, "Type");
        type_ = type == null ? null : type.getValue();
    }

    /**
     * Only the EncryptionMethod, CipherData and KeyInfo children are read here. An
     * xenc:EncryptionProperties child is passed over, so encryptionProperties_ stays null after
     * unmarshalling, unlike the library's class, which reads that child as well.
     */
    protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = node.getLocalName();
            if (XENC_NS.equals(node.getNamespaceURI()) && "EncryptionMethod".equals(name)) {
                encryptionMethod_ = new EncryptionMethodImpl(context, node);
            } else if (XENC_NS.equals(node.getNamespaceURI()) && "CipherData".equals(name)) {
                cipherData_ = new CipherData(context, node);
            } else if (XMLSignature.XMLNS.equals(node.getNamespaceURI()) && "KeyInfo".equals(name)) {
                try {
                    keyInfo_ = KeyInfoFactory.getInstance("DOM", URIDereferencerImpl.JDK_PROVIDER)
                            .unmarshalKeyInfo(new javax.xml.crypto.dom.DOMStructure(node));
                } catch (NoSuchProviderException e) {
                    throw new MarshalException("No KeyInfo factory.", e);
                }
            }
        }
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        super.marshalIDAttribute(context, element);
        if (id_ == null) {
            return null;
        }
        Attr id = element.getOwnerDocument().createAttributeNS(null, "Id");
        id.setValue(id_);
        return id;
    }

    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
        super.marshalAttributes(context, element);
        if (type_ != null) {
            element.setAttributeNS(null, "Type", type_);
        }
    }

    protected List getChildStructures() {
        List children = super.getChildStructures();
        children.add(encryptionMethod_);
        if (keyInfo_ != null) {
            children.add(new XencDOMStructure() {
                public String getLocalName() {
                    return "KeyInfo";
                }

                public void marshal(DOMCryptoContext context, Node parent, Node nextSibling)
                        throws MarshalException {
                    keyInfo_.marshal(new javax.xml.crypto.dom.DOMStructure(parent), context);
                }
            });
        }
        children.add(cipherData_);
        if (encryptionProperties_ != null) {
            children.add(encryptionProperties_);
        }
        return children;
    }

    public String getId() {
        return id_;
    }

    public String getType() {
        return type_;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo_;
    }

    /** The key that the context's key selector finds for the KeyInfo and the EncryptionMethod. */
    protected Key selectKey(XMLCryptoContext context, boolean encrypt) throws XMLEncryptionException {
        KeySelector selector = context.getKeySelector();
        if (selector == null) {
            throw new XMLEncryptionException("The context holds no key selector.");
        }
        try {
            KeySelectorResult result = selector.select(keyInfo_,
                    encrypt ? KeySelector.Purpose.ENCRYPT : KeySelector.Purpose.DECRYPT, encryptionMethod_, context);
            if (result == null || result.getKey() == null) {
                throw new XMLEncryptionException("No key found.");
            }
            return result.getKey();
        } catch (KeySelectorException e) {
            throw new XMLEncryptionException("Failed to select key. " + e.getMessage(), e);
        }
    }

    /** The xenc:CipherData element: the cipher text inline, or a CipherReference to it. */
    protected static class CipherData extends XencDOMStructure {

        private byte[] cipherText_;
        private CipherReferenceImpl cipherReference_;

        CipherData(CipherReferenceImpl cipherReference) {
            cipherReference_ = cipherReference;
        }

        CipherData(DOMCryptoContext context, Node node) throws MarshalException {
            super(node);
            unmarshal(context);
            if (cipherText_ == null && cipherReference_ == null) {
                throw new MarshalException("The content of element '" + node + "' is not complete.");
            }
        }

        protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (XENC_NS.equals(node.getNamespaceURI()) && "CipherValue".equals(node.getLocalName())) {
                    try {
                        cipherText_ = Base64.getMimeDecoder().decode(node.getTextContent().trim());
                    } catch (IllegalArgumentException e) {
                        throw new MarshalException("Invalid cipher value.", e);
                    }
                } else if (XENC_NS.equals(node.getNamespaceURI())
                        && "CipherReference".equals(node.getLocalName())) {
                    cipherReference_ = new CipherReferenceImpl(context, node);
                }
            }
        }

        public String getLocalName() {
            return "CipherData";
        }

        public void setCipherText(byte[] cipherText) {
            cipherText_ = cipherText;
        }

        protected List getChildStructures() {
            List children = super.getChildStructures();
            if (cipherReference_ != null) {
                children.add(cipherReference_);
            }
            return children;
        }

        public void marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
            super.marshal(context, parent, nextSibling);
            if (cipherReference_ == null && cipherText_ != null) {
                Element value = DOMUtils.getOwnerDocument(parent).createElementNS(XENC_NS,
                        getNode().getPrefix() == null ? "CipherValue" : getNode().getPrefix() + ":CipherValue");
                value.setTextContent(DOMUtils.bytesToBase64String(cipherText_, null));
                getNode().appendChild(value);
            }
        }

        /** The cipher text: the inline value, or what the reference gives after its transforms. */
        public InputStream getCipherData(XMLCryptoContext context) throws XMLEncryptionException {
            if (cipherReference_ == null) {
                return new ByteArrayInputStream(cipherText_);
            }
            try {
                return cipherReference_.dereferenceAndCanonicalize(context);
            } catch (TransformException | URIReferenceException | NoSuchAlgorithmException e) {
                throw new XMLEncryptionException("Failed to dereference the cipher data. " + e.getMessage(), e);
            }
        }
    }
}
