/*
 * Stand-in for the vendor library's argument helpers (its other parts are not available).
 */
package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Utils {

    /**
     * Copies list, checking that each entry is of type clazz. A null list gives an empty copy,
     * unless notNull; an empty one is refused if notEmpty.
     */
    public static List copyList(List list, Class clazz, String name, boolean notNull, boolean notEmpty) {
        if (list == null) {
            if (notNull) {
                throw new NullPointerException("Argument '" + name + "' must not be null.");
            }
            return new ArrayList();
        }
        if (notEmpty && list.isEmpty()) {
            throw new IllegalArgumentException("Argument '" + name + "' must not be empty.");
        }
        List copy = new ArrayList(list.size());
        for (Iterator it = list.iterator(); it.hasNext();) {
            Object entry = it.next();
            if (!clazz.isInstance(entry)) {
                throw new ClassCastException("Entries of '" + name + "' must be of type " + clazz.getName() + ".");
            }
            copy.add(entry);
        }
        return copy;
    }
}
