/*
 * Runs the wizard's send panels, ReportsFrame and the command-line senders against a
 * DocumentGateway started on a free local port for each test. The gate.url property points every
 * GateType at it. Before each test the names in data/ and the bytes of data/sent_data are
 * recorded, and afterwards they are restored. A Swing timer answers each dialog and collects its
 * text into messages, so the tests can check what the user would have been told. The two signed
 * declarations are made once and shared by all tests.
 */
package cyletix.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

import cyletix.DefaultJWizardComponents;
import cyletix.TestSupport;
import cyletix.src.certs.CertFromCardAbstract;
import cyletix.src.panels.SendWsdlGroupWizardPanel;
import cyletix.src.panels.SendWsdlOneZipWizardPanel;
import cyletix.utils.SentData;
import cyletix.utils.SingleSentDataOk;
import cyletix.utils.testGetUpo;
import cyletix.utils.testSend;
import gateway.DocumentGateway;

/** Sending signed declarations to the gateway stand-in, the records in data/, and the reports. */
public class SendAndReportsTest {

    /**
     * A class rule, so the folder and the signed files in it last for every test of the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static List<String> signed;
    private DocumentGateway gateway;
    private List<String> dataNames;
    private byte[] sentData;
    private final List<String> messages = new ArrayList<String>();
    private Timer dialogs;

    @Before
    public void setUp() throws Exception {
        // signed is static and only null before the first setUp, so the token and the two
        // signatures are created once.
        if (signed == null) {
            CertFromCardAbstract card = TestSupport.readCard(TestSupport.makeToken(tmp.getRoot()), TestSupport.PIN);
            signed = TestSupport.signedDeclarations(tmp.getRoot(), card);
        }
        // Port 0 lets the gateway pick a free port, which getPort reads back for the URL.
        gateway = new DocumentGateway(0);
        gateway.start();
        // GateType.getUrl reads this property on each call, so the panels created later send to
        // this gateway.
        System.setProperty("gate.url", "http://localhost:" + gateway.getPort() + "/uslugi/dokumenty");
        dataNames = TestSupport.dataNames();
        // Snapshot that tearDown writes back, undoing the lines the sends append.
        sentData = FileUtils.readFileToByteArray(new File("data/sent_data"));
        // Every dialog shown from now on is answered OK by this timer, and its text goes into
        // messages.
        dialogs = TestSupport.answerDialogs(messages);
    }

    @After
    public void tearDown() throws Exception {
        // The timer is stopped before data/ is restored, and the gateway is stopped even in tests
        // that already stopped it.
        dialogs.stop();
        gateway.stop();
        TestSupport.restoreData(dataNames, sentData);
    }

    /**
     * Sends the files as one group and returns the id on the last line of sent_data, the line this
     * send is expected to have appended.
     */
    private String newBatch(List<String> files) throws Exception {
        SendWsdlGroupWizardPanel panel = new SendWsdlGroupWizardPanel(new DefaultJWizardComponents(), files, "pit-11",
                "pit-11.zip", GateType.TEST);
        // The send shows dialogs, so it runs on the event thread as a click would, and this waits
        // until it ends.
        TestSupport.onEventThread(panel::sendSoapAll);
        List<SentData> batches = ReportsFrame.readBatches(new File("data"));
        return batches.get(batches.size() - 1).getId();
    }

    @Test
    public void sentBatchIsRecordedAndItsUpoFetched() throws Exception {
        String id = newBatch(signed);
        List<SentData> batches = ReportsFrame.readBatches(new File("data"));
        // SentData keeps the accepted count as text, hence the string "2".
        assertEquals("2", batches.get(batches.size() - 1).getNumberOfPitsSentSuccesfully());
        List<SingleSentDataOk> details = ReportsFrame.readDetails(new File("data"), id);
        assertEquals(2, details.size());
        assertNotEquals(details.get(0).getReferenceNumber(), details.get(1).getReferenceNumber());
        // The recorded file name is the signed file's name without ".sig", e.g. pit11_1.xml for
        // pit11_1.xml.sig.
        assertEquals(new File(signed.get(0)).getName().replace(".sig", ""), details.get(0).getFileName());

        NodeList upo = ReportsFrame.requestUpo(details.get(0));
        // item(1) is the status and item(0) the UPO, which must name the reference it was asked
        // for.
        assertEquals("200", upo.item(1).getTextContent());
        assertTrue(upo.item(0).getTextContent().contains(details.get(0).getReferenceNumber()));
    }

    private static File tampered() throws Exception {
        File tampered = new File(tmp.getRoot(), "tampered.xml.sig");
        // Changing "Jan 1" to "Jan 7" alters the signed content while the signature stays the
        // same.
        FileUtils.writeStringToFile(tampered, FileUtils.readFileToString(new File(signed.get(0)), StandardCharsets.UTF_8)
                .replace("Jan 1", "Jan 7"), StandardCharsets.UTF_8);
        return tampered;
    }

    @Test
    public void tamperedFileAndSilentGatewayGoToTheErrorFile() throws Exception {
        File tampered = tampered();
        String id = newBatch(List.of(tampered.getPath()));
        // The refused file is still recorded, with status "403" and the name without ".sig".
        assertEquals("403", ReportsFrame.readDetails(new File("data"), id).get(0).getStatus());
        assertEquals("tampered.xml", ReportsFrame.readDetails(new File("data"), id).get(0).getFileName());
        assertTrue(messages.contains("Wystąpił błąd podczas wysyłania dokumentów do Uniwersalnej Bramki Dokumentów"));

        // With the gateway down, both files are recorded, but the first one has no reference
        // number.
        gateway.stop();
        id = newBatch(signed);
        List<SingleSentDataOk> details = ReportsFrame.readDetails(new File("data"), id);
        assertEquals(2, details.size());
        assertEquals(null, details.get(0).getReferenceNumber());

        messages.clear();
        // The extra file is not in the snapshot, so tearDown deletes it; the group send must then
        // show exactly one error message.
        new File("data/sent_data_x").createNewFile();
        SendWsdlGroupWizardPanel panel = new SendWsdlGroupWizardPanel(new DefaultJWizardComponents(), signed, "pit-11",
                "pit-11.zip", GateType.TEST);
        TestSupport.onEventThread(panel::sendSoapAll);
        assertEquals("[Wystąpił błąd podczas wysyłania dokumentów do Uniwersalnej Bramki Dokumentów]", messages.toString());
    }

    @Test
    public void oneByOneSendingRecordsTheReference() throws Exception {
        SendWsdlOneZipWizardPanel panel = new SendWsdlOneZipWizardPanel(new DefaultJWizardComponents(),
                new ArrayList<String>(signed.subList(0, 1)), "pit-11", "pit-11.zip", GateType.TEST);
        TestSupport.onEventThread(panel::sendSoapZip);
        List<String> lines = FileUtils.readLines(new File("data/sent_data"), StandardCharsets.UTF_8);
        // The last sent_data line must end with a 32-hex-digit id, the count 1 and the type.
        assertTrue(lines.get(lines.size() - 1).matches(".*;[0-9a-f]{32};1;pit-11"));

        messages.clear();
        panel = new SendWsdlOneZipWizardPanel(new DefaultJWizardComponents(),
                new ArrayList<String>(List.of(tampered().getPath(), signed.get(0))), "pit-11", "pit-11.zip", GateType.TEST);
        TestSupport.onEventThread(panel::sendSoapZip);
        // The tampered file comes first, and the only dialog shown is the one about its invalid
        // signature.
        assertEquals("[Dokument z niepoprawnym podpisem]", messages.toString());

        gateway.stop();
        messages.clear();
        panel = new SendWsdlOneZipWizardPanel(new DefaultJWizardComponents(),
                new ArrayList<String>(signed.subList(0, 1)), "pit-11", "pit-11.zip", GateType.TEST);
        TestSupport.onEventThread(panel::sendSoapZip);
        // A stopped gateway gives the connection error rather than the signature message.
        assertEquals("[Wystąpił błąd połączenia z Uniwersalną Bramką Dokumentów]", messages.toString());
    }

    @Test
    public void commandLineSendAndUpoRequest() throws Exception {
        // testSend is run after the first signed declaration has been copied to toSendSig.xml in
        // the working directory.
        File toSend = new File("toSendSig.xml");
        FileUtils.copyFile(new File(signed.get(0)), toSend);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what both mains print; the finally block restores System.out and deletes the
        // copy even if a main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            testSend.main(new String[0]);
            testGetUpo.main(new String[0]);
        } finally {
            System.setOut(out);
            toSend.delete();
        }
        // Only the end of the printed output is checked.
        assertTrue(printed.toString("UTF-8").trim().endsWith("404"));
    }
}
