/*
 * Stand-in for the XML Encryption API draft (javax.xml.crypto.enc), which never shipped and no
 * registry serves. Only the members that the iaik.xml.crypto fragments call.
 */
package javax.xml.crypto.enc;

import java.util.List;
import java.util.Map;

import javax.xml.crypto.XMLStructure;

/** The xenc:EncryptionProperty element. */
public interface EncryptionProperty extends XMLStructure {

    String getTarget();

    String getId();

    List getContent();

    Map getAttributes();
}
