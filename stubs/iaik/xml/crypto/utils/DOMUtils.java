/*
 * Stand-in for the vendor library's DOM helpers (its other parts are not available), handing on
 * to the JDK's DOM parser.
 */
package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public class DOMUtils {

    public static Document getOwnerDocument(Node node) {
        return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
    }

    /** Base64 on one line, or MIME lines ended by lineSeparator when one is given. */
    public static String bytesToBase64String(byte[] bytes, String lineSeparator) {
        if (lineSeparator == null) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        return Base64.getMimeEncoder(76, lineSeparator.getBytes()).encodeToString(bytes);
    }

    /**
     * Copies the namespace declarations that element inherits from its ancestors onto element
     * and returns the attributes added.
     */
    public static List distributeNSDeclarations(Element element) {
        List added = new ArrayList();
        for (Node ancestor = element.getParentNode(); ancestor instanceof Element; ancestor = ancestor.getParentNode()) {
            NamedNodeMap attributes = ancestor.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr) attributes.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())
                        && !element.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getLocalName())) {
                    element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getName(), attr.getValue());
                    added.add(element.getAttributeNodeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getLocalName()));
                }
            }
        }
        return added;
    }

    /** Removes the attributes that distributeNSDeclarations added. */
    public static void withdrawDistributedNSDeclarations(Element element, List added) {
        if (added == null) {
            return;
        }
        for (Iterator it = added.iterator(); it.hasNext();) {
            Attr attr = (Attr) it.next();
            if (attr.getOwnerElement() == element) {
                element.removeAttributeNode(attr);
            }
        }
    }

    public static Document newDocument(Boolean namespaceAware, EntityResolver entityResolver,
            ErrorHandler errorHandler) throws ParserConfigurationException {
        return newBuilder(namespaceAware, null, null, entityResolver, errorHandler).newDocument();
    }

    public static Document parse(InputStream in, Boolean namespaceAware, Boolean coalescing, Boolean validating,
            EntityResolver entityResolver, ErrorHandler errorHandler)
            throws SAXException, IOException, ParserConfigurationException {
        return newBuilder(namespaceAware, coalescing, validating, entityResolver, errorHandler).parse(in);
    }

    private static DocumentBuilder newBuilder(Boolean namespaceAware, Boolean coalescing, Boolean validating,
            EntityResolver entityResolver, ErrorHandler errorHandler) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(Boolean.TRUE.equals(namespaceAware));
        factory.setCoalescing(Boolean.TRUE.equals(coalescing));
        factory.setValidating(Boolean.TRUE.equals(validating));
        DocumentBuilder builder = factory.newDocumentBuilder();
        if (entityResolver != null) {
            builder.setEntityResolver(entityResolver);
        }
        if (errorHandler != null) {
            builder.setErrorHandler(errorHandler);
        }
        return builder;
    }
}
