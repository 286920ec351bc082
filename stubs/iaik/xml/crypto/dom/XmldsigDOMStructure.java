/*
 * Stand-in for the vendor library's base class of XML Signature elements (its other parts are not
 * available).
 */
package iaik.xml.crypto.dom;

import org.w3c.dom.Node;

public abstract class XmldsigDOMStructure extends DOMStructure {

    protected XmldsigDOMStructure() {
    }

    protected XmldsigDOMStructure(Node node) {
        super(node);
    }

    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }
}
