/*
 * Reads RSA signing certificates from a card through a PKCS#11 native module with the IAIK
 * provider. getCertList is the entry point: it registers the IAIK and XML security providers,
 * opens the card key store once through getPKCS11KeyStore and caches it, then refills three
 * parallel lists so that index i of certs, aliases and privKeys describes the same card entry.
 * Subclasses choose the native module name and may override prepareProperties to add provider
 * settings. The list getters return null until getCertList has run.
 */
package cyletix.src.certs;

import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.Logger;

public abstract class CertFromCardAbstract implements CertFromCard {

    /**
     * Filled by getCertList. It is protected so subclasses can read it, and it shares its index
     * with aliases and privKeys.
     */
    protected ArrayList<X509Certificate> certs;
    private ArrayList<String> aliases;
    private ArrayList<PrivateKey> privKeys;
    private KeyStore keyStore = null;
    /**
     * Handed to keyStore.load as the card PIN on the first read, and returned by getPin.
     */
    private char[] pin = null;
    /**
     * Set from the PKCS#11 provider once the key store is created; null before that.
     */
    private String providerName;

    /**
     * Native PKCS#11 module name from the subclass, written into the provider properties as
     * PKCS11_NATIVE_MODULE.
     */
    private final String pkcs11Driver;

    protected final Logger log;

    protected CertFromCardAbstract(String pkcs11Driver, Logger log) {
        this.pkcs11Driver = pkcs11Driver;
        this.log = log;
    }

    @Override
    public KeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public char[] getPin() {
        return pin;
    }

    @Override
    public List<X509Certificate> getCerts() {
        return certs;
    }

    @Override
    public List<String> getAliases() {
        return aliases;
    }

    @Override
    public List<PrivateKey> getPrivKeys() {
        return privKeys;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    /**
     * Create KeyStore with the PKCS#11 provider for the given driver
     *
     * @param pkcs11Driver - name of the PKCS#11 native module
     * @param pin          - for reading from card
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    protected KeyStore getPKCS11KeyStore(String pkcs11Driver, char[] pin) throws NoSuchAlgorithmException, CertificateException, IOException {
        // Goes through prepareProperties rather than getCommonProperties, so a subclass can add
        // settings such as a slot id.
        Properties properties = prepareProperties(pkcs11Driver);

        IAIKPkcs11 provider = null;
        try {
            provider = new IAIKPkcs11(properties);
        } catch (IAIKPkcs11Exception ex) {
            // without a provider the key store cannot be opened, so the read ends here
            log.error(ex);
            throw new IOException(ex);
        } catch (Throwable e) {
            log.error(e);
            JOptionPane.showMessageDialog(new JFrame(), "Błędna wersja bibliotek, użyj aplikacji dla innej wersji bitowej systemu operacyjnego", "Błąd", JOptionPane.ERROR_MESSAGE);
            throw new IOException(e);
        }
        //registers the provider at position 2
        Security.insertProviderAt(provider, 2);
        providerName = provider.getName();
        Properties loginProperties = new Properties();
        DefaultLoginManager loginManager = new DefaultLoginManager(loginProperties);
        provider.setLoginManager(loginManager);

        KeyStore keyStore = provider.getTokenManager().getKeyStore();
        //read from card
        keyStore.load(null, pin);
        return keyStore;
    }

    /**
     * Read certificates from card
     */
    @Override
    public void getCertList() {

        // New lists are made on every call, so reading again after going back in the wizard does
        // not duplicate entries, while the key store itself is reused.
        certs = new ArrayList<X509Certificate>();
        aliases = new ArrayList<String>();
        privKeys = new ArrayList<PrivateKey>();
        // Security.insertProviderAt returns -1 and adds nothing when a provider of that name is
        // already installed, so repeated calls do not stack providers. On the first call IAIK
        // lands at 2 and XSec at 3, then getPKCS11KeyStore inserts the token provider at 2, which
        // pushes them to 3 and 4.
        Security.insertProviderAt(new IAIK(), 2);
        Security.insertProviderAt(new XSecProvider(), 3);
        try {
            //read from card - only once
            if (null == keyStore) {
                keyStore = getPKCS11KeyStore(pkcs11Driver, pin);
            }
            Enumeration<String> enumeration = keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = enumeration.nextElement();
                // Card keys are read without a per-key password. Only RSA private keys pass the
                // check, so entries that hold just a certificate are skipped.
                Key key = keyStore.getKey(alias, null);
                if (key instanceof RSAPrivateKey) {
                    Certificate certChain[] = keyStore.getCertificateChain(alias);
                    // Element 0 of the chain is the certificate that belongs to the key.
                    X509Certificate cert = (X509Certificate) certChain[0];
                    // A null array means the certificate has no key usage extension, and such a
                    // certificate is kept.
                    boolean[] usage = cert.getKeyUsage();
                    // skip certificates allowing neither digital signature nor non-repudiation
                    if (usage != null && !(usage[0] || usage[1]))
                        continue;
                    log.debug("alias name: " + alias);
                    certs.add(cert);
                    aliases.add(alias);
                    privKeys.add((PrivateKey) key);
                }
            }
        } catch (Exception e) {
            // Any failure while opening the store or reading entries is only logged. The lists
            // keep whatever was added before it, which may be nothing.
            log.error(e);
        }
    }

    /**
     * Prepare properties for KeyStore creation
     *
     * @param pkcs11Driver - name of the PKCS#11 native module
     */
    protected Properties getCommonProperties(String pkcs11Driver) {
        Properties properties = new Properties();
        // Settings read by IAIKPkcs11: a session pool of up to 100, multi-threaded initialisation,
        // key store login done up front rather than on demand, and a check that mechanisms are
        // supported.
        properties.setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
        properties.setProperty("SESSION_POOL_MAX_SIZE", "100");
        properties.setProperty("MULTI_THREAD_INIT", "true");
        properties.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "false");
        properties.setProperty("PKCS11_NATIVE_MODULE", pkcs11Driver);
        properties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");

        return properties;
    }

    /**
     * Return properties for standard KeyStore or allow children to override
     * @param driver
     */
    protected Properties prepareProperties(String driver) {
        return getCommonProperties(driver);
    }
}
