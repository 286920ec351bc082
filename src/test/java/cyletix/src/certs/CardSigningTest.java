/*
 * Reads a card from a token file made in the temporary folder and checks what it yields with the
 * right PIN and with a wrong one. It then signs declaration files and a zip with the card's key
 * and checks the results with TestSupport's validator. Validation must fail once the signed text
 * or the signing time is edited. assertSignedProperties rewrites the signature file it checks, so
 * it is always the last check on that file.
 */
package cyletix.src.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cyletix.TestSupport;
import cyletix.utils.XMLDigitalSignatureXml;
import cyletix.utils.XMLDigitalSignatureZip;

/** Reading the card (a token file here) and signing with its key, XSECT installed. */
public class CardSigningTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsOnlyTheSigningCertificateAndSignaturesValidate() throws Exception {
        CertFromCardAbstract card = TestSupport.readCard(TestSupport.makeToken(tmp.getRoot()), TestSupport.PIN);
        // Reading the card is expected to have installed the XSECT provider as well.
        assertNotNull(Security.getProvider("XSECT"));
        assertEquals(1, card.getCerts().size());
        // The list holds a single certificate, the one with subject CN=Podpis.
        assertEquals("CN=Podpis", card.getCerts().get(0).getSubjectX500Principal().getName());

        List<String> signed = TestSupport.signedDeclarations(tmp.getRoot(), card);
        for (String sig : signed) {
            assertTrue(TestSupport.signatureValid(new File(sig)));
        }
        // The first signed file is edited in place. The edit alters the signed text only if "Jan
        // 1" occurs in it, and validation must then fail.
        File tampered = new File(signed.get(0));
        FileUtils.writeStringToFile(tampered, FileUtils.readFileToString(tampered, StandardCharsets.UTF_8)
                .replace("Jan 1", "Jan 7"), StandardCharsets.UTF_8);
        assertTrue(!TestSupport.signatureValid(tampered));
        // The second file is used here because the first one has just been altered.
        assertSignedProperties(new File(signed.get(1)), card);
        try {
            // Signing an input that does not exist must throw FileNotFoundException; reaching fail
            // means no exception was thrown.
            XMLDigitalSignatureXml.createXml(new File(tmp.getRoot(), "brak.xml").getPath(), tmp.getRoot() + "/brak.xml.sig",
                    card.getProviderName(), card.getCerts().get(0), card.getCerts().get(0).getPublicKey(), card.getPrivKeys().get(0));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /** SHA-256 throughout, the certificate's digest filled in, and the signing time covered by the signature. */
    private static void assertSignedProperties(File sig, CertFromCardAbstract card) throws Exception {
        String text = FileUtils.readFileToString(sig, StandardCharsets.UTF_8);
        assertTrue(text.contains("Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\""));
        assertFalse(text.contains("#sha1"));
        // The digest is compared as exact text: base64 of SHA-256 over the certificate's DER
        // encoding. It must follow a SHA-256 DigestMethod directly, with no whitespace between
        // them.
        assertTrue(text.contains("<xades:CertDigest><ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><ds:DigestValue>"
                + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(card.getCerts().get(0).getEncoded()))));
        // Only the first SigningTime's text, up to the next '<', is replaced, and the file is
        // overwritten. Validation can then fail only if the signing time lies inside the signed
        // content.
        FileUtils.writeStringToFile(sig, text.replaceFirst("<xades:SigningTime>[^<]*<", "<xades:SigningTime>2001-01-01T00:00:00<"),
                StandardCharsets.UTF_8);
        assertFalse(TestSupport.signatureValid(sig));
    }

    @Test
    public void wrongPinListsNoCertificate() throws Exception {
        // A wrong PIN gives an empty certificate list rather than an exception from readCard.
        CertFromCardAbstract card = TestSupport.readCard(TestSupport.makeToken(tmp.getRoot()), "000000");
        assertEquals(0, card.getCerts().size());
    }

    @Test
    public void zipSignatureValidates() throws Exception {
        CertFromCardAbstract card = TestSupport.readCard(TestSupport.makeToken(tmp.getRoot()), TestSupport.PIN);
        File zip = tmp.newFile("pit-11.zip");
        FileUtils.writeByteArrayToFile(zip, new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0 });
        // The signature is written to the zip's name plus ".sig", using the first certificate, its
        // public key and the first private key.
        XMLDigitalSignatureZip.createXml(zip.getPath(), zip.getPath() + ".sig", card.getProviderName(),
                card.getCerts().get(0), card.getCerts().get(0).getPublicKey(), card.getPrivKeys().get(0));
        assertTrue(TestSupport.signatureValid(new File(zip.getPath() + ".sig")));
        assertSignedProperties(new File(zip.getPath() + ".sig"), card);
    }
}
