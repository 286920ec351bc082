/*
 * Card reader variant that uses its own PKCS#11 native module with the default provider properties
 * and a logger for this class.
 */
package cyletix.src.certs;

import org.apache.logging.log4j.LogManager;

/**
 * Implementation of class which reads certificates from card provided by Certum
 */
public final class CertFromCard_CERTUM extends CertFromCardAbstract {

    private static final String PKCS_DRIVER = "cryptoCertum3PKCS.dll";

    public CertFromCard_CERTUM() {
        super(PKCS_DRIVER, LogManager.getLogger(CertFromCard_CERTUM.class));
    }
}
