/*
 * Stand-in for the vendor library's subtree walker (its other parts are not available): the
 * nodes of a subtree in document order, each element followed by its attributes.
 */
package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Traverser implements Iterator {

    private final Iterator nodes_;

    public Traverser(Node root, boolean withComments, boolean withAttributes) {
        List nodes = new ArrayList();
        if (root != null) {
            collect(root, withComments, withAttributes, nodes);
        }
        nodes_ = nodes.iterator();
    }

    private static void collect(Node node, boolean withComments, boolean withAttributes, List nodes) {
        if (node.getNodeType() == Node.COMMENT_NODE && !withComments) {
            return;
        }
        nodes.add(node);
        NamedNodeMap attributes = node.getAttributes();
        if (withAttributes && attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                nodes.add(attributes.item(i));
            }
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            collect(child, withComments, withAttributes, nodes);
        }
    }

    public boolean hasNext() {
        return nodes_.hasNext();
    }

    public Object next() {
        return nodes_.next();
    }
}
