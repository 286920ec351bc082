/*
 * Base for encryption reference types that pair a URI with a list of XML structures as content.
 * Content comes either from a caller's list, which the constructor copies and type-checks, or from
 * unmarshalling DOM children, where each child element is registered with the superclass and also
 * appended to the content list.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DOMURIReferenceImpl;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.ReferenceType;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ReferenceTypeImpl extends DOMURIReferenceImpl implements ReferenceType {

  /**
   * The content of this <code>ReferenceType</code>.
   *
   */
  protected List content_;

  /**
   * Unmarshals the element children of the given nodes into child structures,
   * wrapping nodes that have no known structure.
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    if (nodes == null)
      return;

    for (int i=0; i<nodes.getLength(); i++) {
      Node node = nodes.item(i);

      // Text, comment and other non-element nodes are skipped, so whitespace between elements adds
      // no content.
      if (node.getNodeType() != Node.ELEMENT_NODE)
        continue;

      DOMStructure structure = DOMStructure.getInstance(node, context);
      if (structure != null) {
        putChildStructure(structure);
      } else {
        // Elements with no known structure are still kept, wrapped, so no child is dropped.
        putChildStructure(DOMStructure.wrapNode(node));
      }
    }
  }

  /**
   * @see iaik.xml.crypto.dsig.DOMURIReferenceImpl#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // Relies on content_ being non-null, which both constructors ensure.
    content_.add(structure);
  }

  public List getContent() {
    // Callers get a read-only view and cannot change the content.
    return Collections.unmodifiableList(this.content_);
  }

  protected List getChildStructures() {
    List structList = super.getChildStructures();
    // Content entries come after the structures the superclass reports.
    structList.addAll(this.content_);
    return structList;
  }

  protected ReferenceTypeImpl(String uri, String type, List content) {
    super(uri, type);

    if (uri == null) {
      throw new NullPointerException("The argument 'uri' must not be null.");
    }

    this.content_ = Utils.copyList(content, XMLStructure.class, "content", true, true);
  }

  /**
   * Creates a <code>ReferenceTypeImpl</code>. This method is called by
   * subclasses to unmarshal data.
   *
   * @param node the node identifying the <code>ReferenceType</code>.
   */
  protected ReferenceTypeImpl(Node node) {
    super(node);
    // Starts empty; unmarshalStructures fills it.
    this.content_ = new ArrayList();
  }
}
