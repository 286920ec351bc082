/*
 * Stand-in for the XML Encryption API draft (javax.xml.crypto.enc), which never shipped and no
 * registry serves. Only the members that the iaik.xml.crypto fragments call.
 */
package javax.xml.crypto.enc;

import java.io.InputStream;

/** Raw bytes to be encrypted. */
public interface ToBeEncryptedOctetStream extends ToBeEncrypted {

    InputStream getInputStream();
}
