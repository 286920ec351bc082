/*
 * Card reader variant that uses the same native module and the same SLOT_ID 3 setting as
 * CertFromCard_KIR. Only the logger category differs, so a change to one of the two classes likely
 * belongs in both.
 */
package cyletix.src.certs;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;

/**
 * Implementation of class which reads certificates from card provided by Sigillum
 */
public final class CertFromCard_Sigillum extends CertFromCardAbstract {

    private static final String PKCS_DRIVER = "CCPkiP11.dll";

    public CertFromCard_Sigillum() {
        super(PKCS_DRIVER, LogManager.getLogger(CertFromCard_Sigillum.class));
    }

    @Override
    protected Properties prepareProperties(String pkcs11Driver) {
        Properties properties = getCommonProperties(pkcs11Driver);
        properties.setProperty("SLOT_ID", "3");
        return properties;
    }
}
