/*
 * Stand-in for the XML Encryption API draft (javax.xml.crypto.enc), which never shipped and no
 * registry serves. Only the members that the iaik.xml.crypto fragments call.
 */
package javax.xml.crypto.enc.keyinfo;

import java.security.Key;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

/** The xenc:EncryptedKey element of a KeyInfo. */
public interface EncryptedKey extends XMLStructure {

    Key decryptKey(XMLDecryptContext context, AlgorithmMethod algorithm) throws XMLEncryptionException;
}
