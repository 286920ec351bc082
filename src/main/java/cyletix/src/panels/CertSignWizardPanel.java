/*
 * Signs a set of declaration files with one certificate and private key taken from a CertFromCard,
 * as one step of a wizard. Pressing the button runs signFiles on a SwingWorker behind a modal
 * progress dialog. signFiles packs every source file into a zip beside the first file, writes a
 * signature XML per file, and records each signature path in signFiles. next advances only when
 * every file produced a signature, and back clears that record so signing can be repeated. After
 * signing, the panel inserts the following wizard step, chosen by Config.APP_VERSION.
 */
package cyletix.src.panels;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cyletix.JWizardComponents;
import cyletix.JWizardPanel;
import cyletix.src.AppVersion;
import cyletix.src.Config;
import cyletix.src.certs.CertFromCard;
import cyletix.utils.XMLDigitalSignatureXml;

public class CertSignWizardPanel extends JWizardPanel implements ActionListener {

    /**
     * Source files to sign; the first one's parent directory decides where the zip and the send
     * folder go.
     */
    private List<File> files;
    /**
     * Paths of the signatures written so far; next compares its size to files, and the same list
     * object is handed to the gate chooser panel.
     */
    private List<String> signFiles;
    private List<String> aliases;
    private String pitName;
    private JButton certButton;
    private KeyStore keyStore;
    /**
     * Used as one index into certs, privateKeys and aliases alike, so the three lists must line up
     * by position.
     */
    private int numberSelected;
    private char[] pin;
    private List<X509Certificate> certs;
    private List<PrivateKey> privateKeys;
    private JLabel statement;
    private JLabel whatCertLabel;
    private CertFromCard certFromCard;
    private static final Logger log = LogManager.getLogger(CertSignWizardPanel.class);
    /**
     * Target folder for signatures only in ONLY_SIGN mode; otherwise each signature is written
     * beside its source file.
     */
    private File sigFilesDirectory;

    /**
     * @param wizardComponents - wszystkie panele w oknie
     * @param files - deklaracje w postaci plików
     * @param pitName - nazwa wysyłanej deklaracji PIT
     * @param numberSelected - numer certyfikatu
     * @param pin - kod PIN
     * @param certFromCard
     */

    public CertSignWizardPanel(JWizardComponents wizardComponents, List<File> files,
                               String pitName, int numberSelected,
                               char[] pin, CertFromCard certFromCard,
                               File sigFilesDirectory) {
        super(wizardComponents);

        this.sigFilesDirectory = sigFilesDirectory;

        this.certFromCard = certFromCard;

        this.pitName = pitName;
        this.files = files;
        signFiles = new ArrayList<>();

        // Called before the aliases, key store, certificates and keys are read from the same
        // object.
        certFromCard.getCertList();
        this.aliases = certFromCard.getAliases();

        this.keyStore = certFromCard.getKeyStore();

        this.pin = pin;

        certs = certFromCard.getCerts();

        privateKeys = certFromCard.getPrivKeys();

        this.numberSelected = numberSelected;

        setLayout(new GridBagLayout());

        whatCertLabel = new JLabel("Złóż podpis cyfrowy pod deklaracjami");

        certButton = new JButton("Podpisz");
        certButton.addActionListener(this);

        add(whatCertLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(certButton);
        this.add(buttonPanel, new GridBagConstraints(0, 1, 2, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Starts at zero signed; signFiles rewrites it once the zip and signatures are done.
        statement = new JLabel("Spośród " + files.size() + " plików, podpisano 0 plików");
        statement.setBorder(new EmptyBorder(20, 0, 0, 0));
        this.add(statement, new GridBagConstraints(0,2, 2, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The finish button stays hidden unless this panel is the last one, so the user has to
        // move on through next.
        if (!getWizardComponents().onLastPanel()) {
            getWizardComponents().getFinishButton().setVisible(false);
        }
    }

    public void signFilesDialog() {
        JFrame frame = new JFrame();
        // Signing runs off the event thread so the modal dialog below can be painted and block
        // input meanwhile.
        SwingWorker<Void, Void> mySwingWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                signFiles(); // sign
                return null;
            }
        };
        final JDialog dialog = new JDialog(frame, "Podpisywanie plików");
        mySwingWorker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // SwingWorker reports state changes on the event thread, and DONE comes whether
                // doInBackground returned or threw; the button is then disabled so a second
                // signing needs back first.
                if ("state".equals(evt.getPropertyName())
                        && evt.getNewValue() == SwingWorker.StateValue.DONE) {

                    dialog.dispose(); // signing finished, close the progress dialog
                    certButton.setEnabled(false);

                }
            }
        });
        // The worker starts before the dialog opens because setVisible on an application-modal
        // dialog blocks this call until the listener disposes the dialog.
        mySwingWorker.execute();

        final JProgressBar dpb = new JProgressBar();
        dpb.setIndeterminate(true);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(dpb, BorderLayout.CENTER);
        panel.add(new JLabel("Podpisywanie plików"), BorderLayout.PAGE_START);
        panel.setBorder(new EmptyBorder(20, 12, 20, 12));

        dialog.setPreferredSize(new Dimension(320, 115));
        dialog.setResizable(false);
        // The user cannot close the dialog; only the worker's completion does.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
        dialog.add(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    public void signFiles() {

        try {

            logForDebug();

            // An index past the list end throws here and lands in the catch below with nothing
            // signed.
            X509Certificate cert = certs.get(numberSelected);

            PrivateKey privateKey = privateKeys.get(numberSelected);

            // An empty file list throws here and is only logged. Example: files in /home/u/pit
            // with pitName PIT37 give the zip /home/u/pit/PIT37.zip.
            String basenameTemp = files.get(0).getParentFile().getAbsolutePath();

            String basename = basenameTemp + "/" + pitName + ".zip";

            createZip(cert, privateKey, basename); // podpisuje i tworzy zip
            // Counts only files whose signature succeeded; per-file failures inside createZip are
            // logged and leave this number lower. The label and the following panel are changed on
            // the event thread.
            SwingUtilities.invokeAndWait(() -> {
                statement.setText("Spośród " + files.size() + " plików, podpisano " + signFiles.size() + " plików");

                // Reached only when createZip did not throw, so failing to open the zip adds no
                // following panel.
                setNextPanelBasedOnAppVersionConfig(basenameTemp);
            });

        } catch (Exception e) {
            log.error(e);
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "Nie udało się podpisać deklaracji: " + e, "Błąd",
                    JOptionPane.ERROR_MESSAGE));
        }
    }

    private void setNextPanelBasedOnAppVersionConfig(String basenameTemp) {
        // In sign-only mode the wizard ends with a plain "Koniec" panel inserted right after this
        // one, and the panels after it are removed.
        if (AppVersion.ONLY_SIGN.equals(Config.APP_VERSION)) {
            SimpleLabelWizardPanel finishPanel = new SimpleLabelWizardPanel(getWizardComponents(), new JLabel("Koniec"), null);
            getWizardComponents().addWizardPanelAfterCurrent(finishPanel);

            // usuwa panele znajdujące się za panelem końcowym
            int indexOfPanel = getWizardComponents().getIndexOfPanel(finishPanel);

            while (indexOfPanel + 1 < getWizardComponents().getWizardPanelList().size()) {
                getWizardComponents().removeWizardPanel(indexOfPanel + 1);
            }
        } else {
            // Otherwise the user picks a gate next; the send folder is toSendSig under the first
            // file's directory, e.g. /home/u/pit/toSendSig.
            JWizardPanel sendWsdl = new GateTypeChooserWizardPanel(getWizardComponents(), signFiles, pitName,
                    basenameTemp + "/toSendSig");
            getWizardComponents().addWizardPanelAfterCurrent(sendWsdl);
        }
    }

    /**
     * Writes one zip of the original files at basename, and for each file creates a signature XML
     * through XMLDigitalSignatureXml using the card's provider name, the certificate, its public
     * key and the private key.
     */
    private void createZip(X509Certificate cert, PrivateKey privateKey, String basename) throws IOException {
        String sigFile;

        FileOutputStream fileOutputStream = new FileOutputStream(basename);
        ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);

        for (File file : files) {
            // Each file has its own try, so one failure (unreadable file, duplicate entry name,
            // signing error) is logged and the loop goes on; that file's path is then not added to
            // signFiles.
            try {
                addToZipFile(file, zipOutputStream);
                sigFile = file.getAbsolutePath() + ".sig";

                if (AppVersion.ONLY_SIGN.equals(Config.APP_VERSION)) {
                    // In sign-only mode the file name is kept but the folder becomes
                    // sigFilesDirectory, joined with the system's file separator.
                    sigFile = sigFilesDirectory + File.separator + file.getName() + ".sig";
                }

                XMLDigitalSignatureXml.createXml(file.getAbsolutePath(), sigFile,
                        certFromCard.getProviderName(), cert, cert.getPublicKey(), privateKey);

                // Added only after createXml returns, so signFiles lists just the signatures
                // actually written.
                signFiles.add(sigFile);
                log.debug(sigFile);
            } catch (Exception e) {
                log.error(e);
            }
        }

        // Closing the zip stream finishes the archive; the underlying file stream is closed after
        // it.
        zipOutputStream.close();
        fileOutputStream.close();
    }

    /**
     * The alias lookup throws when numberSelected is past the end of aliases, which aborts
     * signFiles before anything is written.
     */
    private void logForDebug() {
        log.debug("SELCETED: " + numberSelected);
        log.debug("size: " + certs.size());
        log.debug("1: " + aliases.get(numberSelected));
        log.debug("private key size: " + privateKeys.size());
    }

    /**
     * The entry is named by the file name alone, so two files with the same name from different
     * folders collide and ZipOutputStream rejects the second.
     */
    public void addToZipFile(File file, ZipOutputStream zos) throws IOException {

        try (FileInputStream fis = new FileInputStream(file)) {
            ZipEntry zipEntry = new ZipEntry(file.getName());
            zos.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop; a read of 0 bytes writes nothing.
            while ((length = fis.read(bytes)) >= 0)
                zos.write(bytes, 0, length);

            zos.closeEntry();
        }
    }

    @Override
    public void next() {
        // A partial or empty signing run shows an error dialog and keeps the wizard on this panel.
        if (signFiles != null && files.size() == signFiles.size()) {
            super.next();
            showOrHideNextAndFinishButtonsInNextMethod();
        } else {
            JOptionPane.showMessageDialog(new JFrame(), "Wysyłane deklaracje muszą być podpisane", "Błąd", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void back() {
        // Clearing the list and re-enabling the button let the user sign again after coming back;
        // the gate chooser holds this same list, so it sees the clear too.
        signFiles.clear();
        certButton.setEnabled(true);
        super.back();
        showOrHideNextAndFinishButtons();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the sign button starts signing.
        if (e.getSource() == certButton) {
            signFilesDialog();
        }
    }
}
