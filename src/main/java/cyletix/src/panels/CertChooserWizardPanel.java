/*
 * Wizard step that loads the card certificates, lets the user pick one and passes the choice to
 * the signing step. Each time the panel is shown, getCerts rebuilds it and reads the card on a
 * SwingWorker while a modal progress dialog blocks input; createOptions then adds one radio button
 * per certificate. A click stores the button's index in numberSelected and puts a new
 * CertSignWizardPanel after this one in place of the earlier one. next refuses to advance until a
 * chosen certificate is valid on the current date, and back resets the choice.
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
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cyletix.JWizardComponents;
import cyletix.JWizardPanel;
import cyletix.src.certs.CertFromCard;

public class CertChooserWizardPanel extends JWizardPanel implements ActionListener {

	private List<File> files;
	private String pitName;
	private List<X509Certificate> certs;
	private KeyStore keyStore = null;
	private char[] pin = null;

	/**
	 * 99999 marks that nothing is selected. Any other value is an index into certs and matches a
	 * radio button name.
	 */
	private int numberSelected = 99999;
	private JLabel statement;
	private CertFromCard certFromCard;
	private static final Logger log = LogManager.getLogger(CertChooserWizardPanel.class);
	/**
	 * Formats the validity dates shown in the button labels as day-month-year.
	 */
	private SimpleDateFormat ddMMyyyyFormatter = new SimpleDateFormat("dd-MM-yyyy");
	private File sigFilesDirectory;
	/**
	 * The signing panel this panel inserted last; a new one replaces it.
	 */
	private JWizardPanel certSign;

	public CertChooserWizardPanel(JWizardComponents wizardComponents, List<File> filesList, String pit, CertFromCard certFromCard, File sigFilesDirectory) {
		super(wizardComponents);

		this.sigFilesDirectory = sigFilesDirectory;
		pitName = pit;
		files = filesList;
		setLayout(new GridBagLayout());
		this.certFromCard = certFromCard;

		// Reloading on every show means that returning to this panel reads the card again, while
		// the CertFromCard keeps its cached key store.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				log.debug("Component shown");
				getCerts();
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				log.debug("Component hidden");
			}

		});
		// The Finish button is hidden unless this is the wizard's last panel.
		if (!getWizardComponents().onLastPanel()) {
			getWizardComponents().getFinishButton().setVisible(false);
		}

	}

	public void noCertyficate() {
		statement.setText("Brak dostępnych certyfikatów do podpisania deklaracji");
		JOptionPane.showMessageDialog(new JFrame(), "Brak dostępnych certyfikatów do podpisania deklaracji", "Błąd", JOptionPane.ERROR_MESSAGE);
	}

	public void getCerts() {
		log.debug("XX 1");
		// Drops the previous radio buttons so that a reload does not stack old options.
		removeAll();
		log.debug("XX 2");
		statement = new JLabel("Brak dostępnych certyfikatów do podpisania deklaracji");
		add(statement, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		final JFrame frame = new JFrame();
		// Reset before reading, so a choice from an earlier load cannot point into a new list.
		numberSelected = 99999;

		final SwingWorker<Void, Void> mySwingWorker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				log.debug("XX 3");
				certFromCard.getCertList();
				certs = certFromCard.getCerts();
				pin = certFromCard.getPin();
				log.debug("XX 4");
				keyStore = certFromCard.getKeyStore();

				// The buttons, the signing panel and the message are made on the event thread.
				SwingUtilities.invokeAndWait(() -> {
					if (!certs.isEmpty()) {

						try {
							createOptions();
						} catch (InvalidNameException e) {
							log.error(e);
							return;
						}
						// This panel is built while numberSelected is still 99999; clicking a
						// button replaces it with one built with the real index.
						getWizardComponents().removeWizardPanel(certSign);
						certSign = new CertSignWizardPanel(getWizardComponents(), files, pitName, numberSelected, pin, certFromCard, sigFilesDirectory);

						getWizardComponents().addWizardPanelAfterCurrent(certSign);
					} else {
						noCertyficate();
					}
				});

				return null;
			}
		};

		final JDialog dialog = new JDialog(frame, "Pobieranie listy certyfikatów");
		// close the progress dialog once the worker has finished
		mySwingWorker.addPropertyChangeListener(
			new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					// Runs on the event thread. Disposing the dialog ends the modal setVisible
					// call below.
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
							dialog.dispose();
						}
					}
				}
			});
		mySwingWorker.execute();

		final JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(progressBar, BorderLayout.CENTER);
		panel.add(new JLabel("Pobieranie listy certyfikatów"), BorderLayout.PAGE_START);
		panel.setBorder(new EmptyBorder(20, 12, 20, 12));
		dialog.setPreferredSize(new Dimension(320, 115));
		dialog.setResizable(false);
		// The user cannot close the progress dialog; it goes away only when the worker finishes.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dialog.add(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		// Blocks here because the dialog is application-modal, and returns once the worker's DONE
		// state disposes it.
		dialog.setVisible(true);

	}

	public void createOptions() throws InvalidNameException {
		ButtonGroup group = new ButtonGroup();
		int opt = 0;

		ActionListener certActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				AbstractButton aButton = (AbstractButton) actionEvent.getSource();
				// The button name holds its list index as text. For example, the third
				// certificate's button is named "2" and sets numberSelected to 2.
				numberSelected = Integer.parseInt(aButton.getName());
				log.debug("Selected: " + aButton.getName());
				getWizardComponents().removeWizardPanel(certSign);
				certSign = new CertSignWizardPanel(getWizardComponents(), files, pitName, numberSelected, pin, certFromCard, sigFilesDirectory);
				getWizardComponents().addWizardPanelAfterCurrent(certSign);
				getWizardComponents().getNextButton().setVisible(true);
			}

		};
		statement.setText("Wybierz certyfikat, którym będziesz podpisywał pliki");
		for (X509Certificate cert : certs) {
			String dn = cert.getSubjectX500Principal().getName();
			LdapName ldapDN = new LdapName(dn);
			String name = "";
			// Keeps the CN value. If the subject has several CN entries, the last one in getRdns
			// order wins, and a subject without a CN gives an empty name.
			for (Rdn rdn : ldapDN.getRdns()) {
				if (rdn.getType().equals("CN"))
					name = rdn.getValue().toString();
			}
			String dateFrom = ddMMyyyyFormatter.format(cert.getNotBefore());
			String dateTo = ddMMyyyyFormatter.format(cert.getNotAfter());

			JRadioButton jRadioButton = new JRadioButton(name + " od " + dateFrom + " do " + dateTo);
			jRadioButton.setName(Integer.toString(opt));
			jRadioButton.addActionListener(certActionListener);
			group.add(jRadioButton);
			// Row 0 holds the statement label, so button opt sits on row opt + 1.
			add(jRadioButton, new GridBagConstraints(0, opt + 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			opt++;
		}

	}

	@Override
	public void next() {
		// With no certificates loaded yet, Next retries the card read instead of advancing.
		if (certs == null || certs.isEmpty()) {
			getCerts();
		} else if (numberSelected == 99999) {
			JOptionPane.showMessageDialog(new JFrame(), "Nie wybrałeś żadnego certyfikatu", "Komunikat", JOptionPane.WARNING_MESSAGE);
		} else {

			X509Certificate cert = certs.get(numberSelected);
			Date currentDate = new Date();
			// Rejects a certificate outside its validity window, whether it has expired or is not
			// yet valid.
			if (currentDate.before(cert.getNotBefore()) || currentDate.after(cert.getNotAfter())) {
				JOptionPane.showMessageDialog(new JFrame(), "Wybrany certyfikat stracił ważność", "Komunikat", JOptionPane.WARNING_MESSAGE);
			} else {
				super.next();

				showOrHideNextAndFinishButtonsInNextMethod();
			}
		}
	}

	@Override
	public void back() {

		// Emptying the list and resetting the index means next reloads and requires a new choice
		// after coming back.
		if (certs != null) certs.clear();
		numberSelected = 99999;
		super.back();
		showOrHideNextAndFinishButtons();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

}
