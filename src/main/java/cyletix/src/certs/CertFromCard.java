/*
 * Contract for loading signing certificates from a card, then reading back the key store, PIN,
 * certificates, aliases, private keys and provider name.
 */
package cyletix.src.certs;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public interface CertFromCard {

    void getCertList();

    KeyStore getKeyStore();

    char[] getPin();

    List<X509Certificate> getCerts();

    List<String> getAliases();

    List<PrivateKey> getPrivKeys();

    String getProviderName();
}
