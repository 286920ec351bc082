/*
 * Small Swing helpers of the wizard.
 */
package cyletix;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

public class Utilities {

	/**
	 * Uses the component's current size, so call it after sizing: a 900-wide frame on a 1920-wide
	 * screen gets x = 510.
	 */
	public static void centerComponentOnScreen(Component component) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = component.getSize();
		component.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
	}
}
