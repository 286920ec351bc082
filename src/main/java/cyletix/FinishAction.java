/*
 * What Zakończ does; the frame overrides performAction().
 */
package cyletix;

public abstract class FinishAction {

	protected final JWizardComponents wizardComponents;

	public FinishAction(JWizardComponents wizardComponents) {
		this.wizardComponents = wizardComponents;
	}

	public abstract void performAction();
}
