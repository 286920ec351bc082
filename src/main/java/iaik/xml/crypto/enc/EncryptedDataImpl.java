/*
 * Encrypts either a DOM node list or an octet stream into an EncryptedData element, and decrypts a
 * marshaled EncryptedData back into its document. encrypt validates the data to be encrypted and
 * picks a key through selectKey. It then feeds the plaintext (serialized or canonicalized XML, or
 * raw bytes) through encryptionMethod_ into a byte buffer, stores the result as cipher text in
 * cipherData_, and marshals the element, either in place of the plaintext nodes or under a parent
 * taken from the context. decryptAndReplace reverses this: it decrypts the cipher data, parses it
 * and swaps this element's node for the parsed content, after which replaced_ blocks further
 * calls.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.Serializer;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EncryptedDataImpl extends EncryptedTypeImpl
    implements EncryptedData {

  // Indicates, whether this EncryptedData has already been replaced.
  private boolean replaced_ = false;

  public String getLocalName() {
    return "EncryptedData";
  }

  /**
   * Encrypts the to be encrypted data with the provided XMLEncryptContext
   * and sets the encrypted cipher data as CipherValue.
   * If the to be encrypted is of type
   * {@link javax.xml.crypto.enc.dom.DOMToBeEncryptedXML DOMToBeEncryptedXML} and the context
   * provides no parent node, after encryption the node list contained in the
   * DOMToBeEncryptedXML is replaced with this EncryptedData.
   * If the to be encrypted is of type
   * {@link javax.xml.crypto.enc.ToBeEncryptedOctetStream ToBeEncryptedOctetStream} the context
   * must provide a parent node for marshaling.
   *
   * @param context the XMLEncryptContext; it must be a DOMEncryptContext.
   * @exception MarshalException if the data could not be marshaled
   * @exception XMLEncryptionException if encryption fails
   */
  public void encrypt(XMLEncryptContext context)
      throws MarshalException, XMLEncryptionException {

    // Only DOMEncryptContext is accepted, because the methods used below (getParent,
    // getNextSibling) and marshalling belong to the DOM mechanism.
    if (!(context instanceof DOMEncryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
    }

    DOMEncryptContext encContext = (DOMEncryptContext)context;

    // Without data to encrypt there is nothing to produce cipher text from.
    if (tbe_ == null) {
      throw new XMLEncryptionException("Cannot encrypt an unmarshaled EncryptedData.");
    }

    // perform some checks if the to be encrypted contains a node list:
    if (tbe_ instanceof DOMToBeEncryptedXML) {
  	
          String type = ((DOMToBeEncryptedXML)tbe_).getType();
          NodeList nodeList = ((DOMToBeEncryptedXML)tbe_).getNodeList();

          // An empty list is rejected here because later code reads item(0) and the last item to
          // find where to put the EncryptedData.
          if (nodeList.getLength() == 0) {
            throw new XMLEncryptionException("DOMToBeEncrypted must not contain an empty node list.");
          }
          // For the Element type, the list must hold exactly one node, and that node must be an
          // element.
          if ("http://www.w3.org/2001/04/xmlenc#Element".equals(type)) {
            // Nodelist may contain only one node of type element in that case:
            if ((nodeList.getLength() != 1) ||
                (nodeList.item(0).getNodeType() != Node.ELEMENT_NODE)) {
              throw new XMLEncryptionException("If EncryptedData is of type '" +
                  "http://www.w3.org/2001/04/xmlenc#Element" +
                  "' DOMToBeEncrypted must contain a single element node.");
            }
          } else {
            // For any other type, including a null type, the nodes must form one unbroken run of
            // siblings under a parent. For example, nodes A and B with a text node T between them
            // fail, because A.getNextSibling() is T, not B.
            Node previousNode = nodeList.item(0);

            // A parent is needed because encryption later removes the run from that parent and
            // inserts the EncryptedData there.
            if (previousNode.getParentNode() == null) {
              throw new XMLEncryptionException("DOMToBeEncrypted must not contain an node that has no parent node.");
            }

            for (int i = 1; i < nodeList.getLength(); i++) {
              // check if nodes are sibling nodes:
              if (previousNode.getNextSibling() != nodeList.item(i)) {
                throw new XMLEncryptionException("DOMToBeEncrypted nodes must be siblings.");
              } else {
                previousNode = nodeList.item(i);
              }
            }
          }
    } else {
         // Non-DOM input has no position in a document, so the element can only be marshaled if
         // the context names a parent.
         if (encContext.getParent() == null) {
             throw new MarshalException("If the data to be encrypted is not of type '"+
              DOMToBeEncryptedXML.class.getName()+
              "' a parent node for marshaling the EncryptedData must be provided in the DOMEncryptContext.");
          }
    }

    // select the key used for encryption:
    // true parameter indicates we are encrypting:
    Key encryptionKey = selectKey(context, true);

    if (tbe_ instanceof DOMToBeEncryptedXML) {

      // encrypt the CipherData
      ByteArrayOutputStream cipherTextOut = new ByteArrayOutputStream();

      DOMToBeEncryptedXML encryptedXML = (DOMToBeEncryptedXML)tbe_;

      NodeList encryptedNodeList = encryptedXML.getNodeList();
      // Parent and following sibling are captured before any node is removed, so the EncryptedData
      // can take the run's place; insertBefore is null when the run ends the parent's children,
      // and DOM insertBefore with null appends.
      Node parent = encryptedNodeList.item(0).getParentNode();
      Node insertBefore = encryptedNodeList.item(encryptedNodeList.getLength() - 1).getNextSibling();

      Transform canonicalizationMethod = encryptedXML.getCanonicalizationMethod();

      // Without a canonicalization method, the nodes are serialized straight into the encrypting
      // output stream, which is closed before cipherTextOut is read below so nothing is left
      // buffered in it.
      if (canonicalizationMethod == null) {
        OutputStream cipherOutputStream = encryptionMethod_.encrypt(encryptionKey, cipherTextOut);
        Serializer serializer = new Serializer(encryptedXML.getNodeList(), cipherOutputStream);
        try {
          serializer.serialize();
          cipherOutputStream.close();
        } catch (IOException e) {
          throw new XMLEncryptionException("Failed to serialize to-be encrypted data. " + e.getMessage(), e);
        }
      } else {
        // canonicalize
        Element nsContext = (parent.getNodeType() == Node.DOCUMENT_NODE) ?
            ((Document)parent).getDocumentElement() : (Element)parent;
        // The namespace declarations in scope at nsContext are spread onto the nodes before
        // canonicalization so the subset carries the namespaces it inherits; they are withdrawn
        // again after encryption, or when it fails.
        List nsDecls = DOMUtils.distributeNSDeclarations(nsContext);
        Data data;

        SequenceTraverser includeSet =
          new SequenceTraverser(Nodes.iterator(encryptedNodeList),
            true, true);

        try { // for exception handling

          // The canonicalized result is read as an octet stream; the cast below expects the
          // transform to return OctetStreamData.
          data = canonicalizationMethod.transform(new DOMNodeSetData(includeSet), context);
        } catch (TransformException te) {
          DOMUtils.withdrawDistributedNSDeclarations(nsContext, nsDecls);
          throw new XMLEncryptionException("Failed to canonicalize plain text, " + te.getMessage(), te);
        }

        InputStream is = ((OctetStreamData)data).getOctetStream();

        // for debug purpose:
        OutputStream debugOS = null;
        // If the context property holds an OutputStream, the plaintext read for encryption is also
        // copied to it through Debug.inputStream.
        Object o = context.getProperty("iaik.xml.crypto.debug.OutputStream");
        if (o instanceof OutputStream) {
          debugOS = (OutputStream)o;
        }

        try {
          if (debugOS != null) {
            is = Debug.inputStream(is, debugOS);
          }

          // Here encryption pulls from the plaintext stream: the returned InputStream yields
          // cipher text, which is copied in 1024-byte chunks into cipherTextOut.
          InputStream encryptionStream = encryptionMethod_.encrypt(encryptionKey, is);

          byte[] buf = new byte[1024];
          int len;

          while ((len = encryptionStream.read(buf)) != -1) {
            cipherTextOut.write(buf, 0, len);
          }
          cipherTextOut.flush();

        } catch (IOException ioe) {
          DOMUtils.withdrawDistributedNSDeclarations(nsContext, nsDecls);
          throw new XMLEncryptionException("Failed to encrypt. " + ioe.getMessage(), ioe);
        }

        DOMUtils.withdrawDistributedNSDeclarations(nsContext, nsDecls);
      }

      // The cipher text is stored before marshalling so that the marshaled element contains it.
      cipherData_.setCipherText(cipherTextOut.toByteArray());

      // If the context has no parent, the element is marshaled under the plaintext's parent, and
      // then the plaintext nodes are removed and this element is placed where they were.
      if (encContext.getParent() == null) {
        marshal(encContext, parent, null);

        // now remove to be replaced nodes and add to be replaced node:
        List nodes = new ArrayList();
        // The nodes are first copied into a list so that removing them cannot disturb the
        // iteration if the NodeList is live.
        for (int i = 0; i < encryptedNodeList.getLength(); i++) {
          nodes.add(encryptedNodeList.item(i));
        }
        for (Iterator it = nodes.iterator(); it.hasNext();) {
          parent.removeChild((Node)it.next());
        }

        // getNode() is the element just marshaled; inserting it before the saved sibling puts it
        // at the old position of the removed run.
        parent.insertBefore(getNode(), insertBefore);
      } else {
        // With a parent in the context, the element is marshaled there, before the context's next
        // sibling, and the plaintext nodes are left in place.
        marshal(encContext, encContext.getParent(), encContext.getNextSibling());
      }

    } else if (tbe_ instanceof ToBeEncryptedOctetStream) {
      // The raw bytes are encrypted by the same pull-style stream and copy loop as the
      // canonicalized XML above.
      InputStream is = ((ToBeEncryptedOctetStream)tbe_).getInputStream();

      InputStream encryptionStream = encryptionMethod_.encrypt(encryptionKey, is);

      ByteArrayOutputStream cipherTextOut = new ByteArrayOutputStream();
      try {
        byte[] buf = new byte[1024];
        int len;

        while ((len = encryptionStream.read(buf)) != -1) {
          cipherTextOut.write(buf, 0, len);
        }
        cipherTextOut.flush();
      } catch (IOException ioe) {
        String msg = "Failed to encrypt. ";

        // If the algorithm identifier has no ':' (for example "aes128"), the error message adds a
        // hint that it may not be a URI.
        if ((encryptionMethod_ != null) && (encryptionMethod_.getAlgorithm().indexOf(":") == -1)) {
          msg += "Warning: "+encryptionMethod_.getAlgorithm()+" may not be a valid URI. "+
            "(e.g. "+"http://www.w3.org/2001/04/xmlenc#aes128-cbc"+" would be a valid identifier)";
        }
        throw new XMLEncryptionException(msg + " " + ioe.getMessage(), ioe);
      }

      cipherData_.setCipherText(cipherTextOut.toByteArray());

      if (encContext.getParent() != null) {
        marshal(encContext, encContext.getParent(), null);
      }
    } else {
      // Any other ToBeEncrypted type is rejected.
      throw new XMLEncryptionException("Failed to encrypt. ToBeEncrypted type '" + tbe_ +
        "' is not supported by EncryptedData.");
    }
  }

  /**
   * Decrypts the cipher data and than replaces this EncryptedData.
   *
   * @param context the XMLDecryptContext
   *
   * @exception XMLEncryptionException if this method is called prior to marshaling or after replacing this
   * node or the EncryptedData has no parent node, or if called for Data other than type element or content.
   *
   */
  public void decryptAndReplace(XMLDecryptContext context)
      throws XMLEncryptionException {
    if (!(context instanceof DOMDecryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
    }

    // The checks run in order: already replaced, not yet marshaled, no parent, then type. A null
    // type passes, and only the Element and Content types are allowed otherwise.
    if (replaced_) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable " +
        "if EncryptedData has already been replaced.");
    } else if (getNode() == null) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable " +
        "if EncryptedData has not yet been marshaled or has already been replaced.");
    } else if (getNode().getParentNode() == null) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable " +
        "if EncryptedData has no parent node.");
    } else if (type_ != null &&
        !"http://www.w3.org/2001/04/xmlenc#Element".equals(type_) &&
        !"http://www.w3.org/2001/04/xmlenc#Content".equals(type_)) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable " +
        "for EncryptedData of type '" + type_ + "'.");
    }

    // select key to decrypt:
    Key decryptionKey = selectKey(context, false);

    // get input stream of cipher data:
    InputStream inputStream = cipherData_.getCipherData(context);

    // The cipher data is read from cipherData_ (an inline value or a reference resolved through
    // the context) and decrypted as a stream.
    InputStream decryptedStream = encryptionMethod_.decrypt(decryptionKey, inputStream);

    Node parent = getNode().getParentNode();

    // When the parent is the document itself, the decrypted bytes are parsed as a whole document.
    // Otherwise the stream is wrapped using the parent, and the children of the parsed root
    // element, not the root itself, are used as the replacement.
    boolean isDocumentNode = (parent.getNodeType() == Node.DOCUMENT_NODE);

    if (!isDocumentNode) {
      decryptedStream = new WrapInputStream(decryptedStream, parent);
    }

    // for debug purpose:
    OutputStream debugOS = null;

    Object o = context.getProperty("iaik.xml.crypto.debug.OutputStream");

    if (o instanceof OutputStream) {
      debugOS = (OutputStream)o;
    }

    // If a debug stream is configured, a label is written and the decrypted bytes are copied to it
    // while being parsed; if writing the label fails, only the debugging is skipped.
    OutputStreamWriter debugOSW = (debugOS != null) ? new OutputStreamWriter(debugOS) : null;

    if (debugOSW != null) {
      try {
        debugOSW.write("Replacement Stream:");
        debugOSW.flush();
        decryptedStream = Debug.inputStream(decryptedStream, debugOS);
      } catch (IOException ioe) {
        // just perform no debugging
        System.err.println("Failed to write to debug output stream. " + ioe.getMessage());
      }
    }

    Document document;

    try {
      document = DOMUtils.parse(decryptedStream, Boolean.valueOf(true), Boolean.valueOf(true),
        Boolean.valueOf(false), null, null);
    } catch (SAXException e) {
      throw new XMLEncryptionException("Failed to parse decrypted data. " + e.getMessage(),
        e);
    } catch (IOException e) {
      throw new XMLEncryptionException("Failed to parse decrypted data. " + e.getMessage(),
        e);
    } catch (ParserConfigurationException e) {
      throw new XMLEncryptionException("Failed to get XML Parser for parsing the decrypted data.", e);
    }

    Node replaceWith = document.getDocumentElement();

    Document ownerDoc = getNode().getOwnerDocument();

    Node replacement;

    // The parsed children are deep-imported into this node's document and collected in a fragment,
    // so replacing the node with the fragment inserts all of them, in order, at its position.
    if (!isDocumentNode) {
      replacement = (Node)ownerDoc.createDocumentFragment();

      NodeList nodeList = replaceWith.getChildNodes();
      for (int i = 0; i < nodeList.getLength(); i++) {
        replacement.appendChild(ownerDoc.importNode(nodeList.item(i), true));
      }
    } else {
      // Under the document node, the parsed root element is imported and replaces this element,
      // which is then the document element.
      replacement = ownerDoc.importNode(replaceWith, true);
    }

    parent.replaceChild(replacement, getNode());

    try {
      // The node reference is cleared and any MarshalException is ignored; replaced_ then makes
      // later calls fail at the first check.
      setNode(null);
    } catch (MarshalException me) {
      // ignored
    }

    replaced_ = true;
  }

	/**
	 * Builds an EncryptedData for encryption. After the superclass stores the arguments, only
	 * ToBeEncryptedOctetStream and DOMToBeEncryptedXML data are accepted, matching the two
	 * branches of encrypt.
	 */
	public EncryptedDataImpl(ToBeEncrypted toBeEncrypted, EncryptionMethodImpl encryptionMethod,
			KeyInfo keyInfo, EncryptionProperties encryptionProperties, String id, CipherReferenceImpl cipherReference) {
		super(toBeEncrypted, encryptionMethod, keyInfo, encryptionProperties, id, cipherReference);
		if (!(toBeEncrypted instanceof ToBeEncryptedOctetStream) && !(toBeEncrypted instanceof DOMToBeEncryptedXML))
			throw new IllegalArgumentException("Argument 'toBeEncrypted' must be of type '"+
					ToBeEncryptedOctetStream.class.getName()+"' or '"+
					DOMToBeEncryptedXML.class.getName()+"'.");
	}

	/**
	 * Builds an EncryptedData by unmarshalling node. A CipherData child is mandatory; without it
	 * the element is reported as incomplete.
	 */
	public EncryptedDataImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node); // unmarshal this EncryptedData Element

        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }

        unmarshal(context);
        if (cipherData_ == null) {
            throw new MarshalException("The content of element '"+node+"' is not complete.");
        }
	}
}
