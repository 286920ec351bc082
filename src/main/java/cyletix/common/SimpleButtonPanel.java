/*
 * Builds one row of wizard controls: a status label on the left, then the navigation buttons taken
 * from the given JWizardComponents, each in its own grid column. The reports button is added only
 * when Config.APP_VERSION is FULL. The buttons are owned by the wizard components, so their
 * enabled state and actions come from there.
 */
package cyletix.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import cyletix.JWizardComponents;
import cyletix.src.AppVersion;
import cyletix.src.Config;

/**
 * A simple JPanel containing all the buttons found in JWizardComponents.
 */
@SuppressWarnings("serial")
public class SimpleButtonPanel extends JPanel
{
	//=====================
	//	member variables
	//---------------------
	JLabel statusLabel = new JLabel();

	//=====================
	//	constructors
	//---------------------
	/**
	 * Instantiates a new SimpleButtonPanel containing buttons from the given JWizardComponents.
	 * 
	 * @param argWizardComponents The JWizardComponents whose buttons will be contained in this JPanel
	 */
	public SimpleButtonPanel(JWizardComponents argWizardComponents)
	{
		setLayout(new GridBagLayout());

		// The label's weightx of 0.7 against 0.1 for each button gives it most of the spare width;
		// with all five buttons the total weight is 1.2, so the label gets 0.7/1.2 of any extra
		// space.
		add(statusLabel,
			new GridBagConstraints(0, 0, 1, 1, 0.7, 0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new Insets(2, 0, 2, 0), 0, 0));

		// In the ONLY_SIGN build column 1 stays empty, and the later buttons keep their fixed
		// column indices 2 to 5.
		if(Config.APP_VERSION.equals(AppVersion.FULL)){
			add(
	            argWizardComponents.getReportsButton(),
	            new GridBagConstraints(1, 0, 1, 1, 0.1, 0,
	                GridBagConstraints.EAST, GridBagConstraints.BOTH,
	                new Insets(2, 0, 2, 0), 0, 0));
		}
		
		add(
			argWizardComponents.getBackButton(),
			new GridBagConstraints(2, 0, 1, 1, 0.1,0,
					GridBagConstraints.EAST, GridBagConstraints.BOTH,
					new Insets(2, 0, 2, 0), 0, 0));
		
		add(
			argWizardComponents.getNextButton(),
			new GridBagConstraints(3, 0, 1, 1, 0.1,0,
					GridBagConstraints.EAST, GridBagConstraints.BOTH,
					new Insets(2, 0, 2, 0), 0, 0));
		
		add(
			argWizardComponents.getFinishButton(),
			new GridBagConstraints(4, 0, 1, 1, 0.1,0,
					GridBagConstraints.EAST, GridBagConstraints.BOTH,
					new Insets(2, 0, 2, 0), 0, 0));
		
		// The left inset of 3 and right inset of 2 set Cancel slightly apart from Finish and from
		// the panel edge.
		add(
			argWizardComponents.getCancelButton(),
			new GridBagConstraints(5, 0, 1, 1, 0.1,0,
					GridBagConstraints.EAST, GridBagConstraints.BOTH,
					new Insets(2, 3, 2, 2), 0, 0));
	}
}//end class SimpleButtonPanel
