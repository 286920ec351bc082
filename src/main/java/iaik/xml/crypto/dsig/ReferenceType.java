/*
 * Holds the parts of a Reference shared by signing and validation: the optional Transforms, the
 * Id, and data supplied in advance, with the URI and type kept by the superclass. Dereferencing
 * runs in three layers. dereferenceButDontTransform fetches or reuses the data, dereference
 * applies the transforms, and dereferenceAndCanonicalize turns any result that is not an octet
 * stream into one with Canonical XML 1.0. When the context property
 * javax.xml.crypto.dsig.cacheReference is Boolean.TRUE, both the dereferenced data and the digest
 * input are cached for later inspection. A nested node-set class can replace some subtree
 * node-sets with a traversal that starts from their root element.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.CachedData;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.dsig.Traverser;
import iaik.xsect.com.fourthpass.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class ReferenceType extends DOMURIReferenceImpl {

    /**
     * The list of transform algorithms. Optional. Is supposed to be of type
     * <code>iaik.xml.crypto.dsig.TransformImpl</code>.
     */
    protected TransformsType transforms_;

    /** The ID attribute value. Optional. */
    protected String id_;

    /** The pre-dereferenced data supplied on construction. */
    protected Data result_;

    /** The cached dereferenced data. */
    protected CachedData cachedDereferencedData_;

    /** The cached digest input data. */
    protected CachedInputStream cachedDigestInput_;

    /**
     * @see iaik.xml.crypto.dsig.ReferenceImpl#unmarshalAttributes(org.w3c.dom.NamedNodeMap,
     *      javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalAttributes(NamedNodeMap attributes,
            DOMCryptoContext context) throws MarshalException {
        super.unmarshalAttributes(attributes, context);
        // The Id attribute is read after the superclass's attributes, so id_ is set before any
        // child is processed.
        this.id_ = unmarshalIDAttribute(attributes, context, "Id");
    }

    /**
     * @see iaik.xml.crypto.dsig.ReferenceType#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
     */
    protected void putChildStructure(DOMStructure newChild)
            throws MarshalException {
        super.putChildStructure(newChild);
        // Only a TransformsImpl child is kept here; other children are left to the superclass and
        // subclasses.
        if (newChild instanceof TransformsImpl) {
            this.transforms_ = (TransformsImpl) newChild;
        }

    }

    /**
     * The attribute is created in no namespace and returned rather than attached here; the result
     * is null when no Id is set.
     */
    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        super.marshalIDAttribute(context, element);
        if (id_ != null) {
            Attr res = element.getOwnerDocument().createAttributeNS("", "Id");
            res.setValue(id_);
            return res;
        }
        return null;
    }

    /* the getters */

    /**
     * @see javax.xml.crypto.dsig.Reference#getTransforms()
     */
    public List getTransforms() {

        // With no Transforms a fresh empty ArrayList is returned, so callers never see null.
        return transforms_ != null ? transforms_.getTransforms()
                : new ArrayList();
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
     */
    public String getLocalName() {
        return "Reference";
    }

    /**
     * @see javax.xml.crypto.dsig.Reference#getId()
     */
    public String getId() {
        return id_;
    }

    /**
     * Returns the dereferenced data. May be <code>null</code> if the data has
     * not been cached.
     * 
     * @return returns the dereferenced data.
     */
    public Data getDereferencedData() {
        // Non-null only after dereferenceButDontTransform has run with caching enabled.
        return cachedDereferencedData_ == null ? null : cachedDereferencedData_
                .getCachedData();
    }

    /**
     * @see iaik.xml.crypto.dsig.ReferenceImpl#getChildStructures()
     */
    protected List getChildStructures() {

        // Transforms is appended after the superclass's children, ahead of anything that
        // subclasses add.
        List result = super.getChildStructures();

        if (transforms_ != null) {
            result.add(transforms_);
        }

        return result;
    }

    /**
     * Dereferences the resource referenced by this reference but does not apply
     * transforms on it.
     * 
     * @param dereferenceContext
     *            the environment holding the data.
     * @return the data after dereferencing.
     * @throws <code>TransformException</code>
     * @throws <code>URIReferenceException</code>
     */
    public Data dereferenceButDontTransform(XMLCryptoContext dereferenceContext)
            throws TransformException, URIReferenceException {

        // Caching is on only for a Boolean TRUE value; a missing value or a value of any other
        // type means no caching.
        Object caching = dereferenceContext
                .getProperty("javax.xml.crypto.dsig.cacheReference");
        boolean cacheReference = caching instanceof Boolean ? ((Boolean) caching)
                .booleanValue() : false;

        // The fix setting may be a Boolean or a String; see the checks below.
        Object doFixBug = dereferenceContext
                .getProperty("iaik.xml.crypto.fixSubTreeNodeSet");

        Data dereferencedData;

        // Without supplied data, the context's URIDereferencer is used, or a new
        // URIDereferencerImpl when the context has none.
        if (result_ == null) {
            /* then the data has to be retrieved */
            dereferencedData = (dereferenceContext.getURIDereferencer() != null ? dereferenceContext
                    .getURIDereferencer() : new URIDereferencerImpl())
                    .dereference(this, dereferenceContext);

            // check for bugfix
            if (doFixBug != null && dereferencedData instanceof NodeSetData
                    ) {
                // With Boolean TRUE, the fix applies when the data's class name occurs inside the
                // fixed name org.jcp.xml.dsig.internal.dom.DOMSubTreeData. With a String, it
                // applies when the class name occurs anywhere inside that String, so one String
                // can list several classes.
                if (doFixBug instanceof Boolean) {
                    if (((Boolean) doFixBug).booleanValue()
                            && "org.jcp.xml.dsig.internal.dom.DOMSubTreeData"
                                    .indexOf(dereferencedData.getClass()
                                            .getName()) != -1) {
                        // Comments are kept only when URIDereferencerImpl judges the URI to be a
                        // same-document full XPointer.
                        dereferencedData = new SubTreeNodeSetFix(
                                (NodeSetData) dereferencedData,
                                URIDereferencerImpl
                                        .isSameDocumentFullXPointer(getURI()));
                    }
                } else if (doFixBug instanceof String
                        && doFixBug.toString().indexOf(
                                dereferencedData.getClass().getName()) != -1) {
                    dereferencedData = new SubTreeNodeSetFix(
                            (NodeSetData) dereferencedData,
                            URIDereferencerImpl
                                    .isSameDocumentFullXPointer(getURI()));
                }
            }

            // With caching, the cached copy is stored and its output replaces the data handed on.
            if (cacheReference) {
                cachedDereferencedData_ = new CachedData(dereferencedData);
                dereferencedData = cachedDereferencedData_.getOutput();
            }
        } else {
            /* then the data has been supplied */
            if (cacheReference && cachedDereferencedData_ == null) {
                // Supplied data is wrapped only the first time. A later call with caching finds
                // the cache already set and passes result_ on directly.
                cachedDereferencedData_ = new CachedData(result_);
                dereferencedData = cachedDereferencedData_.getOutput();
            } else {
                dereferencedData = result_;
            }
        }

        // extended debugging support
        Object debugStream = dereferenceContext
                .getProperty("iaik.xml.crypto.debug.OutputStream");
        // Debug output is enabled only when the property holds an OutputStream.
        debugStream = debugStream instanceof OutputStream ? (OutputStream) debugStream
                : null;

        OutputStreamWriter debugOut = null;
        if (debugStream != null) {
            debugOut = new OutputStreamWriter((OutputStream) debugStream);
        }

        if (debugOut != null) {
            try {
                debugOut.write("\nDereferenced Data:\n");
                debugOut.flush();

                // Debug.data receives the data and the debug stream, and its return value replaces
                // dereferencedData, so later stages read the returned object.
                dereferencedData = Debug.data(dereferencedData,
                        (OutputStream) debugStream);
            } catch (IOException e) {
                System.err
                        .println("Failed to write to debug output stream. "
                                + e.getMessage());
            }
        }

        return dereferencedData;

    }

    /**
     * Calls <code>dereference(XMLCryptoContext)</code> and canonicalizes the
     * resulting data.
     * 
     * @return the input stream that delivers the digestable input data.
     * @throws <code>URIReferenceException</code>
     * @throws <code>TransformException</code>
     */
    public InputStream dereferenceAndCanonicalize(
            XMLCryptoContext dereferenceContext) throws TransformException,
            URIReferenceException, NoSuchAlgorithmException {

        // Read separately here because it also controls caching of the digest input, not only of
        // the dereferenced data.
        Object caching = dereferenceContext
                .getProperty("javax.xml.crypto.dsig.cacheReference");
        boolean cacheReference = caching instanceof Boolean ? ((Boolean) caching)
                .booleanValue() : false;

        // The result already has all transforms applied.
        Data data = dereference(dereferenceContext);

        // Octet-stream data is used as is; anything else is canonicalized with the inclusive
        // Canonical XML 1.0 algorithm without comments.
        if (!(data instanceof OctetStreamData)) {

            // A registered delegation provider for the canonicalization service takes precedence
            // over the default provider lookup.
            String provider = XSecProvider
                    .getDelegationProvider("TransformService.http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

            if (provider != null) {
                // do delegation
                try {
                    data = TransformService.getInstance(
                            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM", provider)
                            .transform(data, dereferenceContext);

                } catch (NoSuchProviderException e) {
                    // A delegation provider that is not installed is reported as
                    // NoSuchAlgorithmException, which callers already handle.
                    throw new NoSuchAlgorithmException(
                            "Delegation to non existing provider: "
                                    + e.getMessage());
                }
            } else {
                data = TransformService.getInstance(
                        "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM").transform(data,
                        dereferenceContext);
            }
        }

        // After the steps above, data is expected to be an OctetStreamData whose stream is what
        // gets digested.
        InputStream result = ((OctetStreamData) data).getOctetStream();

        if (cacheReference) {
            // The caching stream replaces the result, so the bytes are recorded as the digest
            // consumes them; ReferenceImpl.getDigestInputStream reads them back.
            cachedDigestInput_ = new CachedInputStream(result);
            result = cachedDigestInput_;
        }

        return result;
    }

    /**
     * @see javax.xml.crypto.dsig.Reference#dereference(javax.xml.crypto.XMLCryptoContext)
     */
    public Data dereference(XMLCryptoContext dereferenceContext)
            throws TransformException, URIReferenceException {

        // Transforms are applied only when a Transforms element exists; otherwise the
        // untransformed data is returned.
        Data data = dereferenceButDontTransform(dereferenceContext);

        if (this.transforms_ != null) {
            data = this.transforms_.applyTransforms(dereferenceContext, data);
        }

        return data;
    }

    /**
     * Constructor. Used for unmarshalling.
     * 
     * @param node
     *            the node to unmarshal from
     */
    protected ReferenceType(Node node) {
        // Fields stay unset until unmarshal is run by the subclass constructor.
        super(node);
    }

    protected ReferenceType(String uri, List transforms, Data result,
            List extraTransforms, String type, String id) {

        super(uri, type);

        // A Transforms element is created when either list is non-empty; with both null or empty,
        // transforms_ stays null.
        if ((transforms != null && !transforms.isEmpty())
                || (extraTransforms != null && !extraTransforms.isEmpty())) {
            this.transforms_ = new TransformsImpl(transforms, extraTransforms);
        }

        // Kept as supplied; when non-null, dereferenceButDontTransform uses it instead of
        // resolving the URI.
        this.result_ = result;
        this.id_ = id;
    }

    protected ReferenceType(String uri, List transforms, String type, String id) {

        super(uri, type);

        // Only the plain transform list is used here, and no data is supplied in advance.
        if (transforms != null && !transforms.isEmpty()) {
            this.transforms_ = new TransformsImpl(transforms);
        }

        this.id_ = id;
    }

    protected ReferenceType(String uri, String type) {
        super(uri, type);
    }

    protected ReferenceType(String uri, TransformsType transforms, String type,
            String id) {

        // The given TransformsType is stored as is, even when it is null.
        this(uri, type);
        this.transforms_ = transforms;
        this.id_ = id;
    }

    /**
     * Node-set that traverses the subtree below the root of the wrapped
     * node-set.
     */
    protected static class SubTreeNodeSetFix implements NodeSetData {

        /**
         * Passed to the Traverser, which decides whether comment nodes appear in the iteration.
         */
        private final boolean withComments;

        /**
         * Start of the traversal; null when no root element could be found.
         */
        private final Node root;

        /**
         * Shared by all instances and resolved once when the class loads; null when it cannot be
         * resolved.
         */
        private final static Method getRootMethod;

        static {
            // Class-loading, lookup and linkage failures are all swallowed, leaving helper null so
            // the constructor falls back to scanning the node-set.
            Method helper = null;
            try {
                Class clazz = Class
                        .forName("org.jcp.xml.dsig.internal.dom.DOMSubTreeData");
                helper = a.b(clazz, "getRoot", null);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (LinkageError e) {
            }
            getRootMethod = helper;
        }

        /***
         * @see javax.xml.crypto.NodeSetData#iterator()
         */
        public Iterator iterator() {
            // Each call starts a new traversal from root, so the set can be iterated more than
            // once.
            return new Traverser(this.root, this.withComments, true);
        }

        /***
         * Constructor
         * 
         * @param data
         *            the inner data
         * @param withComments
         *            whether comments should be considered
         */
        protected SubTreeNodeSetFix(NodeSetData data, boolean withComments) {

            this.withComments = withComments;

            Node helper = null;
            // Fallback: the first element node the iterator yields, the subtree's root, becomes
            // the root. For a set iterated as A, then its child B, then a text node, A is chosen;
            // a set with no element leaves root null.
            if (getRootMethod == null) {
                // take the first element node of the node-set
                Iterator it = data.iterator();

                while (it.hasNext() && helper == null) {
                    Node current = (Node) it.next();

                    if (current.getNodeType() == Node.ELEMENT_NODE) {
                        helper = current;
                    }
                }
            } else {
                try {
                    // Any failure to invoke stops construction, since a null root would digest the
                    // wrong nodes.
                    helper = (Node) getRootMethod.invoke(data, null);
                } catch (IllegalArgumentException e) {
                    throw new IllegalStateException("DOMSubTreeData.getRoot failed.", e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("DOMSubTreeData.getRoot failed.", e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("DOMSubTreeData.getRoot failed.", e);
                }
            }

            // Assigned once here, since the field is final.
            this.root = helper;
        }

    }
}
