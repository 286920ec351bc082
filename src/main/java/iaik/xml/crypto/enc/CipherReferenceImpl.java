/*
 * Represents an XML Encryption CipherReference element, built either from an existing DOM node or
 * from a URI, optional transforms, a type and an id. While unmarshalling, the inherited
 * unmarshal(context) call reaches unmarshalAttributes, which parses the URI attribute into uri_,
 * and putChildStructure, which keeps a Transforms child in transforms_. Marshalling writes uri_
 * back as the URI attribute, and getTransforms reads from transforms_ and falls back to an empty
 * list.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.enc.CipherReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CipherReferenceImpl extends ReferenceType
    implements CipherReference, DOMURIReference {

  // unmarshals all the URI Reference content from the specified XML signature
  // element and the indicated XMLCryptoContext
  protected void unmarshalAttributes(
      NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {

    // Lets ReferenceType process its own attributes before the URI is read.
    super.unmarshalAttributes(attrs, context);

    // unmarshal URI attribute
    Attr attr = (Attr)attrs.getNamedItemNS(null, "URI");
    // The attribute is optional at this point; if it is missing, uri_ stays null and the
    // unmarshalling constructor then rejects the element.
    if (attr != null) {
      String uriValue = attr.getValue();

      try {
        // A URI that fails to parse becomes a MarshalException whose text includes the raw value
        // and the parser's message.
        uri_ = new URI(uriValue);
      } catch (URIException use) {
        throw new MarshalException("The URI '" + uriValue + "' is not RFC 2396 compliant. " +
          use.getMessage());
      }
    }
  }

  // properly keeps track of the specified XMLStructure and sets any necessary
  // state variables
  protected void putChildStructure(DOMStructure structure)
      throws MarshalException {
    super.putChildStructure(structure);
    // keep track of Transforms
    if (structure instanceof TransformsImpl) {
      // Only TransformsImpl children are kept here; if more than one appears, the last one seen
      // wins.
      transforms_ = (TransformsImpl)structure;
    }
  }

  // marshals all the URI Reference content to an XML Encryption element using
  // the indicated XMLCryptoContext as the signing context
  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException {

    super.marshalAttributes(context, element);

    Document ownerDocument = DOMUtils.getOwnerDocument(element);

    // URI Attribute
    if (uri_ != null) {
      // The attribute is written only when a URI is set, using the string form of the parsed URI.
      Attr uriAttr = ownerDocument.createAttributeNS("", "URI");
      uriAttr.setValue(uri_.toString());
      element.setAttributeNodeNS(uriAttr);
    }
  }

  public String getURI() {
    // Assumes uri_ is set; if it is null, this call throws NullPointerException.
    return uri_.toString();
  }

  public String getType() {
    return type_;
  }

  public List getTransforms() {
    if (transforms_ == null) {
      // With no Transforms child, the shared immutable empty list is returned instead of null.
      return Collections.EMPTY_LIST;
    } else {
      return transforms_.getTransforms();
    }
  }

  ////////////////////////////////////////////////////////////////
  //  Implementation of XMLStructure interface

  // return ns of this structure, i.e., XML Encryption Element Namespace
  public String getNamespace() {
    return "http://www.w3.org/2001/04/xmlenc#";
  }

  // gets the local name of this XMLStructure
  public String getLocalName() {
    return "CipherReference";
  }

  public CipherReferenceImpl(DOMCryptoContext context, Node node) throws MarshalException {

    // super(node) binds the element, and unmarshal(context) below then drives the protected hooks
    // above.
    super(node); // unmarshal this XML Encryption Element

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }

    unmarshal(context);
    if (uri_ == null) {
      // The URI is mandatory, so an element whose URI attribute was missing is reported as
      // incomplete.
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }


	public CipherReferenceImpl(String uriValue, List transforms, String type, String id) {
	  // construct superclass with relevant arguments:
	  super(uriValue, type);
	  // A null or empty list creates no Transforms structure, so getTransforms then returns the
	  // empty list.
	  if (transforms != null && !(transforms.isEmpty())) {
      transforms_ = new TransformsImpl(transforms);
    }
	  id_ = id;
	}

	public CipherReferenceImpl(String uriValue, List transforms) {
	  this(uriValue, transforms, null, null);

	  // This check runs only after the delegating constructor has finished, so a null URI first
	  // passes through the four-argument constructor.
	  if (uriValue == null) {
	    throw new NullPointerException("The argument 'uri' must not be null.");
	  }
	}

}
