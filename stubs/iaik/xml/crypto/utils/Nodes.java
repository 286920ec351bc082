/*
 * Stand-in for the vendor library's node helpers (its other parts are not available).
 */
package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NodeList;

public class Nodes {

    /** The nodes of the list, in order. */
    public static Iterator iterator(NodeList nodes) {
        List list = new ArrayList();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add(nodes.item(i));
        }
        return list.iterator();
    }
}
