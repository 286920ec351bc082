package cyletix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;

import cyletix.src.certs.CertFromCardAbstract;
import cyletix.src.certs.CertFromCard_KIR;
import cyletix.utils.XMLDigitalSignatureXml;
import gateway.DocumentGateway;

/** Helpers shared by the tests: a card token, signing, signature checks, dialogs, data/. */
public class TestSupport {

    public static final String PIN = "123456";

    /** A token of two keys: "podpis" for signing, "szyfr" for key encipherment only. */
    public static File makeToken(File dir) throws Exception {
        File token = new File(dir, "token.p12");
        keytool(token, "podpis", "CN=Podpis", "digitalSignature,nonRepudiation");
        keytool(token, "szyfr", "CN=Szyfr", "keyEncipherment");
        return token;
    }

    private static void keytool(File token, String alias, String dname, String usage) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-storetype", "PKCS12", "-keystore", token.getPath(), "-alias", alias, "-keyalg", "RSA",
                "-keysize", "2048", "-dname", dname, "-storepass", PIN, "-ext", "KeyUsage=" + usage)
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
    }

    /** Reads the card as the certificate page does, the token standing in for the card. */
    public static CertFromCardAbstract readCard(File token, String pin) {
        System.setProperty("pkcs11.token", token.getPath());
        System.setProperty("pkcs11.pin", pin);
        CertFromCardAbstract card = new CertFromCard_KIR();
        card.getCertList();
        return card;
    }

    /** Two PIT-11 declarations in dir, signed with the card's first certificate. */
    public static List<String> signedDeclarations(File dir, CertFromCardAbstract card) throws Exception {
        List<String> signed = new ArrayList<String>();
        for (int i = 1; i <= 2; i++) {
            File xml = new File(dir, "pit11_" + i + ".xml");
            FileUtils.writeStringToFile(xml, declaration("PIT-11", "Jan " + i), StandardCharsets.UTF_8);
            XMLDigitalSignatureXml.createXml(xml.getPath(), xml.getPath() + ".sig", card.getProviderName(),
                    card.getCerts().get(0), card.getCerts().get(0).getPublicKey(), card.getPrivKeys().get(0));
            signed.add(xml.getPath() + ".sig");
        }
        return signed;
    }

    public static String declaration(String code, String name) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Deklaracja><Naglowek><KodFormularza>" + code
                + "</KodFormularza></Naglowek><Podmiot>" + name + "</Podmiot></Deklaracja>";
    }

    /** Every signature of the file validates with the key of its KeyInfo (JDK validation). */
    public static boolean signatureValid(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return DocumentGateway.signatureValid(factory.newDocumentBuilder().parse(file));
    }

    /** Answers every message dialog with OK, keeping its text. Stop the timer when done. */
    public static Timer answerDialogs(final List<String> messages) {
        return answerDialogs(messages, null);
    }

    /** As answerDialogs, and file choosers approve the folder chosen. */
    public static Timer answerDialogs(final List<String> messages, final File chosen) {
        final List<Window> seen = new ArrayList<Window>();
        Timer timer = new Timer(100, e -> {
            for (Window window : Window.getWindows()) {
                // a dialog is answered on the tick after it is first seen, once its modal loop runs
                if (window instanceof JDialog && window.isShowing() && !seen.contains(window)) {
                    seen.add(window);
                } else if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = find((Container) window, JOptionPane.class, null);
                    JFileChooser chooser = find((Container) window, JFileChooser.class, null);
                    if (pane != null) {
                        messages.add(String.valueOf(pane.getMessage()));
                        pane.setValue(JOptionPane.OK_OPTION);
                    } else if (chooser != null && chosen != null) {
                        chooser.setSelectedFile(chosen);
                        chooser.approveSelection();
                    }
                }
            }
        });
        timer.start();
        return timer;
    }

    /** Runs the action on the event thread, as a click does, and waits until it is done. */
    public static void onEventThread(Runnable action) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(120, TimeUnit.SECONDS)) {
            throw new AssertionError("The event thread did not finish.");
        }
    }

    /** The first component of the type (and, for buttons, with the text) under root. */
    public static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)
                    && (text == null || (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The names in data/ now; restoreData removes what came after and resets sent_data. */
    public static List<String> dataNames() {
        return new ArrayList<String>(Arrays.asList(new File("data").list()));
    }

    public static void restoreData(List<String> names, byte[] sentData) throws Exception {
        for (File file : new File("data").listFiles()) {
            if (!names.contains(file.getName())) {
                file.delete();
            }
        }
        FileUtils.writeByteArrayToFile(new File("data/sent_data"), sentData);
    }
}
