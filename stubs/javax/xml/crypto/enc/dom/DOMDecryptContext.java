/*
 * Stand-in for the XML Encryption API draft (javax.xml.crypto.enc), which never shipped and no
 * registry serves. Only the members that the iaik.xml.crypto fragments call.
 */
package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLDecryptContext;

import org.w3c.dom.Node;

/** Decryption context: a key selector and the EncryptedData (or KeyInfo) node. */
public class DOMDecryptContext extends DOMCryptoContext implements XMLDecryptContext {

    private final Node node;

    public DOMDecryptContext(Key key, Node node) {
        this(KeySelector.singletonKeySelector(key), node);
    }

    public DOMDecryptContext(KeySelector selector, Node node) {
        if (node == null) {
            throw new NullPointerException("Argument 'node' must not be null.");
        }
        setKeySelector(selector);
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
