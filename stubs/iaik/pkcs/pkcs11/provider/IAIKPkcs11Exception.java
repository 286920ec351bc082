/*
 * Stand-in for the vendor's PKCS#11 provider exception: the token could not be set up.
 */
package iaik.pkcs.pkcs11.provider;

public class IAIKPkcs11Exception extends RuntimeException {

    public IAIKPkcs11Exception(String message) {
        super(message);
    }
}
