/*
 * Lets the user pick a directory, checks every entry in it whose name ends in .xml against an XSD
 * chosen by the pit name, and lets the wizard advance only when every such entry passed. The
 * browse button feeds actionPerformed, which calls validateXml; validateXml runs validateXMLSchema
 * for each entry on a SwingWorker thread while an application-modal progress dialog blocks the
 * window. The worker fills the shared files list and sets canGoToCerts, which next() reads to
 * build the certificate-type step. back() clears both so that a later visit starts from zero.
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
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cyletix.JWizardComponents;
import cyletix.JWizardPanel;

public class PitWizardPanel extends JWizardPanel implements ActionListener {
    static private final String NEW_LINE = "\n";
    private JButton openButton;
    private JTextArea log;
    private JFileChooser fileChooser;
    private String pitName;
    private String xsdPath;
    /**
     * Not assigned anywhere in this class.
     */
    File directory;
    /**
     * Valid XML files from the last directory check, handed to the next wizard step by next().
     */
    private ArrayList<File> files;
    /**
     * Becomes true only when every listed entry validated; gates next() and is reset by back() and
     * by a failing check.
     */
    private Boolean canGoToCerts = false;
    /**
     * The certificate-type step this panel inserted last; advancing again replaces it.
     */
    private JWizardPanel certTypeChooser;
    private JLabel statement;

    private static final Logger logger = LogManager.getLogger(PitWizardPanel.class);

    public PitWizardPanel(JWizardComponents wizardComponents, JLabel label, final String pitNameTemp) {
        super(wizardComponents);
        this.pitName = pitNameTemp;
        // Resolved against the working directory, e.g. a pit name "X" gives "xsd/schemat-X.xsd".
        xsdPath = "xsd/schemat-" + this.pitName + ".xsd";
        files = new ArrayList<>();
        setLayout(new GridBagLayout());
        add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        statement = new JLabel("Spośród 0 wybranych deklaracji, 0 jest poprawnych");
        statement.setBorder(new EmptyBorder(20,0,0,0));
        add(statement, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        openButton = new JButton("Przeglądaj...");

        openButton.addActionListener(this);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(openButton);

        add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        log = new JTextArea(5, 20);
        log.setMargin(new Insets(5, 5, 5, 5));
        log.setEditable(false);
        // The Finish button stays hidden on every step but the last one.
        if ( !getWizardComponents().onLastPanel() ) {
            getWizardComponents().getFinishButton().setVisible(false);
        }
    }

    /**
     * The filter keeps any name ending in .xml in any letter case, so a directory named that way
     * is listed too and is walked by the recursive call below.
     */
    public void validateXml(File file) {
        final File[] list = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".xml");
            }
        });
        files.clear();
        // listFiles returns null when the path is not a readable directory; the method then
        // returns before showing a dialog, leaving files empty.
        if (list == null) {
            return;
        }

        JFrame frame = new JFrame();

        logger.debug("List size: " + list.length);

        SwingWorker<Void, Void> mySwingWorker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // Each entry runs a full schema check, so the time grows with the file count and
                // each file is read once.
                for (File f : list) {
                    if (f.isDirectory()) {
                        validateXml(f);
                        logger.debug("Dir: " + f.getAbsolutePath());
                    } else if (validateXMLSchema(f)) {
                        files.add(f);
                    } else {
                        canGoToCerts = false;
                    }
                }

                // Example: 3 listed files with 2 valid gives size 2 ≠ 3, so an error dialog is
                // shown, the label reads 3 and 2, and canGoToCerts becomes false, also after an
                // earlier folder passed; with 3 of 3 valid it becomes true. The label and the
                // dialogs are updated on the event thread.
                SwingUtilities.invokeAndWait(() -> {
                    if(!files.isEmpty()) {
                        if (files.size() ==list.length) {
                            canGoToCerts = true;
                            statement.setText("Spośród " + list.length + " wybranych deklaracji, " + files.size() + " jest poprawnych");
                        } else { 
                            canGoToCerts = false;
                            JOptionPane.showMessageDialog(null, "Wybrane pliki XML nie są zgodne z szablonem", "Błąd",
                                    JOptionPane.ERROR_MESSAGE); 

                            statement.setText("Spośród " + list.length + " wybranych deklaracji, " + files.size() + " jest poprawnych");
                        }
                    } else {
                        canGoToCerts = false;
                        JOptionPane.showMessageDialog(null, "Wybrane pliki XML nie są zgodne z szablonem", "Błąd",
                                JOptionPane.ERROR_MESSAGE);
                        statement.setText("Spośród " + list.length + " wybranych deklaracji, " + files.size() + " jest poprawnych");
                    }
                });
                return null;
            }
        };

        final JDialog dialog = new JDialog(frame, "Sprawdzanie zgodności plików XML");
        // Closes the progress dialog once the worker reaches DONE, which lets the blocked
        // setVisible call below return.
        mySwingWorker.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                if ("state".equals(evt.getPropertyName())
                        && (evt.getNewValue() == SwingWorker.StateValue.DONE)) {
                    dialog.dispose();
                    frame.dispose();
                }
            }
        });
        // The worker must start before setVisible(true), because showing an application-modal
        // dialog blocks this method until dispose.
        mySwingWorker.execute();


        final JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(new JLabel("Sprawdzanie zgodności plików XML..."), BorderLayout.PAGE_START);
        panel.setBorder(new EmptyBorder(20,12,20,12));
        dialog.setPreferredSize(new Dimension(320, 115));
        dialog.setResizable(false);
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The user cannot close the dialog; only the worker's DONE event removes it.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.add(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);

    }

    /**
     * A new SchemaFactory and Schema are built from xsdPath on each call. Any exception, whether
     * from a missing XSD, malformed XML or a schema violation, is logged and turned into false
     * with a "Błąd" line.
     */
    public boolean validateXMLSchema(File xml) {
        logger.debug("validateXMLSchema for file" + xml.getAbsolutePath());
        try {
            SchemaFactory factory =
                    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            File xsdFile = new File(xsdPath);
            logger.debug("xsdFile: " + xsdFile);
            logger.debug("xsdPath: " + xsdPath);
            Schema schema = factory.newSchema(xsdFile);
            Validator validator = schema.newValidator();
            // Validated documents may not pull in external DTDs or schemas
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            validator.validate(new StreamSource(xml));
            log.append("OK: " + xml.getCanonicalPath() + NEW_LINE);
            logger.debug("OK: " + xml.getCanonicalPath());
            return true;
        } catch (Exception e) {
            logger.error("Exception::: " + e + xml.getAbsolutePath());
            log.append("Błąd: " + xml.getAbsolutePath() + NEW_LINE);
            return false;
        }
    }

    @Override
    public void next() {
        // Adds the next step only after a passing check; otherwise an error dialog is shown and
        // the wizard stays on this panel.
        if(canGoToCerts) {
            getWizardComponents().removeWizardPanel(certTypeChooser);
            certTypeChooser = new CertTypeChooserWizardPanel(getWizardComponents(), this.files, pitName);
            // The new panel must be inserted before super.next(), so that moving forward lands on
            // it; the one inserted on an earlier pass was removed above.
            getWizardComponents().addWizardPanelAfterCurrent(certTypeChooser);
            super.next();

        } else {
            JOptionPane.showMessageDialog(new JFrame(), "Nie wybrałeś żadnych deklaracji lub są one niezgodne z szablonem", "Błąd",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void back() {
        // Restores the initial label, log, file list and flag, so the next visit starts from a
        // clean state.
        statement.setText("Spośród 0 wybranych deklaracji, 0 jest poprawnych");
        log.setText("");
        files.clear();
        canGoToCerts = false;
        super.back();
        showOrHideNextAndFinishButtons();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == openButton) {
            int returnVal = fileChooser.showOpenDialog(PitWizardPanel.this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                log.append("Wybrany katalog: " + file.getName() + "."
                        + NEW_LINE);
                validateXml(file);
            } else {
                // A cancelled chooser replaces the whole log text instead of appending to it.
                log.setText("Użytkownik anulował akcję");
            }
        }
    }
}
