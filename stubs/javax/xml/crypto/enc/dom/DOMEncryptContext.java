/*
 * Stand-in for the XML Encryption API draft (javax.xml.crypto.enc), which never shipped and no
 * registry serves. Only the members that the iaik.xml.crypto fragments call.
 */
package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLEncryptContext;

import org.w3c.dom.Node;

/** Encryption context: the key, and optionally where the EncryptedData is to be marshaled. */
public class DOMEncryptContext extends DOMCryptoContext implements XMLEncryptContext {

    private final Node parent;
    private final Node nextSibling;

    public DOMEncryptContext(Key key) {
        this(key, null, null);
    }

    public DOMEncryptContext(Key key, Node parent) {
        this(key, parent, null);
    }

    public DOMEncryptContext(Key key, Node parent, Node nextSibling) {
        setKeySelector(KeySelector.singletonKeySelector(key));
        this.parent = parent;
        this.nextSibling = nextSibling;
    }

    public Node getParent() {
        return parent;
    }

    public Node getNextSibling() {
        return nextSibling;
    }
}
