/*
 * What Anuluj does; the frame overrides performAction().
 */
package cyletix;

public abstract class CancelAction {

	protected final JWizardComponents wizardComponents;

	public CancelAction(JWizardComponents wizardComponents) {
		this.wizardComponents = wizardComponents;
	}

	public abstract void performAction();
}
