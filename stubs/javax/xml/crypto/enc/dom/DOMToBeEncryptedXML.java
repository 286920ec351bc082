/*
 * Stand-in for the XML Encryption API draft (javax.xml.crypto.enc), which never shipped and no
 * registry serves. Only the members that the iaik.xml.crypto fragments call.
 */
package javax.xml.crypto.enc.dom;

import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.enc.ToBeEncrypted;

import org.w3c.dom.NodeList;

/** DOM nodes to be encrypted, with the EncryptedData Type and an optional canonicalization. */
public class DOMToBeEncryptedXML implements ToBeEncrypted {

    private final NodeList nodeList;
    private final Transform canonicalizationMethod;
    private final String type;

    public DOMToBeEncryptedXML(NodeList nodeList, Transform canonicalizationMethod, String type) {
        this.nodeList = nodeList;
        this.canonicalizationMethod = canonicalizationMethod;
        this.type = type;
    }

    public NodeList getNodeList() {
        return nodeList;
    }

    public Transform getCanonicalizationMethod() {
        return canonicalizationMethod;
    }

    public String getType() {
        return type;
    }
}
