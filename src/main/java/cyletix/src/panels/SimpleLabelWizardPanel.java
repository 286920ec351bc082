/*
 * A wizard page that shows one label, or two one under the other; the second may be null.
 */
package cyletix.src.panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

import cyletix.JWizardComponents;
import cyletix.JWizardPanel;

@SuppressWarnings("serial")
public class SimpleLabelWizardPanel extends JWizardPanel {

	public SimpleLabelWizardPanel(JWizardComponents wizardComponents, JLabel label, JLabel label2) {
		super(wizardComponents);
		setLayout(new GridBagLayout());
		add(label, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 10, 0), 0, 0));
		if (label2 != null) {
			add(label2, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
		}
	}
}
