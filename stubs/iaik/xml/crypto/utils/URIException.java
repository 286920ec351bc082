/*
 * Stand-in for the vendor library's URI parse error (its other parts are not available).
 */
package iaik.xml.crypto.utils;

public class URIException extends Exception {

    public URIException(String message) {
        super(message);
    }

    public URIException(String message, Throwable cause) {
        super(message, cause);
    }
}
