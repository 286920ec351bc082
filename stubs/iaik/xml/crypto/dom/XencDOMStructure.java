/*
 * Stand-in for the vendor library's base class of XML Encryption elements (its other parts are not
 * available).
 */
package iaik.xml.crypto.dom;

import org.w3c.dom.Node;

public abstract class XencDOMStructure extends DOMStructure {

    protected XencDOMStructure() {
    }

    protected XencDOMStructure(Node node) {
        super(node);
    }

    public String getNamespace() {
        return "http://www.w3.org/2001/04/xmlenc#";
    }
}
