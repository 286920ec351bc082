/*
 * Stand-in for the vendor library's ds:DigestMethod (its other parts are not available): the
 * digest is computed by the JDK's MessageDigest.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DigestMethodImpl extends XmldsigDOMStructure implements DigestMethod {

    protected String algorithm_;

    public DigestMethodImpl(String algorithm) {
        if (algorithm == null) {
            throw new NullPointerException("Argument 'algorithm' must not be null.");
        }
        algorithm_ = algorithm;
    }

    public DigestMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        unmarshal(context);
        if (algorithm_ == null) {
            throw new MarshalException("The content of element '" + node + "' is not complete.");
        }
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
            throws MarshalException {
        super.unmarshalAttributes(attributes, context);
        Attr algorithm = (Attr) attributes.getNamedItemNS(null, "Algorithm");
        algorithm_ = algorithm == null ? null : algorithm.getValue();
    }

    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
        super.marshalAttributes(context, element);
        element.setAttributeNS(null, "Algorithm", algorithm_);
    }

    public String getLocalName() {
        return "DigestMethod";
    }

    public String getAlgorithm() {
        return algorithm_;
    }

    public AlgorithmParameterSpec getParameterSpec() {
        return null;
    }

    /** Digests everything the stream holds. */
    public byte[] calculateDigestValue(InputStream input) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(jcaName(algorithm_));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Unsupported digest algorithm '" + algorithm_ + "'.", e);
        }
        byte[] buffer = new byte[4096];
        int len;
        while ((len = input.read(buffer)) != -1) {
            digest.update(buffer, 0, len);
        }
        return digest.digest();
    }

    private static String jcaName(String uri) {
        switch (uri) {
        case DigestMethod.SHA1:
            return "SHA-1";
        case DigestMethod.SHA224:
            return "SHA-224";
        case DigestMethod.SHA256:
            return "SHA-256";
        case DigestMethod.SHA384:
            return "SHA-384";
        case DigestMethod.SHA512:
            return "SHA-512";
        default:
            return uri;
        }
    }
}
