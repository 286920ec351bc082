/*
 * A wizard step that sends a list of signed declaration files to a SOAP gateway and reports how it
 * went. The Send button, or the wizard's next step, calls sendSoapZip, which starts a SwingWorker
 * running sendSoap off the event thread while a modal progress dialog blocks the rest of the
 * application. sendSoap posts each file in turn, folds the per-file status codes into the shared
 * status field and appends a line to data/sent_data for each file answered with 301. When the
 * worker ends, a message chosen by status is shown, every navigation button but Finish is hidden,
 * and the worker's DONE state closes the dialog.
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
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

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
import cyletix.utils.WsdlUtil;

/**
 * Panel do wysylania WSDLa, gdy istnieje plik zip
 *
 */
public class SendWsdlOneZipWizardPanel extends JWizardPanel implements ActionListener
{

    // status wysylanych plikow - 1xx wystapil blad, 3xx poprawnie przeslane, 4xx blad dokumentu lub podpisu;
    // pierwszy status inny niz 301 nie jest nadpisywany przez kolejne pliki
    Integer status;
    //lista plikow do wyslania
    ArrayList<String> files;
    //nazwa deklaracji
    String pitName;
    /**
     * Hidden once a send has finished, so it can start a send only once per visit.
     */
    JButton sendButton;
    /**
     * Its text is replaced by the completion notice after sending.
     */
    JLabel statement;
    String zipSigned;
    /**
     * Reference number of the latest file answered with 301; it stays empty until then and is also
     * quoted by the save-failure dialog.
     */
    String referenceNumberStr = "";
    private static final Logger log = LogManager.getLogger(SendWsdlOneZipWizardPanel.class);
    //typ bramki, do ktorej wysylane sa deklaracje
    private GateType gateType;

    /**
     * filesSig are the paths handed one by one to WsdlUtil.sendSoap, and pit is written as the
     * last column of each log line; the layout is two rows, label above button.
     */
    public SendWsdlOneZipWizardPanel(JWizardComponents wizardComponents, ArrayList<String> filesSig, String pit, String zip, GateType gateType)
    {
        super(wizardComponents);
        pitName = pit;
        files = filesSig;
        this.gateType = gateType;
        setLayout(new GridBagLayout());
        zipSigned = zip;
        sendButton = new JButton("Wyślij");
        sendButton.addActionListener(this);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(sendButton);
        statement = new JLabel("Wyślij podpisane deklaracje podatkowe do Uniwersalnej Bramki Dokumentów");
        add(statement, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Finish stays hidden unless this is the last panel; the worker shows and enables it
        // anyway after sending.
        if (!getWizardComponents().onLastPanel())
        {
            getWizardComponents().getFinishButton().setVisible(false);
        }
    }

    /**
     * funkcja wysylajaca podpisane deklaracje
     */
    private void sendSoap() throws Exception
    {
        // Files go out in list order, one request each; with an empty list status keeps its value,
        // which on a first send is null and leads to the connection-error message.
        for (String file : files)
        {

            // Blocks the worker thread until the gateway answers; any exception leaves the loop at
            // once, so later files are not sent and doInBackground turns it into status null.
            SOAPBody soapBody = WsdlUtil.sendSoap(file, 0, gateType.getUrl());

            // Children of the response's first element: item(0) is read as the reference number
            // and item(1) as the numeric status.
            NodeList nodeList = soapBody.getFirstChild().getChildNodes();

            if (nodeList != null)
            {
                // A response without a second child is skipped and leaves status untouched.
                if (nodeList.item(1) != null)
                {
                    // A non-numeric status throws NumberFormatException, which ends the loop and
                    // is reported as a connection error.
                    int fileStatus = Integer.parseInt(nodeList.item(1).getTextContent());
                    // Trace for codes 301, 408, 301: status goes null to 301, then 301 to 408, and
                    // the third file leaves it at 408, so status ends as 301 only if every file
                    // that gave a code returned 301.
                    if (status == null || status == 301)
                    {
                        status = fileStatus;
                    }

                    if (fileStatus == 301)
                    {
                        // Overwritten by each later 301, so after the loop it holds the last one.
                        referenceNumberStr = nodeList.item(0).getTextContent();
                        try
                        {
                            Date currentDate = new Date();
                            String currentDateStr = new SimpleDateFormat("yyyy-MM-dd_HH:mm").format(currentDate);
                            // Opened in append mode, so earlier lines stay; if the data directory
                            // does not exist FileWriter throws an IOException and the error dialog
                            // below is shown.
                            PrintWriter out =
                                    new PrintWriter(new BufferedWriter(new FileWriter("data/sent_data", true)));
                            // One line per 301 file: time, reference, the size of the whole file
                            // list, and the declaration name; three files all answered 301 give
                            // three lines that each carry 3 as the count.
                            out.println(currentDateStr + ";" + referenceNumberStr + ";" + files.size() + ";" + pitName);
                            out.close();
                        } catch (IOException e)
                        {
                            log.error(e);
                            // Runs the dialog on the event thread and waits until the user closes
                            // it before the next file is sent; the modal progress dialog's event
                            // loop keeps the event thread serving this call.
                            SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(null, "Nie udało się zapisać numeru referencyjnego " + referenceNumberStr + " w pliku data/sent_data", "Błąd",
                                    JOptionPane.ERROR_MESSAGE));
                        }
                    }
                }
            }
        }
    }

    /**
     * funkcja tworzy okno dialogowe  wyslania
     */
    public void sendSoapZip()
    {
        // Never shown; it only owns the progress dialog and is disposed together with it.
        JFrame frame = new JFrame();
        SwingWorker<Void, Void> mySwingWorker = new SwingWorker<Void, Void>()
        {

            // Runs on the worker thread, so the network calls do not freeze the UI.
            @Override
            protected Void doInBackground() throws Exception
            {
                // wysylka przerwana wyjatkiem, np. bledem sieci, jest zglaszana jako blad polaczenia
                try
                {
                    sendSoap();
                } catch (Exception e)
                {
                    log.error(e);
                    status = null;
                }

                // okna dialogowe i przyciski sa zmieniane w watku zdarzen
                SwingUtilities.invokeAndWait(() -> {
                    // null covers both a send that threw and a run in which no file ever gave a
                    // status.
                    if (status == null)
                    {
                        JOptionPane.showMessageDialog(null, "Wystąpił błąd połączenia z Uniwersalną Bramką Dokumentów", "Błąd",
                                JOptionPane.ERROR_MESSAGE);
                    }
                    else
                    {
                        // status is non-null here, so unboxing in these comparisons cannot throw.
                        if (status == 101)
                        {
                            JOptionPane.showMessageDialog(null, "Wystąpił chwilowy błąd z działaniem Uniwersalnej Bramki Dokumentów, proszę o ponowne przesłanie dokumentów", "Błąd",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        else if (status == 301)
                        {
                            // Reached only when no file that gave a code in this run returned
                            // anything but 301.
                            JOptionPane.showMessageDialog(null, "Poprawnie wysłano, dokument w trakcie przetwarzania, sprawdź wynik następnej weryfikacji dokumentu", "Poprawnie wysłano",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                        else if (status == 403)
                        {
                            JOptionPane.showMessageDialog(null, "Dokument z niepoprawnym podpisem", "Błąd",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        else if (status == 406)
                        {
                            JOptionPane.showMessageDialog(null, "Dokument z certyfikatem z nieobsługiwanym dostawcą", "Błąd",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        else if (status == 407)
                        {
                            JOptionPane.showMessageDialog(null, "Dokument z certyfikatem z nieprawidłową ścieżką", "Błąd",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        else if (status == 408)
                        {
                            JOptionPane.showMessageDialog(null, "Dokument zawiera błędy uniemożliwiające jego przetworzenie", "Błąd",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        else if (status == 441)
                        {
                            JOptionPane.showMessageDialog(null, "Przesłany plik przekroczył dopuszczalny rozmiar", "Błąd",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        else
                        {
                            // Any code without its own branch, such as another 1xx or 4xx value,
                            // ends up here.
                            JOptionPane.showMessageDialog(null, "Nieznana odpowiedź serwera, skontaktuj się z twórcą aplikacji", "Błąd",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }

                    // Whatever the outcome, the panel is left in a finished state with only Finish
                    // visible, enabled and focused.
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

        // Owned by the hidden frame and closed only by the worker's DONE notification.
        final JDialog dialog = new JDialog(frame, "Wysyłanie pitów");
        // SwingWorker delivers property changes on the event thread; DONE is fired after
        // doInBackground returns or throws, so the dialog is closed in both cases.
        mySwingWorker.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                if ("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE == evt.getNewValue())
                {
                    // dispose ends the modal setVisible call below and lets the caller continue.
                    dialog.dispose();
                    frame.dispose();
                }
            }
        });

        // Started before the dialog is shown; when called from the button handler, which runs on
        // the event thread, the DONE notification is queued behind this method and cannot be
        // handled before the modal loop starts, so the dialog cannot stay open.
        mySwingWorker.execute();

        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(new JLabel("Wysyłanie pitów"), BorderLayout.PAGE_START);
        panel.setBorder(new EmptyBorder(20, 12, 20, 12));

        dialog.setPreferredSize(new Dimension(320, 115));
        dialog.setResizable(false);
        // Blocks input to every window of the application while sending, and makes setVisible
        // block until dispose.
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The user cannot close it; only the worker's end does.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.add(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The panel listens only to sendButton, but the check keeps other sources from starting a
        // send.
        if (e.getSource() == sendButton)
        {
            try
            {
                // Failures inside the worker are handled there; this catch only covers errors
                // while building and showing the dialog.
                sendSoapZip();
            } catch (Exception e1)
            {
                log.error(e1);
            }
        }
    }

    @Override
    public void next()
    {
        try
        {
            sendSoapZip();
        } catch (Exception e1)
        {
            log.error(e1);
        }
    }

    @Override
    public void back()
    {
        // After the inherited step back, the inherited button refresh runs, since this panel's
        // constructor may have hidden Finish.
        super.back();
        showOrHideNextAndFinishButtons();
    }
}
