package cyletix.src.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cyletix.TestSupport;
import cyletix.utils.XMLDigitalSignatureZip;

/** Reading the card (a token file here) and signing with its key, XSECT installed. */
public class CardSigningTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsOnlyTheSigningCertificateAndSignaturesValidate() throws Exception {
        CertFromCardAbstract card = TestSupport.readCard(TestSupport.makeToken(tmp.getRoot()), TestSupport.PIN);
        assertNotNull(Security.getProvider("XSECT"));
        assertEquals(1, card.getCerts().size());
        assertEquals("CN=Podpis", card.getCerts().get(0).getSubjectX500Principal().getName());

        List<String> signed = TestSupport.signedDeclarations(tmp.getRoot(), card);
        for (String sig : signed) {
            assertTrue(TestSupport.signatureValid(new File(sig)));
        }
        File tampered = new File(signed.get(0));
        FileUtils.writeStringToFile(tampered, FileUtils.readFileToString(tampered, StandardCharsets.UTF_8)
                .replace("Jan 1", "Jan 7"), StandardCharsets.UTF_8);
        assertTrue(!TestSupport.signatureValid(tampered));
    }

    @Test
    public void wrongPinListsNoCertificate() throws Exception {
        CertFromCardAbstract card = TestSupport.readCard(TestSupport.makeToken(tmp.getRoot()), "000000");
        assertEquals(0, card.getCerts().size());
    }

    @Test
    public void zipSignatureValidates() throws Exception {
        CertFromCardAbstract card = TestSupport.readCard(TestSupport.makeToken(tmp.getRoot()), TestSupport.PIN);
        File zip = tmp.newFile("pit-11.zip");
        FileUtils.writeByteArrayToFile(zip, new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0 });
        XMLDigitalSignatureZip.createXml(zip.getPath(), zip.getPath() + ".sig", card.getProviderName(),
                card.getCerts().get(0), card.getCerts().get(0).getPublicKey(), card.getPrivKeys().get(0));
        assertTrue(TestSupport.signatureValid(new File(zip.getPath() + ".sig")));
    }
}
