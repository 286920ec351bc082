/*
 * Stand-in for the XML Encryption API draft (javax.xml.crypto.enc), which never shipped and no
 * registry serves. Only the members that the iaik.xml.crypto fragments call.
 */
package javax.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.URIReference;
import javax.xml.crypto.XMLStructure;

/** The xenc:CipherReference element: where the cipher value is found, and its transforms. */
public interface CipherReference extends URIReference, XMLStructure {

    List getTransforms();
}
