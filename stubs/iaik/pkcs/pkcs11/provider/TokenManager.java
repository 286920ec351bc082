/*
 * Stand-in for the vendor's PKCS#11 token manager. Its key store reads the PKCS#12 token file
 * named by pkcs11.token with the card PIN; a missing file or a wrong PIN makes load throw, as a
 * missing card does. Keys are read with that PIN, so getKey takes no password of its own.
 */
package iaik.pkcs.pkcs11.provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class TokenManager {

    private final IAIKPkcs11 provider;

    private final DefaultLoginManager loginManager;

    TokenManager(IAIKPkcs11 provider, DefaultLoginManager loginManager) {
        this.provider = provider;
        this.loginManager = loginManager;
    }

    public KeyStore getKeyStore() {
        return new KeyStore(new TokenKeyStoreSpi(), provider, "PKCS11") {
        };
    }

    private class TokenKeyStoreSpi extends KeyStoreSpi {

        private KeyStore token;

        private char[] pin;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            pin = password != null ? password : loginManager.getPin();
            if (pin == null) {
                throw new IOException("Brak PIN-u karty");
            }
            try (InputStream in = new FileInputStream(System.getProperty("pkcs11.token"))) {
                token = KeyStore.getInstance("PKCS12");
                token.load(in, pin);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return token.getKey(alias, pin);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> token.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> token.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> token.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> token.aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> token.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> token.size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> token.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> token.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> token.getCertificateAlias(cert));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Karta jest tylko do odczytu");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Karta jest tylko do odczytu");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Karta jest tylko do odczytu");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("Karta jest tylko do odczytu");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("Karta jest tylko do odczytu");
        }
    }

    private interface TokenCall<T> {
        T run() throws KeyStoreException;
    }

    private static <T> T call(TokenCall<T> tokenCall) {
        try {
            return tokenCall.run();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
