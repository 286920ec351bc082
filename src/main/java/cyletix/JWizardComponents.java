/*
 * What every wizard page and the button row share: the list of pages, the position in it, and the
 * navigation buttons.
 */
package cyletix;

import java.util.List;

import javax.swing.JButton;

public interface JWizardComponents {

	void addWizardPanel(JWizardPanel panel);

	void addWizardPanel(int index, JWizardPanel panel);

	void addWizardPanelAfterCurrent(JWizardPanel panel);

	JWizardPanel removeWizardPanel(JWizardPanel panel);

	JWizardPanel removeWizardPanel(int index);

	List<JWizardPanel> getWizardPanelList();

	int getCurrentIndex();

	void setCurrentIndex(int index);

	int getIndexOfPanel(JWizardPanel panel);

	boolean onLastPanel();

	void updateComponents();

	void setFinishAction(FinishAction finishAction);

	void setCancelAction(CancelAction cancelAction);

	JButton getBackButton();

	JButton getNextButton();

	JButton getFinishButton();

	JButton getCancelButton();

	JButton getReportsButton();
}
