/*
 * Stand-in for the XML Encryption API draft (javax.xml.crypto.enc), which never shipped and no
 * registry serves. Only the members that the iaik.xml.crypto fragments call.
 */
package javax.xml.crypto.enc;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;

/** The xenc:EncryptedData element. */
public interface EncryptedData extends XMLStructure {

    void encrypt(XMLEncryptContext context) throws MarshalException, XMLEncryptionException;

    void decryptAndReplace(XMLDecryptContext context) throws XMLEncryptionException;
}
