/*
 * Lets the user pick one CertType from radio buttons, then inserts the next wizard panel built
 * from that type's CertFromCard. A heading sits above one radio button per CertType value, and
 * each button's item listener stores its type in selectedCertType. next refuses to advance until a
 * type is chosen. In sign-only mode it inserts a SigFilesDestinationChooser, otherwise a
 * CertChooserWizardPanel, and both receive the files and pitName.
 */
package cyletix.src.panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import cyletix.JWizardComponents;
import cyletix.JWizardPanel;
import cyletix.src.AppVersion;
import cyletix.src.CertType;
import cyletix.src.Config;
import cyletix.src.SigFilesDestinationChooser;

public class CertTypeChooserWizardPanel extends JWizardPanel implements ActionListener {

    /**
     * Declarations to sign, passed on unchanged to the next panel.
     */
    private List<File> files;
    private String pitName;
    private CertType selectedCertType;
    /**
     * The panel this panel inserted last; advancing again replaces it.
     */
    private JWizardPanel nextPanel;

    /**
     * @param wizardComponents - panele wizarda
     * @param files - deklaracje do podpisania
     * @param pitName - nazwa wysyłanej deklaracji PIT
     */

    public CertTypeChooserWizardPanel(JWizardComponents wizardComponents, ArrayList<File> files, String pitName) {
        super(wizardComponents);

        this.files = files;
        this.pitName = pitName;
        prepareGUI();
    }

    private void prepareGUI() {
        setLayout(new GridBagLayout());

        JLabel label = new JLabel("Wybierz rodzaj podpisu elektronicznego:");
        add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        addButtons();

    }

    private void addButtons() {
        ButtonGroup group = new ButtonGroup();
        // Grid row counter: the heading takes row 0, so the buttons fill rows 1 up to the number
        // of CertType values.
        int i = 1;
        for (final CertType certType : CertType.values()) {
            JRadioButton button = new JRadioButton(certType.getCertName());
            button.addItemListener(getItemListener(certType));
            // Grouping makes the buttons mutually exclusive, so at most one is selected at a time.
            group.add(button);
            add(button, new GridBagConstraints(0, i, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            i++;
        }
    }

    /**
     * The listener ignores whether the event is a select or a deselect and simply records its
     * captured type.
     */
    private ItemListener getItemListener(final CertType certType) {
        return new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                selectedCertType = certType;
            }
        };
    }

    @Override
    public void next() {
        // Stays null until a radio button has changed state, and while it is null the user cannot
        // move on.
        if (selectedCertType != null) {

            // The panel inserted on an earlier pass is removed first.
            getWizardComponents().removeWizardPanel(nextPanel);
            if (AppVersion.ONLY_SIGN.equals(Config.APP_VERSION)) {
                nextPanel = new SigFilesDestinationChooser(getWizardComponents(), files,
                        pitName, selectedCertType.getCertFromCard());
                // The new panel is inserted right after this one, so super.next below moves
                // straight to it.
                getWizardComponents().addWizardPanelAfterCurrent(nextPanel);

            } else {

                nextPanel = new CertChooserWizardPanel(getWizardComponents(), files,
                        pitName, selectedCertType.getCertFromCard(), null);

                getWizardComponents().addWizardPanelAfterCurrent(nextPanel);
            }

            super.next(); // next position
            showOrHideNextAndFinishButtonsInNextMethod();
        } else {
            // With no type chosen, a warning is shown and the wizard stays on this panel.
            JOptionPane.showMessageDialog(null, "Nie wybrałeś żadnego typu certyfikatu", "Komunikat", JOptionPane.WARNING_MESSAGE);
        }
    }

    @Override
    public void back() {
        super.back(); // previous position
        showOrHideNextAndFinishButtons();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }
}
