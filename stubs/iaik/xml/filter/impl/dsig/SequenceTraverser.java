/*
 * Stand-in for the vendor library's walker over several subtrees (its other parts are not
 * available): the nodes of each root's subtree, one root after the other.
 */
package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

public class SequenceTraverser implements Iterator {

    private final Iterator roots_;
    private final boolean withComments_;
    private final boolean withAttributes_;
    private Iterator current_;

    public SequenceTraverser(Iterator roots, boolean withComments, boolean withAttributes) {
        roots_ = roots;
        withComments_ = withComments;
        withAttributes_ = withAttributes;
    }

    public boolean hasNext() {
        while ((current_ == null || !current_.hasNext()) && roots_.hasNext()) {
            current_ = new Traverser((Node) roots_.next(), withComments_, withAttributes_);
        }
        return current_ != null && current_.hasNext();
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return current_.next();
    }
}
