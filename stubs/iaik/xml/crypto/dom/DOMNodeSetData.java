/*
 * Stand-in for the vendor library's node-set data (its other parts are not available): the nodes
 * that an iterator yields.
 */
package iaik.xml.crypto.dom;

import java.util.Iterator;

import javax.xml.crypto.NodeSetData;

public class DOMNodeSetData implements NodeSetData {

    private final Iterator nodes_;

    public DOMNodeSetData(Iterator nodes) {
        nodes_ = nodes;
    }

    public Iterator iterator() {
        return nodes_;
    }
}
