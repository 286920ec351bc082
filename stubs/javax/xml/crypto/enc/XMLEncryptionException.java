/*
 * Stand-in for the XML Encryption API draft (javax.xml.crypto.enc), which never shipped and no
 * registry serves. Only the members that the iaik.xml.crypto fragments call.
 */
package javax.xml.crypto.enc;

public class XMLEncryptionException extends Exception {

    public XMLEncryptionException(String message) {
        super(message);
    }

    public XMLEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
