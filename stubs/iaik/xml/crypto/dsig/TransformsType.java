/*
 * Stand-in for the vendor library's Transforms element (its other parts are not available): a
 * list of javax.xml.crypto.dsig.Transform, marshaled and applied through the JDK's
 * TransformService (asked of the JDK's provider by name, as the XSECT provider registers
 * transform classes that are not here).
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.utils.Utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class TransformsType extends DOMStructure {

    protected List transforms_;

    protected TransformsType(List transforms) {
        transforms_ = Utils.copyList(transforms, Transform.class, "transforms", true, false);
    }

    /** Unmarshals the Transform children of node. */
    protected TransformsType(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        transforms_ = new ArrayList();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String algorithm = ((Element) child).getAttributeNS(null, "Algorithm");
            try {
                TransformService transform = TransformService.getInstance(algorithm, "DOM", URIDereferencerImpl.JDK_PROVIDER);
                transform.init(new javax.xml.crypto.dom.DOMStructure(child), context);
                transforms_.add(transform);
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                throw new MarshalException("Unsupported transform '" + algorithm + "'.", e);
            }
        }
    }

    public String getLocalName() {
        return "Transforms";
    }

    public List getTransforms() {
        return Collections.unmodifiableList(transforms_);
    }

    /** Applies the transforms in order, each to the result of the one before. */
    public Data applyTransforms(XMLCryptoContext context, Data data) throws TransformException {
        for (Iterator it = transforms_.iterator(); it.hasNext();) {
            data = ((Transform) it.next()).transform(data, context);
        }
        return data;
    }

    public void marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        super.marshal(context, parent, nextSibling);
        String prefix = context.getNamespacePrefix(XMLSignature.XMLNS, context.getDefaultNamespacePrefix());
        String name = prefix == null || prefix.length() == 0 ? "Transform" : prefix + ":Transform";
        for (Iterator it = transforms_.iterator(); it.hasNext();) {
            Transform transform = (Transform) it.next();
            Element element = DOMUtils.getOwnerDocument(parent).createElementNS(XMLSignature.XMLNS, name);
            element.setAttributeNS(null, "Algorithm", transform.getAlgorithm());
            getNode().appendChild(element);
            try {
                TransformService service;
                if (transform instanceof TransformService) {
                    service = (TransformService) transform;
                } else {
                    service = TransformService.getInstance(transform.getAlgorithm(), "DOM",
                            URIDereferencerImpl.JDK_PROVIDER);
                    service.init((TransformParameterSpec) transform.getParameterSpec());
                }
                service.marshalParams(new javax.xml.crypto.dom.DOMStructure(element), context);
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                throw new MarshalException("Unsupported transform '" + transform.getAlgorithm() + "'.", e);
            }
        }
    }
}
