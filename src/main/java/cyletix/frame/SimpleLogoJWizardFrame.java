/*
 * Frame that places the wizard's page container between two logo images, with a separator and the
 * shared button row beneath. Both logos are drawn by HTML img tags inside JLabels, so each
 * ImageIcon's description (the path it was built from) is turned into a file URL first. Finish and
 * Cancel both just dispose the frame, and show() refreshes the wizard components before the frame
 * appears.
 */
package cyletix.frame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import cyletix.CancelAction;
import cyletix.DefaultJWizardComponents;
import cyletix.FinishAction;
import cyletix.common.SimpleButtonPanel;

/**
 * A sample JFrame which contains within it a JWizard that consists
 * of JWizardPanels.
 */
@SuppressWarnings("serial")
public class SimpleLogoJWizardFrame extends JFrame {
    /**
     * init() wires the instance present at construction into the layout, the button panel and the
     * finish and cancel actions; the setter only changes what the getter and show() later use.
     */
    private DefaultJWizardComponents wizardComponents;
    private ImageIcon logo;
    private ImageIcon logo2;

    public SimpleLogoJWizardFrame(ImageIcon argLogo) {
        logo = argLogo;
        // Relative path, resolved against the working directory.
        logo2 = new ImageIcon("images/cyletix_logo60px.png");
        wizardComponents = new DefaultJWizardComponents();
        init();
    }

    private void init() {
        getContentPane().setLayout(new GridBagLayout());

        GridLayout logoPanelGridLayout = new GridLayout();
        JPanel logoPanel = new JPanel(logoPanelGridLayout);

        logoPanelGridLayout.setHgap(0);
        logoPanelGridLayout.setVgap(0);

        // relative image paths are turned into file URLs based on the working directory
        String logoFileString = "";

        if (!(logo.toString()).contains("file:") && !(logo.toString()).contains("http:")) {

            logoFileString = "file:///" + System.getProperty("user.dir") + "/" + logo.toString();
            // The regex "\\\\" matches one backslash, so Windows separators become forward
            // slashes.
            logoFileString = logoFileString.replaceAll("\\\\", "/");

        } else {

            logoFileString = logo.toString();
        }

        logoPanel.add(new JLabel(
                "<html><img src='" + logoFileString + "'></html>"));

        JPanel logoPanel2 = new JPanel(new GridLayout());

        String logoFileString2 = "";

        // Same URL conversion as above, for the second logo.
        if (!(logo2.toString()).contains("file:") && !(logo2.toString()).contains("http:")) {

            logoFileString2 = "file:///" + System.getProperty("user.dir") + "/" + logo2.toString();
            logoFileString2 = logoFileString2.replaceAll("\\\\", "/");

        } else {

            logoFileString2 = logo2.toString();
        }

        logoPanel2.add(new JLabel(
                "<html><img src='" + logoFileString2 + "'></html>"));

        // The left logo sits in column 0 with weightx 0, so it keeps its natural width.
        getContentPane()
                .add(logoPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.9, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Column 2 on the right, also with weightx 0, anchored to the top of its cell.
        getContentPane().add(logoPanel2,
                new GridBagConstraints(2, 0, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        // The page container in the middle column takes the horizontal weight (0.80), and a 40 px
        // left inset keeps it away from the left logo.
        getContentPane().add(wizardComponents.getWizardPanelsContainer(),
                new GridBagConstraints(1, 0, 1, 1, 0.80, 0.9, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 40, 0, 0), 0, 0));

        // gridwidth 3 makes the separator span all three columns of row 1, and gridheight 1 keeps
        // it out of the button row below.
        getContentPane().add(new JSeparator(),
                new GridBagConstraints(0, 1, 3, 1, 1, 0.01, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(1, 1, 1, 1), 0, 0));

        JPanel buttonPanel = new SimpleButtonPanel(wizardComponents);

        // Row 2 spans the full width and holds the navigation buttons, which share this frame's
        // wizardComponents.
        getContentPane().add(buttonPanel,
                new GridBagConstraints(0, 2, 3, 1, 1, 0.09, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        // Both finish and cancel close the wizard only by disposing this frame.
        wizardComponents.setFinishAction(new FinishAction(wizardComponents) {
            @Override
            public void performAction() {
                SimpleLogoJWizardFrame.this.dispose();
            }
        });

        wizardComponents.setCancelAction(new CancelAction(wizardComponents) {
            @Override
            public void performAction() {
                SimpleLogoJWizardFrame.this.dispose();
            }
        });

    }// end init()

    public DefaultJWizardComponents getWizardComponents() {
        return wizardComponents;
    }

    public void setWizardComponents(DefaultJWizardComponents argWizardComponents) {
        wizardComponents = argWizardComponents;
    }

    /**
     * updateComponents runs before super.show() so the wizard components are refreshed before the
     * frame becomes visible.
     */
    @Override
    public void show() {
        wizardComponents.updateComponents();
        super.show();
    }
}// end class SimpleLogoJWizardFrame
