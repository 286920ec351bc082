/*
 * Sends each signed file path in files to the selected gate's URL through WsdlUtil.sendSoap and
 * records every outcome in text files under data/. The send button or the wizard's next() calls
 * sendSoapAll, which runs sendSoap on a SwingWorker behind an application-modal progress dialog.
 * sendSoap derives a batch id from existing file names in data/, loops over the files through
 * sendFiles and tryToSendFile, and then appends one summary line. Per-file results go to
 * data/sent_data_ok_<id> or data/sent_data_err_<id>, and the shared error flag decides which final
 * message is shown.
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
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.xml.soap.SOAPBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NodeList;

import cyletix.JWizardComponents;
import cyletix.JWizardPanel;
import cyletix.src.GateType;
import cyletix.utils.SingleSentDataOk;
import cyletix.utils.WsdlUtil;

public class SendWsdlGroupWizardPanel extends JWizardPanel implements ActionListener  {

    /**
     * Last parsed response status; it is overwritten for each file.
     */
    private Integer status;
    private List<String> files;
    private String pitName;
    private JButton sendButton;
    private JLabel statement;
    private String zipSigned;
    private String referenceNumberStr = "";
    /**
     * Set by any failed file and read after the whole batch to pick the final message.
     */
    private boolean error;
    private static final Logger log = LogManager.getLogger(SendWsdlGroupWizardPanel.class);
    private GateType selectedGateType;

    public SendWsdlGroupWizardPanel(JWizardComponents wizardComponents, List<String> filesSig, String pit, final String zip, GateType selectedGateType) {
        super(wizardComponents);
        this.pitName = pit;
        this.selectedGateType = selectedGateType;
        this.files = filesSig;
        setLayout(new GridBagLayout());
        this.zipSigned = zip;
        this.error = false;
        sendButton = new JButton("Wyślij");
        sendButton.addActionListener(this);

        JPanel buttonPanel = new JPanel();

        buttonPanel.add(sendButton);

        statement = new JLabel("Wyślij podpisane deklaracje podatkowe do Uniwersalnej Bramki Dokumentów. " + selectedGateType.getDescription());

        add(statement, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        if (!getWizardComponents().onLastPanel()) {
            getWizardComponents().getFinishButton().setVisible(false);
        }


    }

    /**
     * Id, timestamp and batch size must be known before sending, because every ok/err line and the
     * summary line share them.
     */
    private void sendSoap() throws Exception {
        final File folder = new File("data/");
        final File[] listOfFiles = folder.listFiles();
        Integer newId = findNewId(listOfFiles);

        Date currentDate = new Date();
        // Minute precision, so two batches in the same minute get the same timestamp and are told
        // apart only by their id.
        String currentDateStr = new SimpleDateFormat("yyyy-MM-dd_HH:mm").format(currentDate);

        int successfullSendings = sendFiles(newId, currentDateStr);

        // Appends date;id;fileCount;pitName;successes. For example, 4 files with 3 accepted end in
        // ";4;<pit>;3".
        PrintWriter outAll = new PrintWriter(new BufferedWriter(new FileWriter("data/sent_data", true)));
        outAll.println(currentDateStr + ";" + newId + ";" + files.size() + ";" + pitName + ";" + successfullSendings);
        outAll.close();
    }

    /**
     * The count is threaded through tryToSendFile, which returns it either incremented or
     * unchanged.
     */
    private int sendFiles(Integer newId, String currentDateStr) throws IOException {
        int successfullSendings = 0;
        for (String file : files) {
            successfullSendings = tryToSendFile(newId, currentDateStr, successfullSendings, file);
        }
        return successfullSendings;
    }

    /**
     * The status comes from the second child of the first element in the SOAP body, and the
     * reference number from the first child.
     */
    private int tryToSendFile(Integer newId, String currentDateStr, int successfullSendings, String file) throws IOException {
        try {
            log.info("tryToSendFile");
            SOAPBody soapBody = WsdlUtil.sendSoap(file, 0, selectedGateType.getUrl());
            NodeList nodeList = soapBody.getFirstChild().getChildNodes();
            log.info("nodeList length: " + nodeList.getLength());
            log.info("nodeList: " + nodeList);
            // A missing status node writes no ok or err line and does not count the file; it sets
            // error and shows a dialog.
            if(nodeList != null && nodeList.item(1) != null) {
                status = Integer.parseInt(nodeList.item(1).getTextContent());
                log.info("status: " + status);
                // Only status 301 counts as accepted; any other value goes to the err file for
                // this batch id.
                if (status == 301) {
                    referenceNumberStr = nodeList.item(0).getTextContent();
                    PrintWriter outOK = new PrintWriter(new BufferedWriter(new FileWriter("data/sent_data_ok_" + newId, true)));
                    // The path is cut at the last file separator and ".sig" is removed, e.g.
                    // "C:\\d\\a.xml.sig" on Windows or "/d/a.xml.sig" on Linux becomes "a.xml".
                    String pitNameToFile = file.substring(file.lastIndexOf(File.separator) + 1);
                    pitNameToFile = pitNameToFile.replace(".sig", "");
                    String okLine = new SingleSentDataOk(currentDateStr, referenceNumberStr, pitName, pitNameToFile, Integer.toString(status), this.selectedGateType.name()).generateLineForOkFile();
                    outOK.println(okLine);
                    outOK.close();
                    successfullSendings++;
                } else {
                    PrintWriter outErr = new PrintWriter(new BufferedWriter(new FileWriter("data/sent_data_err_" + newId, true)));
                    String pitNameToFile = file.substring(file.lastIndexOf(File.separator) + 1);
                    pitNameToFile = pitNameToFile.replace(".sig", "");
                    // The err line reuses the ok-line format with no reference number.
                    String errLine = new SingleSentDataOk(currentDateStr, null, pitName, pitNameToFile, Integer.toString(status), this.selectedGateType.name()).generateLineForOkFile();
                    outErr.println(errLine);
                    outErr.close();
                    error = true;
                }
            } else {
                error = true;
                JOptionPane.showMessageDialog(new JFrame(), "Problem z wysylka, sprobuj jeszcze raz", "Błąd",
                        JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            log.error(e);
            log.info("exception");

            PrintWriter outErr = new PrintWriter(new BufferedWriter(new FileWriter("data/sent_data_err_" + newId, true)));
            String pitNameToFile = file.substring(file.lastIndexOf(File.separator) + 1);
            pitNameToFile = pitNameToFile.replace(".sig", "");
            String errLine = new SingleSentDataOk(currentDateStr, null, pitName, pitNameToFile, Integer.toString(0), this.selectedGateType.name()).generateLineForOkFile();
            outErr.println(errLine);
            outErr.close();

            error = true;
        }
        return successfullSendings;
    }

    /**
     * Skips the names error_data and sent_data and reads the text after the last underscore as an
     * integer. The result is one more than the largest such integer, e.g. sent_data_ok_3 and
     * sent_data_err_5 give 6; an empty or missing folder gives 0. Any other file name must end in
     * an integer, or Integer.valueOf throws and the batch is aborted.
     */
    private Integer findNewId(File[] listOfFiles) {
        Integer newId = 0;
        if(listOfFiles != null) {
            for (File listOfFile : listOfFiles) {
                if (listOfFile.isFile()) {
                    log.debug("plik " + listOfFile.getName());
                    if(listOfFile.getName().equals("error_data") || listOfFile.getName().equals("sent_data")) {
                    } else {
                        //Fragment nazwy pliku po _
                        String lastIdStr = listOfFile.getName().substring(listOfFile.getName().lastIndexOf("_") + 1);
                        Integer lastId = Integer.valueOf(lastIdStr);
                        if(newId <= lastId) {
                            newId = lastId + 1;
                        }
                    }
                }
            }
        }
        return newId;
    }

    public void sendSoapAll() {
        JFrame frame = new JFrame();

        SwingWorker<Void, Void> mySwingWorker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {

                // A batch that stops on an exception, such as a data file name without a number
                // or an unwritable summary, counts as failed.
                try {
                    sendSoap();
                } catch (Exception e) {
                    log.error(e);
                    error = true;
                }

                // error covers the whole batch, so one failed file shows the error message even
                // when others were accepted. The dialogs and buttons are updated on the event
                // thread.
                SwingUtilities.invokeAndWait(() -> {
                    if(error) {
                        JOptionPane.showMessageDialog(null, "Wystąpił błąd podczas wysyłania dokumentów do Uniwersalnej Bramki Dokumentów", "Błąd",
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(null, "Poprawnie wysłano, dokumenty w trakcie przetwarzania, sprawdź wynik następnej weryfikacji dokumentów poprzez przycisk Raporty", "Poprawnie wysłano", JOptionPane.INFORMATION_MESSAGE);
                    }

                    // Hides every navigation control except Finish, which is enabled and focused,
                    // so the batch cannot be resent from this panel.
                    sendButton.setVisible(false);
                    getWizardComponents().getNextButton().setVisible(false);
                    getWizardComponents().getBackButton().setVisible(false);
                    getWizardComponents().getCancelButton().setVisible(false);
                    getWizardComponents().getFinishButton().setEnabled(true);
                    getWizardComponents().getFinishButton().setVisible(true);
                    getWizardComponents().getFinishButton().requestFocus();
                    statement.setText("Zakończono wysyłanie deklaracji, sprawdź potwierdzenie wciskając przycisk <Raporty>");
                });
                return null;
            }
        };

        final JDialog dialog = new JDialog(frame, "Wysyłanie pitów");
        mySwingWorker.addPropertyChangeListener(
                new PropertyChangeListener() {

                    @Override
                    public void propertyChange(final PropertyChangeEvent evt) {
                        if (evt.getPropertyName().equals("state") && evt.getNewValue() == SwingWorker.StateValue.DONE) {
                            dialog.dispose();
                            frame.dispose();
                        }
                    }
                });
        // Started before the modal dialog is shown, because setVisible(true) below blocks until
        // the DONE listener disposes the dialog.
        mySwingWorker.execute();

        final JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(new JLabel("Wysyłanie pitów"), BorderLayout.PAGE_START);
        panel.setBorder(new EmptyBorder(20,12,20,12));
        dialog.setPreferredSize(new Dimension(320, 115));
        dialog.setResizable(false);
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.add(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == sendButton) {
            try {
                sendSoapAll();
            } catch (Exception e1) {
                log.error(e1);
            }
        }
    }

    @Override
    public void next() {
        try {
            sendSoapAll();
        } catch (Exception e1) {
            log.error(e1);
        }
    }

    @Override
    public void back() {
        super.back();
        // Refreshes the Next/Finish buttons after going back, because sendSoapAll may have hidden
        // or shown them.
        showOrHideNextAndFinishButtons();
    }
}
