/*
 * Stand-in for the vendor library's wrapping stream (its other parts are not available):
 * decrypted content is put inside a dummy element that declares the namespaces in scope at
 * parent, so that content of several nodes, using those prefixes, parses as one document.
 */
package iaik.xml.filter.impl.enc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WrapInputStream extends SequenceInputStream {

    public WrapInputStream(InputStream content, Node parent) {
        super(Collections.enumeration(java.util.List.of(
                new ByteArrayInputStream(startTag(parent).getBytes(StandardCharsets.UTF_8)), content,
                new ByteArrayInputStream("</dummy>".getBytes(StandardCharsets.UTF_8)))));
    }

    private static String startTag(Node parent) {
        Map declarations = new LinkedHashMap();
        for (Node node = parent; node != null && node.getNodeType() == Node.ELEMENT_NODE; node = node.getParentNode()) {
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr) attributes.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
                    declarations.putIfAbsent(attr.getName(), attr.getValue());
                }
            }
        }
        StringBuilder tag = new StringBuilder("<dummy");
        for (Object entry : declarations.entrySet()) {
            Map.Entry declaration = (Map.Entry) entry;
            tag.append(' ').append(declaration.getKey()).append("=\"")
                    .append(((String) declaration.getValue()).replace("&", "&amp;").replace("\"", "&quot;")
                            .replace("<", "&lt;"))
                    .append('"');
        }
        return tag.append('>').toString();
    }
}
