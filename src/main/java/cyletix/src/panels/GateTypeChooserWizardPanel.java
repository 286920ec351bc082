/*
 * Lets the user pick one GateType, then inserts a SendWsdlGroupWizardPanel that receives the
 * signed files and that gate. Radio buttons are built from the GateType values, each listener
 * records its type, and next refuses to advance until one is chosen. The signature paths, pitName
 * and send folder come from the signing step and are only passed on from here.
 */
package cyletix.src.panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import cyletix.JWizardComponents;
import cyletix.JWizardPanel;
import cyletix.src.GateType;

public class GateTypeChooserWizardPanel extends JWizardPanel implements ActionListener {

    private GateType selectedGateType;
    /**
     * Signature paths from the signing panel; the constructor keeps that panel's own list object,
     * not a copy.
     */
    private List<String> signFiles;
    private String pitName;
    /**
     * Send folder path that the signing panel builds as toSendSig under the declarations'
     * directory.
     */
    private String toSendDir;
    /**
     * The send panel this panel inserted last; advancing again replaces it.
     */
    private JWizardPanel sendWsdl;

    /**
     * @param wizardComponents - panele wizarda
     * @param signFiles - podpisane deklaracje
     * @param pitName - nazwa wysyłanej deklaracji PIT
     * @param toSendDir - folder do wysyłki
     */

    public GateTypeChooserWizardPanel(JWizardComponents wizardComponents, List<String> signFiles,
                                      String pitName, String toSendDir) {
        super(wizardComponents);

        this.pitName = pitName;
        this.signFiles = signFiles;
        this.toSendDir = toSendDir;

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
        // Row 0 holds the heading, so the buttons go into rows 1 onward, one per GateType value.
        int i = 1;
        for (final GateType gateType : GateType.values()) {
            JRadioButton button = new JRadioButton(gateType.getDescription());
            button.addItemListener(getItemListener(gateType));
            group.add(button);
            add(button, new GridBagConstraints(0, i, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            i++;
        }
    }

    /**
     * Records the captured type whenever its button changes state, without checking whether it was
     * selected or deselected.
     */
    private ItemListener getItemListener(final GateType gateType) {
        return new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                selectedGateType = gateType;
            }
        };
    }

    @Override
    public void next() {
        if (selectedGateType != null) {

            // Inserted right after this panel, so super.next below moves straight to it; the one
            // inserted on an earlier pass is removed first.
            getWizardComponents().removeWizardPanel(sendWsdl);
            sendWsdl = new SendWsdlGroupWizardPanel(getWizardComponents(), signFiles, pitName, toSendDir, selectedGateType);
            getWizardComponents().addWizardPanelAfterCurrent(sendWsdl);

            super.next(); // next position
            showOrHideNextAndFinishButtonsInNextMethod();
        } else {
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
