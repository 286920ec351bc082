/*
 * Stand-in for the vendor library's xenc:EncryptionMethod (its other parts are not available):
 * the block ciphers of XML Encryption in CBC mode through the JDK's javax.crypto, the random IV
 * in front of the cipher text.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EncryptionMethodImpl extends XencDOMStructure implements AlgorithmMethod {

    protected String algorithm_;

    public EncryptionMethodImpl(String algorithm) {
        if (algorithm == null) {
            throw new NullPointerException("Argument 'algorithm' must not be null.");
        }
        algorithm_ = algorithm;
    }

    public EncryptionMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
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
        return "EncryptionMethod";
    }

    public String getAlgorithm() {
        return algorithm_;
    }

    public AlgorithmParameterSpec getParameterSpec() {
        return null;
    }

    /** Returns a stream that encrypts what is written to it into out. */
    public OutputStream encrypt(Key key, OutputStream out) throws XMLEncryptionException {
        Cipher cipher = newCipher(key, Cipher.ENCRYPT_MODE, null);
        try {
            out.write(cipher.getIV());
        } catch (IOException e) {
            throw new XMLEncryptionException("Failed to write the IV. " + e.getMessage(), e);
        }
        return new CipherOutputStream(out, cipher);
    }

    /** Returns a stream of the cipher text of what in holds. */
    public InputStream encrypt(Key key, InputStream in) throws XMLEncryptionException {
        Cipher cipher = newCipher(key, Cipher.ENCRYPT_MODE, null);
        return new SequenceInputStream(new ByteArrayInputStream(cipher.getIV()), new CipherInputStream(in, cipher));
    }

    /** Returns a stream of the plain text of the cipher text in. */
    public InputStream decrypt(Key key, InputStream in) throws XMLEncryptionException {
        byte[] iv = new byte[blockSize()];
        try {
            new DataInputStream(in).readFully(iv);
        } catch (IOException e) {
            throw new XMLEncryptionException("Failed to read the IV. " + e.getMessage(), e);
        }
        return new CipherInputStream(in, newCipher(key, Cipher.DECRYPT_MODE, iv));
    }

    private Cipher newCipher(Key key, int mode, byte[] iv) throws XMLEncryptionException {
        try {
            Cipher cipher = Cipher.getInstance(transformation());
            if (iv == null) {
                cipher.init(mode, key, new SecureRandom());
            } else {
                cipher.init(mode, key, new IvParameterSpec(iv));
            }
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new XMLEncryptionException("Failed to initialize the cipher for '" + algorithm_ + "'. "
                    + e.getMessage(), e);
        }
    }

    private String transformation() throws XMLEncryptionException {
        if (algorithm_.endsWith("#tripledes-cbc")) {
            return "DESede/CBC/PKCS5Padding";
        } else if (algorithm_.endsWith("#aes128-cbc") || algorithm_.endsWith("#aes192-cbc")
                || algorithm_.endsWith("#aes256-cbc")) {
            return "AES/CBC/PKCS5Padding";
        }
        throw new XMLEncryptionException("Unsupported encryption algorithm '" + algorithm_ + "'.");
    }

    private int blockSize() {
        return algorithm_.endsWith("#tripledes-cbc") ? 8 : 16;
    }
}
