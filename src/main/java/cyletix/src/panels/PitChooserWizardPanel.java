/*
 * Shows a single-choice list of seven declaration types and keeps the wizard's page list in step
 * with the choice. Selecting a radio button builds a PitWizardPanel for that type and inserts it
 * into the shared wizard components, and deselecting it removes that page again. The constructor
 * creates the buttons, obtains the shared listener, lays out a heading label, then hands the
 * listener to addButtons, which registers it on each button and places the buttons. The seven
 * screenPit fields hold the pages made so far. The listener reads them to find where to insert a
 * page, and next() reads them to refuse to advance while none has ever been created.
 */
package cyletix.src.panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import cyletix.JWizardComponents;
import cyletix.JWizardPanel;

/**
 * Ekran wyboru rodzaju deklaracji PIT, które mają być złożone.
 */
public class PitChooserWizardPanel extends JWizardPanel{
	/**
	 * Makes the seven buttons mutually exclusive, so at most one type is chosen at a time. Picking
	 * a new button deselects the previous one, and the listener receives a DESELECTED event for
	 * the old button as well as a SELECTED event for the new one.
	 */
	private ButtonGroup buttonGroup;
	/**
	 * The buttons are numbered 1 to 7 in field order, and that number, not the caption, links each
	 * button to the screenPit field of the same number. The captions are set in the constructor,
	 * so pit2 shows PIT-40, pit3 shows PIT-8C, and so on.
	 */
	private JRadioButton pit1RadioButton;
	private JRadioButton pit2RadioButton;
	private JRadioButton pit3RadioButton;
	private JRadioButton pit4RadioButton;
	private JRadioButton pit5RadioButton;
	private JRadioButton pit6RadioButton;
	private JRadioButton pit7RadioButton;
	
	/**
	 * Holds the page created for the matching button and stays null until that button is first
	 * selected. Deselection takes the page out of the wizard list but leaves the field set. A
	 * later reselection therefore finds the page absent from the list and replaces the field with
	 * a fresh panel.
	 */
	private JWizardPanel screenPit1 = null;
	private JWizardPanel screenPit2 = null;
	private JWizardPanel screenPit3 = null;
	private JWizardPanel screenPit4 = null;
	private JWizardPanel screenPit5 = null;
	private JWizardPanel screenPit6 = null;
	private JWizardPanel screenPit7 = null;
	
	/**
	 * Utworzenie ekranu wyboru rodzaju deklaracji PIT, które mają być złożone.
	 * @param wizardComponents komponenty wizardu.
	 */
    public PitChooserWizardPanel(JWizardComponents wizardComponents){
    	/* Wywołanie rzeczy z nadrzędnej klasy */
		super(wizardComponents);
		/* Utworzenie komponentów */
		buttonGroup = new ButtonGroup();
		// Caption N names the declaration type that the listener uses for screenPitN's label and
		// flag; for example, pit4RadioButton leads to a page flagged "pit-4r".
		pit1RadioButton = new JRadioButton("PIT-11");
		pit2RadioButton = new JRadioButton("PIT-40");
		pit3RadioButton = new JRadioButton("PIT-8C");
		pit4RadioButton = new JRadioButton("PIT-4R");
		pit5RadioButton = new JRadioButton("PIT-8AR");
		pit6RadioButton = new JRadioButton("IFT-1");
		// The listener is built before the layout and is only passed on to addButtons. The heading
		// added next sits at row 0 and spans two columns. Every weight used in this panel is 0.0,
		// so GridBagLayout gives no surplus space to any cell and keeps the whole grid centred,
		// with the spare space around it.
		pit7RadioButton = new JRadioButton("IFT-1R");
		/* Przygotowanie nasłuchiwania wyboru rodzaju deklaracji PIT z listy */
		ItemListener itemListener = prepareItemListener();
		/* Utworzenie układu ekranu */
		this.setLayout(new GridBagLayout());
		/* Tworzenie napisu zachęcającego do wybrania rodzaju deklaracji */
		JLabel label = new JLabel("Wybierz rodzaj deklaracji, jakie chcesz " +
				"złożyć:");
		/* Dodanie napisu do ekranu programu */
		this.add(label,
				new GridBagConstraints(
						0, /* Kolumna 0. */
						0, /* Rząd 0. */
						2, /* Rozciągnięcie na 2 kolumny (wyśrodkowanie). */
						1, /* Pozostaje w jednym rzędzie (brak wertykalnego
						      rozciągnięcia). */
						0.0, /* Stosunek poziomego przydzielonego miejsca do
						spacji pomiędzy komponentami. */
						0.0, /* Stosunek wertykalnego przydzielonego miejsca do
						spacji pomiędzy komponentami. */
						GridBagConstraints.CENTER, /* Wyśrodkowanie */
						GridBagConstraints.BOTH, /* Rozciągniecie w dowolnym
						kierunku. */
						new Insets(0, 0, 0, 0), /* Brak dodatkowej wolnej 
						przestrzeni wokoło komponentu. */
						0, /* Brak dodatkowej wolnej przestrzeni kanwa. */
						0 /* Brak dodatkowej wolnej przestrzeni boki komponentu.
						  */
				)
		);
		/* Dodanie przycisków */
		this.addButtons(itemListener);
	}
	
	/**
	 * Dodanie przycisków.
	 * @param itemListener nasłuchiwanie wyboru rodzaju deklaracji PIT z listy.
	 */
	private void addButtons(ItemListener itemListener){
		// The list order fixes the on-screen order. The first element goes to row 1 under the
		// heading, so the buttons fill rows 1 to 7 of column 0 from PIT-11 down to IFT-1R.
		List<JRadioButton> buttons = 
				Arrays.asList(new JRadioButton[]{
						this.pit1RadioButton,
						this.pit2RadioButton,
						this.pit3RadioButton,
						this.pit4RadioButton,
						this.pit5RadioButton,
						this.pit6RadioButton,
						this.pit7RadioButton
				});
		// Starts at 1 because row 0 is taken by the heading label.
		int row = 1;
		// Each button gets the listener before it joins the group. None of them starts selected,
		// so adding them changes no selection, and no page exists until the user clicks a button.
		for(JRadioButton radioButton : buttons){
			/* Zarejestrowanie wybrania przycisku */
			radioButton.addItemListener(itemListener);
			/* Dodanie przycisku */
			this.add(radioButton,
					new GridBagConstraints(
							0, /* Kolumna 0. */
							row, /* Rząd po kolei. */
							1, /* Bez rozciągnięcia poziomego. */
							1, /* Bez rozciągnięcia wertykalnego. */
							0.0, /* Stosunek poziomego przydzielonego miejsca do
							spacji pomiędzy komponentami. */
							0.0, /* Stosunek wertykalnego przydzielonego miejsca
							do spacji pomiędzy komponentami. */
							GridBagConstraints.WEST, /* Wyrównanie do lewej */
							GridBagConstraints.BOTH, /* Rozciągniecie w dowolnym
							kierunku. */
							new Insets(0, 0, 0, 0), /* Brak dodatkowej wolnej 
							przestrzeni wokoło komponentu. */
							0, /* Brak dodatkowej wolnej przestrzeni kanwa. */
							0 /* Brak dodatkowej wolnej przestrzeni boki 
							komponentu. */
					)
			);
			/* Dodanie przycisku do grupy przycisków */
			this.buttonGroup.add(radioButton);
			/* Przejście do następnego wiersza */
			++row;
		}
	}
	
	/**
	 * Przygotowanie nasłuchiwania wybrania rodzaju deklaracji PIT z listy.
	 * @return zwraca tworzone nasłuchowanie.
	 */
	private ItemListener prepareItemListener(){
		// One anonymous listener serves all seven buttons and tells them apart by comparing the
		// event source with each field. Because every test begins with a source comparison, each
		// else-if chain acts on at most one page per event.
		return new ItemListener(){
			// The DESELECTED branch removes a page only while the wizard list still contains it,
			// and the other branch adds one only while the list does not. Repeated events for the
			// same button therefore neither remove a page twice nor insert a duplicate.
			@Override
			public void itemStateChanged(ItemEvent e){
				/* Pobieranie radio buttona */
				Object source = e.getItemSelectable();
				/* Jeśli przycik został odznaczony */
				if (e.getStateChange() == ItemEvent.DESELECTED){
					/* Co zostanie usunięte, jeżeli zostanie odznaczony
					 * przycisk the PIT-em 1 */
					if(source.equals(pit1RadioButton) &&
							/* Jeśli screenPit1 już istnieje */
							getWizardComponents().getWizardPanelList().
							contains(screenPit1)){
						/* To go usuń */
						getWizardComponents().removeWizardPanel(screenPit1);
					}
					/* Co zostanie usunięte, jeżeli zostanie odznaczony
					 * przycisk the PIT-em 2 */
					else if(source.equals(pit2RadioButton) &&
							/* Jeśli screenPit2 już istnieje */
							getWizardComponents().getWizardPanelList().
							contains(screenPit2)){
						/* To go usuń */
						getWizardComponents().removeWizardPanel(screenPit2);
					}
					/* Co zostanie usunięte, jeżeli zostanie odznaczony
					 * przycisk the PIT-em 3 */
					else if(source.equals(pit3RadioButton) &&
							/* Jeśli screenPit 3 już istnieje */
							getWizardComponents().getWizardPanelList().
							contains(screenPit3)){
						/* To go usuń */
						getWizardComponents().removeWizardPanel(screenPit3);
					}
					/* Co zostanie usunięte, jeżeli zostanie odznaczony
					 * przycisk the PIT-em 4 */
					else if(source.equals(pit4RadioButton) &&
							/* Jeśli screenPit 4 już istnieje */
							getWizardComponents().getWizardPanelList().
							contains(screenPit4)){
						/* To go usuń */
						getWizardComponents().removeWizardPanel(screenPit4);
					}
					/* Co zostanie usunięte, jeżeli zostanie odznaczony
					 * przycisk the PIT-em 5 */
					else if(source.equals(pit5RadioButton) &&
							/* Jeśli screenPit 5 już istnieje */
							getWizardComponents().getWizardPanelList().
							contains(screenPit5)){
						/* To go usuń */
						getWizardComponents().removeWizardPanel(screenPit5);
					}
					/* Co zostanie usunięte, jeżeli zostanie odznaczony
					 * przycisk the PIT-em 6 */
					else if(source.equals(pit6RadioButton) &&
							/* Jeśli screenPit 6 już istnieje */
							getWizardComponents().getWizardPanelList().
							contains(screenPit6)){
						/* To go usuń */
						getWizardComponents().removeWizardPanel(screenPit6);
					}
					/* Co zostanie usunięte, jeżeli zostanie odznaczony
					 * przycisk the PIT-em 7 */
					else if(source.equals(pit7RadioButton) &&
							/* Jeśli screenPit 7 już istnieje */
							getWizardComponents().getWizardPanelList().
							contains(screenPit7)){
						/* To go usuń */
						getWizardComponents().removeWizardPanel(screenPit7);
					}
				}
				else{
					/* Co zostanie dodane, jeżeli zostanie dodany przycisk z
					 * PIT-em 1 */
					if(source.equals(pit1RadioButton) &&
							/* Jeśli screenPit1 nie istnieje */
							!getWizardComponents().getWizardPanelList().
							contains(screenPit1)){
						/* To go dodaj po bieżącym ekranie z flagą 'pit-11' */
						screenPit1 = new PitWizardPanel(getWizardComponents(),
								new JLabel("Wskaż folder zawierający " +
										"deklaracje PIT-11 w formacie XML"),
								"pit-11");
						// PIT-11 comes first in the declaration order, so there is no earlier page
						// for it to follow and it goes straight after the current page.
						getWizardComponents().addWizardPanelAfterCurrent(
								screenPit1
						);
					}
					/* Co zostanie dodane, jeżeli zostanie dodany przycisk z
					 * PIT-em 2 */
					else if(source.equals(pit2RadioButton) &&
							/* Jeśli screenPit 2 nie istnieje */
							!getWizardComponents().getWizardPanelList().
							contains(screenPit2)){
						/* Zdefiniowanie wskaźnika pozycji, gdzie ekran PIT-40
						 * ma być dodany */
						int index;
						/* Jeżeli istnieje ekran PIT-11, to dodaj ekran
						 * PIT-40 po nim (new index = (indeks PIT-11) + 1) */
						if(getWizardComponents().getWizardPanelList().
							contains(screenPit1)){
							// Keeps declaration order by placing PIT-40 just after the PIT-11 page
							// when that page is in the list. For example, with the current page at
							// index 1 and PIT-11 at index 2, the new page goes in at index 3.
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit1) + 1;
						}
						/* Jeżeli nie istnieje ekran PIT-11, to dodaj ekran
						 * PIT-40 po bierzącym ekranie (new index = nr. bież
						 * ekranu + 1) */
						else{
							// With no earlier page present, the new page takes the slot right
							// after the current one, so a current index of 1 gives index 2.
							index = getWizardComponents().getCurrentIndex() + 1;
						}
						/* Przygotowanie wizardu PIT-40 */
						screenPit2 = new PitWizardPanel(getWizardComponents(),
								new JLabel("Wskaż folder zawierający " +
										"deklaracje PIT-40 w formacie XML"),
								"pit-40");
						/* Wstawienie wizardu PIT-40 w danym miejscu */
						getWizardComponents().addWizardPanel(index, screenPit2);
					}
					/* Co zostanie dodane, jeżeli zostanie dodany przycisk z
					 * PIT-em 3 */
					else if(source.equals(pit3RadioButton) &&
							/* Jeśli screenPit 3 nie istnieje */
							!getWizardComponents().getWizardPanelList().
							contains(screenPit3)){
						/* Zdefiniowanie wskaźnika pozycji, gdzie ekran PIT-8C
						 * ma być dodany */
						int index;
						/* Priorytetowo sprawdzić screenPit2 */
						if(getWizardComponents().getWizardPanelList().
								contains(screenPit2)){
							// PIT-8C searches backwards through the earlier types, PIT-40 first
							// and then PIT-11. The new page lands right after the latest earlier
							// page that is present.
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit2) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit1)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit1) + 1;
						}
						else{
							// Same fallback as for PIT-40: the slot directly after the current
							// page.
							index = getWizardComponents().getCurrentIndex() + 1;
						}
						/* Przygotowanie wizardu PIT-8C */
						screenPit3 = new PitWizardPanel(getWizardComponents(),
								new JLabel("Wskaż folder zawierający " +
										"deklaracje PIT-8C w formacie XML"),
								"pit-8c");
						/* Wstawienie wizardu PIT-8C w danym miejscu */
						getWizardComponents().addWizardPanel(index, screenPit3);
					}
					/* Co zostanie dodane, jeżeli zostanie dodany przycisk z
					 * PIT-em 4 */
					else if(source.equals(pit4RadioButton) &&
							/* Jeśli screenPit 4 nie istnieje */
							!getWizardComponents().getWizardPanelList().
							contains(screenPit4)){
						/* Zdefiniowanie wskaźnika pozycji, gdzie ekran PIT-4R
						 * ma być dodany */
						int index;
						/* Priorytetowo sprawdzić screenPit3 */
						if(getWizardComponents().getWizardPanelList().
								contains(screenPit3)){
							// PIT-4R checks PIT-8C, then PIT-40, then PIT-11, and the first page
							// found decides the slot. For example, if only PIT-11 is present at
							// index 2, PIT-4R is inserted at index 3.
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit3) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit2)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit2) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit1)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit1) + 1;
						}
						else{
							index = getWizardComponents().getCurrentIndex() + 1;
						}
						/* Przygotowanie wizardu PIT-4R */
						screenPit4 = new PitWizardPanel(getWizardComponents(),
								new JLabel("Wskaż folder zawierający " +
										"deklaracje PIT-4R w formacie XML"),
								"pit-4r");
						/* Wstawienie wizardu PIT-4R w danym miejscu */
						getWizardComponents().addWizardPanel(index, screenPit4);
					}
					/* Co zostanie dodane, jeżeli zostanie dodany przycisk z
					 * PIT-em 5 */
					else if(source.equals(pit5RadioButton) &&
							/* Jeśli screenPit 5 nie istnieje */
							!getWizardComponents().getWizardPanelList().
							contains(screenPit5)){
						/* Zdefiniowanie wskaźnika pozycji, gdzie ekran PIT-8AR
						 * ma być dodany */
						int index;
						/* Priorytetowo sprawdzić screenPit4 */
						if(getWizardComponents().getWizardPanelList().
								contains(screenPit4)){
							// PIT-8AR extends the same backward search by one step, starting at
							// PIT-4R and ending at PIT-11 before falling back to the current index
							// plus one.
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit4) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit3)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit3) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit2)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit2) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit1)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit1) + 1;
						}
						else{
							index = getWizardComponents().getCurrentIndex() + 1;
						}
						/* Przygotowanie wizardu PIT-8AR */
						screenPit5 = new PitWizardPanel(getWizardComponents(),
								new JLabel("Wskaż folder zawierający " +
										"deklaracje PIT-8AR w formacie XML"),
								"pit-8ar");
						/* Wstawienie wizardu PIT-8AR w danym miejscu */
						getWizardComponents().addWizardPanel(index, screenPit5);
					}
					/* Co zostanie dodane, jeżeli zostanie dodany przycisk z
					 * PIT-em 6 */
					else if(source.equals(pit6RadioButton) &&
							/* Jeśli screenPit 6 nie istnieje */
							!getWizardComponents().getWizardPanelList().
							contains(screenPit6)){
						/* Zdefiniowanie wskaźnika pozycji, gdzie ekran IFT-1
						 * ma być dodany */
						int index;
						/* Priorytetowo sprawdzić screenPit5 */
						if(getWizardComponents().getWizardPanelList().
								contains(screenPit5)){
							// IFT-1 starts its search at PIT-8AR and walks down through every
							// earlier type in turn. It lands after the first page found, or after
							// the current page when none is present.
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit5) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit4)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit4) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit3)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit3) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit2)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit2) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit1)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit1) + 1;
						}
						else{
							index = getWizardComponents().getCurrentIndex() + 1;
						}
						/* Przygotowanie wizardu IFT-1 */
						screenPit6 = new PitWizardPanel(getWizardComponents(),
								new JLabel("Wskaż folder zawierający " +
										"deklaracje IFT-1 w formacie XML"),
								"ift-1");
						/* Wstawienie wizardu IFT-1 w danym miejscu */
						getWizardComponents().addWizardPanel(index, screenPit6);
					}
					/* Co zostanie dodane, jeżeli zostanie dodany przycisk z
					 * PIT-em nr 7 */
					else if(source.equals(pit7RadioButton) &&
							/* Jeśli screenPit 7 nie istnieje */
							!getWizardComponents().getWizardPanelList().
							contains(screenPit7)){
						/* Zdefiniowanie wskaźnika pozycji, gdzie ekran
						 * IFT-1R ma być dodany */
						int index;
						/* Priorytetowo sprawdzić screenPit6 */
						if(getWizardComponents().getWizardPanelList().
								contains(screenPit6)){
							// IFT-1R has the longest chain, six checks from IFT-1 down to PIT-11.
							// Its insertion index is one past the first page found, and otherwise
							// one past the current index.
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit6) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit5)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit5) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit4)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit4) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit3)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit3) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit2)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit2) + 1;
						}
						else if(getWizardComponents().getWizardPanelList().
								contains(screenPit1)){
							index = getWizardComponents().getWizardPanelList().
									indexOf(screenPit1) + 1;
						}
						else{
							index = getWizardComponents().getCurrentIndex() + 1;
						}
						/* Przygotowanie wizardu IFT-1R */
						screenPit7 = new PitWizardPanel(getWizardComponents(),
								new JLabel("Wskaż folder zawierający " +
										"deklaracje IFT-1R w formacie XML"),
								"ift-1R");
						/* Wstawienie wizardu IFT-1R w danym miejscu */
						getWizardComponents().addWizardPanel(index, screenPit7);
					}
				}
			}
		};
	}
	
	/**
	 * Guards the move forward by checking the fields rather than the wizard list or the buttons.
	 * The fields are never set back to null here, so the check passes as soon as any button has
	 * been selected once. While all fields are null, a warning dialog owned by a new JFrame is
	 * shown and the wizard stays on this page.
	 */
	@Override
	public void next(){
		/* Jeżeli nie wybrano żadnego rodzaju deklaracji PIT, */
		if(screenPit1 == null && screenPit2 == null && screenPit3 == null &&
				screenPit4 == null &&
				screenPit5 == null &&
				screenPit6 == null &&
				screenPit7 == null){
			/* to wyświetl komunikat informacyjny */
			JOptionPane.showMessageDialog(new JFrame(),
					"Nie wybrałeś żadnego rodzaju deklaracji",
					"Komunikat", JOptionPane.WARNING_MESSAGE);
		}
		/* W przypadku gdy wybrano jakiś rodzaj deklaracji PIT, */
		else{
			/* przejdź do następnej strony */
			super.next();
			// Runs only on the branch that moved and only after the parent's next() has returned.
			// A blocked move therefore leaves the buttons' state untouched.
			this.showOrHideNextAndFinishButtonsInNextMethod();
		}
	}
	
	
	@Override
	public void back(){
		// The parent's back() runs first, and the visibility update follows it, mirroring the
		// order next() uses with its own variant.
		super.back();
		this.showOrHideNextAndFinishButtons();
	}
}
