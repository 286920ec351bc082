/*
 * Card reader variant that loads the CCPkiP11 native module. It overrides prepareProperties to add
 * SLOT_ID 3 to the common settings, which pins the provider to that token slot.
 */
package cyletix.src.certs;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;

/**
 * Implementation of class which reads certificates from card provided by KIR
 */
public final class CertFromCard_KIR extends CertFromCardAbstract {
    private static final String PKCS_DRIVER = "CCPkiP11.dll";

    public CertFromCard_KIR() {
        super(PKCS_DRIVER, LogManager.getLogger(CertFromCard_KIR.class));
    }

    @Override
    protected Properties prepareProperties(String pkcs11Driver) {
        Properties properties = getCommonProperties(pkcs11Driver);
        properties.setProperty("SLOT_ID", "3");
        return properties;
    }
}
