/*
 * The wizard's pages in one CardLayout container, the index of the page shown and the buttons.
 * Wstecz and Dalej hand on to the shown page's back() and next(), Zakończ and Anuluj to the actions
 * the frame sets, and Raporty opens the reports window.
 */
package cyletix;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import cyletix.src.ReportsFrame;

/**
 * Keeps panelList and the CardLayout container in step: each page is added to both under a name
 * taken from its identity hash, and updateComponents shows the card of the page at currentIndex
 * and sets the buttons for that position.
 */
public class DefaultJWizardComponents implements JWizardComponents {

	/**
	 * The order of this list is the navigation order that next() and back() step through.
	 */
	private final List<JWizardPanel> panelList = new ArrayList<JWizardPanel>();
	private final CardLayout cardLayout = new CardLayout();
	private final JPanel wizardPanelsContainer = new JPanel(cardLayout);
	/**
	 * setCurrentIndex does not check its argument; getCurrentPanel needs it to lie within
	 * panelList.
	 */
	private int currentIndex = 0;

	private final JButton backButton = new JButton("Wstecz");
	private final JButton nextButton = new JButton("Dalej");
	private final JButton finishButton = new JButton("Zakończ");
	private final JButton cancelButton = new JButton("Anuluj");
	private final JButton reportsButton = new JButton("Raporty");

	private FinishAction finishAction;
	private CancelAction cancelAction;

	public DefaultJWizardComponents() {
		// Back and Dalej look up the current page when clicked, so they follow currentIndex and
		// run any override of back() or next() on that page.
		backButton.addActionListener(e -> getCurrentPanel().back());
		nextButton.addActionListener(e -> getCurrentPanel().next());
		// Zakończ and Anuluj do nothing until setFinishAction or setCancelAction has been called.
		finishButton.addActionListener(e -> {
			if (finishAction != null) {
				finishAction.performAction();
			}
		});
		cancelButton.addActionListener(e -> {
			if (cancelAction != null) {
				cancelAction.performAction();
			}
		});
		// Each click opens a new ReportsFrame, which reads data/ afresh.
		reportsButton.addActionListener(e -> new ReportsFrame().setVisible(true));
	}

	public JPanel getWizardPanelsContainer() {
		return wizardPanelsContainer;
	}

	public JWizardPanel getCurrentPanel() {
		return panelList.get(currentIndex);
	}

	/**
	 * CardLayout.show finds a card by this name, so it must be the same panel object that was
	 * added.
	 */
	private static String cardName(JWizardPanel panel) {
		return String.valueOf(System.identityHashCode(panel));
	}

	@Override
	public void addWizardPanel(JWizardPanel panel) {
		addWizardPanel(panelList.size(), panel);
	}

	@Override
	public void addWizardPanel(int index, JWizardPanel panel) {
		// The container always appends, whatever the index; only the list order matters, because
		// cards are chosen by name.
		panelList.add(index, panel);
		wizardPanelsContainer.add(panel, cardName(panel));
	}

	@Override
	public void addWizardPanelAfterCurrent(JWizardPanel panel) {
		// Puts the page where next() will go: with currentIndex 2, it lands at index 3.
		addWizardPanel(currentIndex + 1, panel);
	}

	@Override
	public JWizardPanel removeWizardPanel(JWizardPanel panel) {
		int index = panelList.indexOf(panel);
		// indexOf gives -1 for a page that is not in the list, and then nothing is removed.
		return index < 0 ? null : removeWizardPanel(index);
	}

	@Override
	public JWizardPanel removeWizardPanel(int index) {
		JWizardPanel panel = panelList.remove(index);
		wizardPanelsContainer.remove(panel);
		// Keeps the same page current when an earlier one is removed: at index 3, removing index 1
		// makes it 2. Removing the current index itself leaves the index on whatever page moved
		// into that slot.
		if (index < currentIndex) {
			currentIndex--;
		}
		return panel;
	}

	@Override
	public List<JWizardPanel> getWizardPanelList() {
		// The live list, not a copy.
		return panelList;
	}

	@Override
	public int getCurrentIndex() {
		return currentIndex;
	}

	@Override
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	@Override
	public int getIndexOfPanel(JWizardPanel panel) {
		return panelList.indexOf(panel);
	}

	@Override
	public boolean onLastPanel() {
		return currentIndex == panelList.size() - 1;
	}

	@Override
	public void updateComponents() {
		// With no pages, getCurrentPanel would throw, so nothing is updated.
		if (panelList.isEmpty()) {
			return;
		}
		cardLayout.show(wizardPanelsContainer, cardName(getCurrentPanel()));
		// With three pages at index 2: Wstecz is enabled, Dalej is disabled and hidden, and
		// Zakończ is enabled and shown.
		backButton.setEnabled(currentIndex > 0);
		nextButton.setEnabled(!onLastPanel());
		nextButton.setVisible(!onLastPanel());
		finishButton.setEnabled(onLastPanel());
		finishButton.setVisible(onLastPanel());
	}

	@Override
	public void setFinishAction(FinishAction finishAction) {
		this.finishAction = finishAction;
	}

	@Override
	public void setCancelAction(CancelAction cancelAction) {
		this.cancelAction = cancelAction;
	}

	@Override
	public JButton getBackButton() {
		return backButton;
	}

	@Override
	public JButton getNextButton() {
		return nextButton;
	}

	@Override
	public JButton getFinishButton() {
		return finishButton;
	}

	@Override
	public JButton getCancelButton() {
		return cancelButton;
	}

	@Override
	public JButton getReportsButton() {
		return reportsButton;
	}
}
