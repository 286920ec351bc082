/*
 * Stand-in for the vendor library's URI dereferencer (its other parts are not available),
 * handing on to the JDK's default dereferencer.
 */
package iaik.xml.crypto.utils;

import java.security.NoSuchProviderException;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;

public class URIDereferencerImpl implements URIDereferencer {

    /** The JDK's XML signature provider; the XSECT provider names classes that are not here. */
    public static final String JDK_PROVIDER = "XMLDSig";

    public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
        try {
            return XMLSignatureFactory.getInstance("DOM", JDK_PROVIDER).getURIDereferencer()
                    .dereference(uriReference, context);
        } catch (NoSuchProviderException e) {
            throw new URIReferenceException(e);
        }
    }

    /** True for a same-document XPointer reference, whose node set keeps comments. */
    public static boolean isSameDocumentFullXPointer(String uri) {
        return uri != null && uri.startsWith("#xpointer(");
    }
}
