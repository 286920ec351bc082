/*
 * Represents one XML Signature Reference element, built either from a parsed DOM node or from a
 * URI, a digest method and transforms. Signing and validation share one pipeline inherited from
 * ReferenceType: dereferenceAndCanonicalize yields an octet stream, the digest method hashes it,
 * and the result is either written into the DigestValue child (generateReference) or compared with
 * it (validateReference). The computed digest is kept in calculatedDigestValue_, so later
 * validations reuse it instead of dereferencing again. When node-set data is supplied in advance,
 * namespace declarations are distributed onto its elements before digesting and withdrawn once the
 * node iterator runs out.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReferenceImpl extends ReferenceType implements DOMURIReference,
        Reference {

    /**
     * Declarations distributed onto the top element of supplied node-set data by the
     * pre-dereferenced constructor. The wrapping iterator withdraws them when it is exhausted, and
     * validate treats a non-empty list as the sign that this workaround was applied.
     */
    protected List distNS_ = null;

    /** Indicates, whether the reference brings the expected digest value. */
    protected boolean valid_ = true;

    /** The digest value that was calculated during validation. */
    protected byte[] calculatedDigestValue_;

    /** The digest value transmitted inside the reference. */
    protected DigestValueImpl digestValue_;

    /** The digest method. */
    protected DigestMethodImpl digestMethod_;

    /**
     * Validates this reference. It calculates the digest value from the
     * resource this reference points to and compares it with the digest value
     * transmitted inside this reference.
     * 
     * @param validationContext
     *            the environment holding the data/way to dereference this
     *            reference.
     * @return whether this reference is valid.
     * @throws <code>XMLSignatureException</code>
     */
    public boolean validateReference(XMLValidateContext validationContext)
            throws XMLSignatureException {

        // see if the calculated digest value has already been calculated
        if (calculatedDigestValue_ == null) {
            // from the dereferenced data and the transforms, we get an octet
            // stream
            InputStream octetStream;
            // Every checked failure from dereferencing, transforming or digesting is rethrown as
            // XMLSignatureException, the only checked exception this method declares. Because
            // calculatedDigestValue_ is set only on success, a failed attempt is retried on the
            // next call.
            try {
                octetStream = dereferenceAndCanonicalize(validationContext);
                calculatedDigestValue_ = digestMethod_
                        .calculateDigestValue(octetStream);

            } catch (IOException e) {
                throw new XMLSignatureException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new XMLSignatureException(e);
            } catch (TransformException e) {
                throw new XMLSignatureException(e);
            } catch (URIReferenceException e) {
                throw new XMLSignatureException(e);
            }
        }
        // now, compare the digest values
        valid_ = Arrays.equals(digestValue_.getDigestValue(),
                calculatedDigestValue_);

        // extended debugging support
        if (!valid_) {
            // Reached only on a mismatch. Arrays.equals compares contents and also yields false
            // when exactly one side is null. The debug property is used only if its value is an
            // OutputStream; any other value disables the output.
            Object debugStream = validationContext
                    .getProperty("iaik.xml.crypto.debug.OutputStream");
            debugStream = debugStream instanceof OutputStream ? (OutputStream) debugStream
                    : null;

            OutputStreamWriter debugOut = null;
            if (debugStream != null) {
                // The writer wraps the caller's stream and is never closed here, so the stream
                // stays open; flush pushes the text through to it.
                debugOut = new OutputStreamWriter((OutputStream) debugStream);
            }

            if (debugOut != null) {
                try {
                    debugOut.write("Digest values do not match" + "\n");
                    // The transmitted value comes from the DigestValue child and the calculated
                    // one from calculatedDigestValue_. Both are printed as Base64 so they can be
                    // compared by eye.
                    debugOut.write("DigestValue:\t "
                            + DOMUtils.bytesToBase64String(getDigestValue(),
                                    null) + "\n");
                    debugOut.write("CalculatedValue: "
                            + DOMUtils.bytesToBase64String(
                                    getCalculatedDigestValue(), null)
                            + "\n\n");
                    debugOut.flush();
                } catch (IOException e) {
                    // A write failure is only reported on standard error, so the validation result
                    // is still returned.
                    System.err
                            .println("Failed to write to debug output stream. "
                                    + e.getMessage());
                }
            }
        }

        // The result also stays in valid_, which starts as true and is overwritten by every call.
        return valid_;
    }

    /**
     * Validates this reference. It calculates the digest value from the
     * resource this reference points to and compares it with the digest value
     * transmitted inside this reference.
     * 
     * @param validationContext the environment holding the data/way to dereference 
     *    this reference.
     * @return whether this reference is valid.
     * @throws <code>XMLSignatureException</code>
     * @see javax.xml.crypto.dsig.Reference#validate(javax.xml.crypto.dsig.XMLValidateContext)
     */
    public boolean validate(XMLValidateContext validationContext)
            throws XMLSignatureException {

        // The null check comes first, so no namespace declarations are distributed for a call that
        // cannot proceed.
        if (validationContext == null) {
            throw new NullPointerException(
                    "Argument 'validateContext' must not be null");
        }

        List withdrawNS = null;

        // Namespace declarations are distributed onto this Reference element only when there is no
        // supplied data and no digest has been computed yet. They are withdrawn again right after
        // validateReference returns.
        if (result_ == null && calculatedDigestValue_ == null) {
            // we are not signing
            withdrawNS = DOMUtils.distributeNSDeclarations(((Element) getNode())
                    );
        }

        // The boolean result is ignored here because validateReference stores it in valid_, which
        // this method returns.
        validateReference(validationContext);

        // Undoes the distribution done above, leaving the Reference element as it was before the
        // call.
        if (withdrawNS != null) {
            // have sth. to withdraw
            DOMUtils.withdrawDistributedNSDeclarations(((Element) getNode()),
                    withdrawNS);
        } else if (distNS_ != null && ! distNS_.isEmpty()) {
            // apply tree model workarounds
            DOMUtils.withdrawDistributedNSDeclarations(((Element) getNode()),
                    withdrawNS);
            // extended debugging support
            Object debugStream = validationContext
                    .getProperty("iaik.xml.crypto.debug.OutputStream");
            // Same lookup of the debug stream as in validateReference. This note is written only
            // in the branch for supplied node-set data.
            debugStream = debugStream instanceof OutputStream ? (OutputStream) debugStream
                    : null;

            OutputStreamWriter debugOut = null;
            if (debugStream != null) {
                debugOut = new OutputStreamWriter((OutputStream) debugStream);
            }

            if (debugOut != null) {
                try {
                    debugOut
                            .write("\n Had to apply the tree model workaround "
                                    + "for supplied NodeSetData.\n");
                    debugOut.flush();
                } catch (IOException e) {
                    System.err
                            .println("Failed to write to debug output stream. "
                                    + e.getMessage());
                }
            }
        }

        return valid_;
    }

    /**
     * @see iaik.xml.crypto.dsig.ReferenceType#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
     */
    protected void putChildStructure(DOMStructure newChild) throws MarshalException {
        // The superclass records generic children such as Transforms first. This override keeps
        // the DigestMethod and DigestValue children in their own fields, which the parsing
        // constructor then requires to be non-null.
        super.putChildStructure(newChild);
        if (newChild instanceof DigestMethod) {
            this.digestMethod_ = (DigestMethodImpl) newChild;
        } else if (newChild instanceof DigestValueImpl) {
            this.digestValue_ = (DigestValueImpl) newChild;
        }
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getNamespace()
     */
    public String getNamespace() {
        // Every Reference built here uses the XML Signature namespace.
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    /**
     * @see javax.xml.crypto.dsig.Reference#getDigestValue()
     */
    public byte[] getDigestValue() {
        // Null when no DigestValue child is set; otherwise whatever the child's getter yields,
        // which may itself be null before signing.
        return digestValue_ != null ? digestValue_.getDigestValue() : null;
    }

    /**
     * @see javax.xml.crypto.dsig.Reference#getDigestMethod()
     */
    public DigestMethod getDigestMethod() {
        return digestMethod_;
    }

    /**
     * Returns the input stream being digested.
     * 
     * @return the input stream being digested.
     */
    public InputStream getDigestInputStream() {
        // Non-null only after dereferenceAndCanonicalize has run with
        // javax.xml.crypto.dsig.cacheReference set to true. Each call returns a fresh stream over
        // the same cached bytes, so callers can read it more than once.
        return cachedDigestInput_ == null ? null
                : new ByteArrayInputStream(cachedDigestInput_.getCachedBytes());
    }

    /**
     * @see iaik.xml.crypto.dsig.ReferenceType#getChildStructures()
     */
    protected List getChildStructures() {
        // Children are added after the superclass's ones, giving Transforms, DigestMethod,
        // DigestValue, the order the XML Signature schema prescribes.
        List result = super.getChildStructures();
        if (digestMethod_ != null) {
            result.add(digestMethod_);
        }
        if (digestValue_ != null) {
            result.add(digestValue_);
        }
        return result;
    }

    /**
     * Returns the calculated digest value or <code>null</code> if no such has
     * been calculated.
     * 
     * @return the calculated digest value.
     */
    public byte[] getCalculatedDigestValue() {
        // The array itself is returned, not a copy.
        return calculatedDigestValue_;
    }

    /**
     * Calculates the digest value and appends it, unless a digest value is
     * already present.
     */
    public void generateReference(DOMCryptoContext signContext)
            throws XMLSignatureException, MarshalException {

        // When iaik.xml.crypto.dsig.sign-over is Boolean.TRUE and this is a DOMSignContext, any
        // existing digest is discarded so that it is recomputed. In every other case a digest that
        // is already present is kept.
        if (Boolean.TRUE.equals(signContext
                .getProperty("iaik.xml.crypto.dsig.sign-over"))
                && signContext instanceof DOMSignContext) {
            digestValue_.value_ = null;
        }

        // For references built with pre-dereferenced data, this getter first adopts
        // calculatedDigestValue_ when one exists, so an earlier digest computation counts as a
        // present value and nothing is recomputed.
        if (digestValue_.getDigestValue() == null) {
            InputStream inputStream = null;
            // we are signing here; 
            try {
                inputStream = dereferenceAndCanonicalize(signContext);
            } catch (NoSuchAlgorithmException e) {
                throw new XMLSignatureException(e);
            } catch (TransformException e) {
                throw new XMLSignatureException(e);
            } catch (URIReferenceException e) {
                throw new XMLSignatureException(e);
            }

            // The octet stream is hashed and the bytes are handed to the DigestValue child
            // together with the context. An IOException from reading the stream is wrapped like
            // the dereferencing failures above.
            try {

                byte[] digestValue = digestMethod_
                        .calculateDigestValue(inputStream);
                digestValue_.appendValue(signContext, digestValue);
            } catch (IOException e) {
                throw new XMLSignatureException(e);
            }
        }
    }

    /**
     * The constructor that unmarshals a reference from the given node.
     */
    public ReferenceImpl(DOMCryptoContext context, Node node)
            throws MarshalException {

        // The superclass keeps the node. unmarshal then fills the fields through
        // unmarshalAttributes and putChildStructure.
        super(node);

        if (context == null) {
            throw new NullPointerException(
                    "Argument 'context' must not be null");
        }

        unmarshal(context);

        // A DigestMethod child and a DigestValue child are both required. Transforms and Id stay
        // optional.
        if (this.digestMethod_ == null || this.digestValue_ == null) {
            throw new MarshalException("The content of element '" + node
                    + "' is not complete.");
        }
    }

    /**
     * The convenience constructor.
     * 
     * @param uri
     * @param transforms
     * @param type
     * @param id
     */
    protected ReferenceImpl(String uri, TransformsImpl transforms, String type,
            String id) {
        // Takes a prepared TransformsImpl as is. No DigestMethod or DigestValue is set here, so
        // those fields stay null until unmarshalling or a subclass fills them.
        super(uri, transforms, type, id);
    }

    /**
     * Creates a new ReferenceImpl
     * 
     * @param uri
     *            the mandatory uri to reference
     * @param digestMethod
     *            the digest method
     * @param transforms
     *            the list of transforms that shall be applied
     * @param id
     *            the id for this reference
     */
    public ReferenceImpl(String uri, DigestMethodImpl digestMethod,
            List transforms, Data preDereferencedData,
            List extraTransforms, String type, String id) {

        // The superclass stores preDereferencedData in result_ and builds the Transforms from
        // transforms plus extraTransforms.
        super(uri, transforms, preDereferencedData, extraTransforms, type, id);

        if (digestMethod == null) {
            throw new NullPointerException(
                    "Argument 'digestMethod' must not be null.");
        }

        this.digestMethod_ = digestMethod;

        // This plain DigestValueImpl is replaced by the one created at the end of the constructor.
        this.digestValue_ = new DigestValueImpl();

        // result_ is the data passed as preDereferencedData, so the cast below refers to the same
        // object.
        if (result_ instanceof NodeSetData) {
            /* 
             * we need namespace declaration workaround
             * We have to wrap the NodeSetData and the
             * resulting NodeSetData has to distribute NS-declarations 
             * (and withdraw as well) 
             */
            final Iterator it = ((NodeSetData) preDereferencedData).iterator();

            // An empty node-set is rejected with NullPointerException before any declarations are
            // distributed.
            if (!it.hasNext()) {
                throw new NullPointerException(
                        "The supplied result does not contain any Nodes");
            }

            // Declarations are distributed from the first node's element: the node itself if it is
            // an element, otherwise its parent. For example, a text node listed first uses its
            // enclosing element.
            final Node first = (Node) it.next();
            Node top = first;
            if (top.getNodeType() != Node.ELEMENT_NODE) {
                top = top.getParentNode();
            }

            distNS_ = DOMUtils.distributeNSDeclarations((Element) top
                    );

            /*
             * Iterator over the supplied nodes that withdraws the distributed
             * NS-declarations once it is exhausted.
             */
            result_ = new DOMNodeSetData(new Iterator() {

                private boolean isFirst = true;

                // Ensures the declarations are withdrawn exactly once, even if hasNext keeps being
                // called after the end.
                private boolean withdrawn = false;

                public boolean hasNext() {

                    boolean hasNext = it.hasNext();

                    if (!hasNext && !withdrawn) {
                        // Recomputes the same top element that was chosen at construction, so the
                        // withdrawal matches the earlier distribution.
                        Node topNode = first.getNodeType() != Node.ELEMENT_NODE ? first
                                .getParentNode() : first;
                        DOMUtils.withdrawDistributedNSDeclarations(
                                (Element) topNode, distNS_);
                        withdrawn = true;
                    }

                    return hasNext;
                }

                public Object next() {
                    // distribute NS-declarations for every node as we need it
                    // except for the NS-declarations for uppermost elements of
                    // the node-sets that are distributed on the construction
                    // of the digestableData_
                    Object next = it.next();
                    // Each element handed out gets its declarations distributed just before it is
                    // consumed. Non-element nodes pass through unchanged.
                    if (next instanceof Element) {
                        DOMUtils
                                .distributeNSDeclarations((Element) next);
                    }
                    return next;
                }

                // Removal is passed straight to the caller's iterator.
                public void remove() {
                    it.remove();
                }
            });
        }

        // The final DigestValue. When no value has been set, its getter takes
        // calculatedDigestValue_, so after a digest has been computed the reference reports that
        // value.
        this.digestValue_ = new DigestValueImpl() {

            public byte[] getDigestValue() {

                if (ReferenceImpl.this.getCalculatedDigestValue() != null && value_ == null) {
                    value_ = ReferenceImpl.this.getCalculatedDigestValue();
                }

                return super.getDigestValue();
            }

        };
    }

    public ReferenceImpl(String uri, DigestMethodImpl digestMethod,
            List transforms, String type, String id, byte[] digestValue) {

        // This constructor is for a reference whose digest is already known. No data is supplied,
        // so result_ stays null.
        super(uri, transforms, type, id);

        if (digestMethod == null) {
            throw new NullPointerException(
                    "Argument 'digestMethod' must not be null.");
        }

        this.digestMethod_ = digestMethod;

        if (digestValue == null) {
            throw new NullPointerException(
                    "Argument 'digestValue' must not be null.");
        }

        // calculatedDigestValue_ gets its own copy of the bytes. validateReference therefore skips
        // dereferencing and compares the given value against that copy.
        this.digestValue_ = new DigestValueImpl(digestValue);
        this.calculatedDigestValue_ = new byte[digestValue.length];
        System.arraycopy(digestValue, 0, calculatedDigestValue_, 0,
                digestValue.length);
        // the digest value is already known
        this.valid_ = true;
    }

    public ReferenceImpl(String uri, DigestMethodImpl digestMethod,
            List transforms, String type, String id) {
        // This constructor is for signing: the DigestValue starts empty, and generateReference
        // fills it.
        super(uri, transforms, type, id);

        if (digestMethod == null) {
            throw new NullPointerException(
                    "Argument 'digestMethod' must not be null");
        }

        this.digestMethod_ = digestMethod;
        this.digestValue_ = new DigestValueImpl();
    }

}
