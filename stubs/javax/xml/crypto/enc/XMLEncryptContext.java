/*
 * Stand-in for the XML Encryption API draft (javax.xml.crypto.enc), which never shipped and no
 * registry serves. Only the members that the iaik.xml.crypto fragments call.
 */
package javax.xml.crypto.enc;

import javax.xml.crypto.XMLCryptoContext;

public interface XMLEncryptContext extends XMLCryptoContext {
}
