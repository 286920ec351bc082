/*
 * Represents an XML Encryption EncryptionProperty element: a list of arbitrary child structures
 * plus optional Id, Target and xml-namespace attributes. The unmarshalling constructor creates
 * content_ and attributes_ before calling unmarshal(context), because the hooks
 * unmarshalAttributes, unmarshalStructures and putChildStructure write into them, and it requires
 * at least one child element. The building constructor copies the content, checks it against
 * XMLStructure, and accepts only attributes from the XML namespace. Marshalling writes Target and
 * the stored attribute nodes onto the element, and getChildStructures adds the content so it is
 * rendered as children.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EncryptionPropertyImpl extends XencDOMStructure implements EncryptionProperty {

  /**
   * Maps a key to an Attr node. While unmarshalling, the key is the attribute's local name (for
   * example "lang" for xml:lang); in the building constructor, it is the caller's map key.
   */
  protected Map attributes_;
  protected String target_;
  protected String id_;
  /**
   * Child structures in document order; appended by putChildStructure while unmarshalling, or
   * copied from the caller's list.
   */
  protected List content_;

  // unmarshals all the Properties content from the specified XML encryption
  // element and the indicated XMLCryptoContext
  protected void unmarshalStructures(NodeList content,
      DOMCryptoContext context) throws MarshalException {

    // A null child list leaves content_ empty, which the unmarshalling constructor then rejects.
    if (content == null) {
      return;
    }

    int strCount = content.getLength();
    for (int i = 0; i < strCount; i++) {
      Node node = content.item(i);
      // Only element children count; text and comments between them are skipped.
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        DOMStructure structure = DOMStructure.getInstance(node, context);
        // Children that DOMStructure.getInstance does not recognise are kept as wrapped raw nodes,
        // so unknown content still appears in content_.
        if (structure != null) {
          putChildStructure(structure);
        } else {
          putChildStructure(DOMStructure.wrapNode(node));
        }
      }
    }
  }


  // unmarshalls all attributes from the given XML encryption element.
  // these attributes are :
  //  optional Id attribute
  //  optional Target attribute
  //  optional attributes in XML namespace
  protected void unmarshalAttributes(NamedNodeMap attrs,
      DOMCryptoContext context) throws MarshalException {

    super.unmarshalAttributes(attrs, context);

    // (1) unmarshal Id attribute
    id_ = unmarshalIDAttribute(attrs, context, "Id");
    // Once read, the Id attribute is removed from attrs; Target is handled the same way below.
    if (id_ != null) {
      attrs.removeNamedItemNS(null, "Id");
    }

    // (2) unmarshal Target attribute:
    Attr attr = (Attr)attrs.getNamedItemNS(null, "Target");
    if (attr != null) {
      target_ = attr.getValue();
      attrs.removeNamedItemNS(null, "Target");
    }

    // (3) unmarshal attributes hidden in XML namespace
    // collect all attributes in this namespace in a HashMap:
    for (int i = 0, n = attrs.getLength(); i < n; i++) {
      // Collects every attribute in the XML namespace, such as xml:lang, keyed by its local name;
      // the Attr node itself is stored and a copy of it later set on the marshaled element.
      attr = (Attr)attrs.item(i);
      if ("http://www.w3.org/XML/1998/namespace".equals(attr.getNamespaceURI())) {
        attributes_.put(attr.getLocalName(), attr);
      }
    }
  }

  // keeps track of the specified XMLStructure and sets any necessary state
  // variables
  protected void putChildStructure(DOMStructure structure)
      throws MarshalException {
    // The superclass bookkeeping runs first, and then every child structure is appended to
    // content_.
    super.putChildStructure(structure);
    content_.add(structure);
  }

  // marshal ID attribute
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {

    // Builds an Id attribute from id_ and returns it without adding it to element; returns null
    // when no id is set.
    super.marshalIDAttribute(context, element);

    if (id_ != null) {
      Document ownerDocument = element.getOwnerDocument();
      Attr idAttr = ownerDocument.createAttributeNS("", "Id");
      idAttr.setValue(id_);
      return idAttr;
    }
    return null;
  }

  // marshals attributes to an XML encryption element using the indicated
  // XMLCryptoContext
  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException {

    super.marshalAttributes(context, element);

    Document ownerDocument = DOMUtils.getOwnerDocument(element);

    //Target Attribute:
    if (target_ != null) {
      // Target is written only when it was set.
      Attr targetAttr = ownerDocument.createAttributeNS("", "Target");
      targetAttr.setValue(target_);
      element.setAttributeNodeNS(targetAttr);
    }

    // (3) marshal attributes hidden in XML namespace
    // set all attributes previously collected to the Properties element
    for (Iterator it = attributes_.values().iterator(); it.hasNext();) {
      // Copies of the stored Attr nodes are set on the element, since an unmarshalled one is
      // still attached to its own element.
      Attr attr = (Attr)it.next();
      element.setAttributeNodeNS((Attr)ownerDocument.importNode(attr, true));
    }
  }

  public String getTarget() {
    return target_;
  }

  ////////////////////////////////////////////////////////////////
  //  Implementation of XMLStructure interface

  public String getLocalName() {
    return "EncryptionProperty";
  }

  public String getId() {
    return id_;
  }

  public List getContent() {
    // Read-only views; later changes to content_ or attributes_ are still visible through them.
    return Collections.unmodifiableList(content_);
  }

  /**
   * Return all XMLStructure instances whose marshalling method can possibly be involved in rendering this
   * XML Encryption element.
   */
  protected List getChildStructures() {

    List children = super.getChildStructures();

    // Adding the content to the superclass children makes the content structures take part in
    // marshalling this element.
    children.addAll(content_);

    return children;
  }

  public Map getAttributes() {
    return Collections.unmodifiableMap(attributes_);
  }

  // when unmarshalling:
  public EncryptionPropertyImpl(DOMCryptoContext context, Node node)
      throws MarshalException {

    super(node); // unmarshal this XML Encryption Element

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Both collections must exist before unmarshal, because the hooks it calls fill them.
    content_ = new ArrayList();
    attributes_ = new HashMap();

    unmarshal(context);

    // At least one child element is required.
    if (content_.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }


  public EncryptionPropertyImpl(List content, String target, String id, Map attributes) {

    // The caller's list is copied through Utils.copyList, which is given XMLStructure as the type
    // to check the items against.
    content_ = Utils.copyList(content, XMLStructure.class, "content",
      false, false);

    id_ = id;

    target_ = target;

    attributes_ = new HashMap();

    // A null map leaves attributes_ empty. Each value must be an Attr in the XML namespace: any
    // other namespace raises IllegalArgumentException, and a non-Attr value fails the cast.
    if (attributes != null) {
      for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry)it.next();
        Attr attr = (Attr)entry.getValue();
        if (!"http://www.w3.org/XML/1998/namespace".equals(attr.getNamespaceURI())) {
          throw new IllegalArgumentException("Attributes in Map 'attributes' " +
            "must be from XML namespace.");
        }
        // set in attribute list to be marshalled:
        attributes_.put(entry.getKey(), attr);
      }
    }
  }
}
