/*
 * One page of the wizard. next() and back() move to the following and the previous page; the pages
 * override them, check their own state and call these.
 */
package cyletix;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class JWizardPanel extends JPanel {

	private final JWizardComponents wizardComponents;

	public JWizardPanel(JWizardComponents wizardComponents) {
		this.wizardComponents = wizardComponents;
	}

	public JWizardComponents getWizardComponents() {
		return wizardComponents;
	}

	public void next() {
		wizardComponents.setCurrentIndex(wizardComponents.getCurrentIndex() + 1);
		wizardComponents.updateComponents();
	}

	public void back() {
		wizardComponents.setCurrentIndex(wizardComponents.getCurrentIndex() - 1);
		wizardComponents.updateComponents();
	}

	/**
	 * After moving back: the page shown offers Dalej, or Zakończ when it is the last one.
	 */
	protected void showOrHideNextAndFinishButtons() {
		boolean last = wizardComponents.onLastPanel();
		wizardComponents.getNextButton().setVisible(!last);
		wizardComponents.getFinishButton().setVisible(last);
		wizardComponents.getBackButton().setVisible(true);
	}

	/**
	 * After moving forward: the same for the page that was moved to.
	 */
	protected void showOrHideNextAndFinishButtonsInNextMethod() {
		showOrHideNextAndFinishButtons();
	}
}
