/*
 * Models an XML Signature SignatureProperty element with a required Target URI, an optional Id and
 * a non-empty list of XML content. Parsing a node runs unmarshal, which passes each element child
 * through unmarshalStructures and putChildStructure into content_, and the parsing constructor
 * then rejects empty content or a missing Target. The other constructor copies the caller's list
 * with Utils.copyList, using javax.xml.crypto.XMLStructure as the element class, and requires a
 * target.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignaturePropertyImpl extends XmldsigDOMStructure implements
        SignatureProperty {

    /** The target URI */
    protected String target_;

    /** The ID attribute value */
    protected String id_;

    /** The content */
    protected List content_;

    /**
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#unmarshalStructures(org.w3c.dom.NodeList,
     *      javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalStructures(NodeList nodes,
            DOMCryptoContext context) throws MarshalException {

        // A null node list leaves content_ unchanged; the constructor's completeness check then
        // decides.
        if (nodes == null) {
            // then we are finished
            return;
        }

        int len = nodes.getLength();

        for (int i = 0; i < len; i++) {

            Node node = nodes.item(i);

            // Only element children become content; text, comments and other node types are
            // skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                // not interested
                continue;
            }

            // Elements with a known structure type become that structure; any other element is
            // wrapped as a plain node, so no element child is dropped.
            DOMStructure struct = DOMStructure.getInstance(node, context);

            if (struct != null) {
                putChildStructure(struct);
            } else {
                struct = DOMStructure.wrapNode(node);
                putChildStructure(struct);
            }
        }
    }

    /**
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap,
     *      javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalAttributes(NamedNodeMap attributes,
            DOMCryptoContext context) throws MarshalException {
        super.unmarshalAttributes(attributes, context);
        this.id_ = unmarshalIDAttribute(attributes, context, "Id");
        // Target is looked up in no namespace; when it is absent, target_ stays null and the
        // constructor rejects the element.
        Attr targetAttr = (Attr) attributes.getNamedItemNS(null, "Target");
        if (targetAttr != null) {
            this.target_ = targetAttr.getValue();
        }

    }

    /**
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
     */
    protected void putChildStructure(DOMStructure newChild)
            throws MarshalException {
        // content_ has to exist already, which is why the parsing constructor creates it before
        // calling unmarshal.
        super.putChildStructure(newChild);
        this.content_.add(newChild);
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        super.marshalIDAttribute(context, element);
        if (id_ != null) {
            Attr res = element.getOwnerDocument().createAttributeNS("", "Id");
            res.setValue(id_);
            return res;
        }
        return null;
    }

    protected void marshalAttributes(DOMCryptoContext context, Element element)
            throws MarshalException {

        super.marshalAttributes(context, element);

        // The Target attribute, unlike Id, is attached to the element directly here.
        Document owner = DOMUtils.getOwnerDocument(element);

        if (target_ != null) {
            Attr attr = owner.createAttributeNS("", "Target");
            attr.setValue(target_);
            element.setAttributeNodeNS(attr);
        }
    }

    /**
     * @see javax.xml.crypto.dsig.SignatureProperty#getTarget()
     */
    public String getTarget() {
        return target_;
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
     */
    public String getLocalName() {
        return "SignatureProperty";
    }

    /**
     * @see javax.xml.crypto.dsig.SignatureProperty#getId()
     */
    public String getId() {
        return id_;
    }

    /**
     * @see javax.xml.crypto.dsig.SignatureProperty#getContent()
     */
    public List getContent() {
        // Callers get a read-only view; it still reflects any later change to content_.
        return Collections.unmodifiableList(content_);
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
     */
    protected List getChildStructures() {
        List result = super.getChildStructures();
        // Content follows whatever the superclass lists, in the order it was parsed or supplied.
        result.addAll(content_);
        return result;
    }

    /**
     * Constructor that initializes the object from a node.
     */
    public SignaturePropertyImpl(DOMCryptoContext context, Node node)
            throws MarshalException {

        super(node);

        if (context == null) {
            throw new NullPointerException(
                    "Argument 'context' must not be null.");
        }

        // Created before unmarshal because putChildStructure adds to it.
        this.content_ = new ArrayList();

        unmarshal(context);

        // Both checks run after parsing, so an element without element children or without Target
        // fails with MarshalException.
        if (this.content_.isEmpty() || this.target_ == null) {
            throw new MarshalException("The content of element '" + node
                    + "' is not complete.");
        }

    }

    public SignaturePropertyImpl(List content, String id, String target) {

        this.content_ = Utils.copyList(content, XMLStructure.class,
                "content", false, false);

        this.id_ = id;

        // The content list is copied before target is checked, so a null target is rejected only
        // after the copy step.
        if (target == null) {
            throw new NullPointerException(
                    "Argument 'target' must not be null.");
        }

        this.target_ = target;

    }

}
