/*
 * Stand-in for the vendor's PKCS#11 provider with its native card driver (no card or driver can
 * be had here). The card is a PKCS#12 token file named by the system property pkcs11.token; its
 * PIN comes from the login manager. The settings the program passes (PKCS11_NATIVE_MODULE,
 * SLOT_ID, ...) are kept but a file token needs none of them.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.Provider;
import java.util.Properties;

public class IAIKPkcs11 extends Provider {

    private final Properties properties;

    private DefaultLoginManager loginManager;

    public IAIKPkcs11(Properties properties) {
        super("IAIKPkcs11", "1.0", "Stand-in PKCS#11 provider, PKCS#12 file token");
        this.properties = properties;
        if (System.getProperty("pkcs11.token") == null) {
            throw new IAIKPkcs11Exception("No token: set pkcs11.token for module " + properties.getProperty("PKCS11_NATIVE_MODULE"));
        }
    }

    public void setLoginManager(DefaultLoginManager loginManager) {
        this.loginManager = loginManager;
    }

    public TokenManager getTokenManager() {
        return new TokenManager(this, loginManager);
    }
}
