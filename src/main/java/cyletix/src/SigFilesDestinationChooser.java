/*
 * Wizard page that asks for the folder where signed declarations are saved. The Browse button
 * opens a directories-only chooser and stores the approved folder. next() stays on the page with a
 * warning until a folder is chosen; otherwise it inserts a CertChooserWizardPanel after this page,
 * carrying the files, PIT name, certificate source and folder, and then advances.
 */
package cyletix.src;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cyletix.JWizardComponents;
import cyletix.JWizardPanel;
import cyletix.src.certs.CertFromCard;
import cyletix.src.panels.CertChooserWizardPanel;
import cyletix.src.panels.PitWizardPanel;

public class SigFilesDestinationChooser extends JWizardPanel implements ActionListener {

	private JButton openButton;
	private JFileChooser fileChooser;
	private List<File> files;
	private String pitName;
	private CertFromCard certFromCard;
	/**
	 * Logs under the PitWizardPanel category rather than this class's.
	 */
	private static final Logger logger = LogManager.getLogger(PitWizardPanel.class);
	/**
	 * Stays null until a chooser dialog is approved; cancelling a later dialog keeps the earlier
	 * choice.
	 */
	private File selectedFile;
	/**
	 * The certificate page this page inserted last; advancing again replaces it.
	 */
	private JWizardPanel certChooser;

	public SigFilesDestinationChooser(JWizardComponents wizardComponents, List<File> files, String pitName, CertFromCard certFromCard) {
		super(wizardComponents);
		this.files = files;
		this.pitName = pitName;
		this.certFromCard = certFromCard;
		prepareGUI();
	}

	private void prepareGUI() {
		setLayout(new GridBagLayout());
		JLabel label = new JLabel("Wskaż folder, w którym mają zostać zapisane podpisane deklaracje");
		add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		openButton = new JButton("Przeglądaj...");
		openButton.addActionListener(this);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(openButton);
		add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	}

	@Override
	public void next() {
		if (selectedFile != null) {
			// A new certificate page is built on each successful next(), using the folder selected
			// at that moment, and replaces the one built before.
			getWizardComponents().removeWizardPanel(certChooser);
			certChooser = new CertChooserWizardPanel(getWizardComponents(), files, pitName, certFromCard, selectedFile);
			// Inserting before super.next() makes the new panel the page that next() moves to.
			getWizardComponents().addWizardPanelAfterCurrent(certChooser);
			super.next();
			this.showOrHideNextAndFinishButtonsInNextMethod();
		} else {
			// The warning has a new, unshown JFrame as its owner, and the wizard stays on this
			// page.
			JOptionPane.showMessageDialog(new JFrame(), "Wybierz katalog", "Komunikat",
					JOptionPane.WARNING_MESSAGE);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The source check limits the dialog to the Browse button.
		if (e.getSource() == openButton) {

			int returnVal = fileChooser.showOpenDialog(this);

			// Only an approved dialog changes selectedFile; closing or cancelling leaves it as it
			// was.
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				selectedFile = fileChooser.getSelectedFile();
				logger.info("Wybrany katalog: " + selectedFile.getName() + " (" + selectedFile.getAbsolutePath() + ")");
			}
		}

	}

}
