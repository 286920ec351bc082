package cyletix.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.Timer;

import org.junit.Test;

import cyletix.DefaultJWizardComponents;
import cyletix.TestSupport;
import cyletix.frame.SimpleLogoJWizardFrame;
import cyletix.src.panels.PitChooserWizardPanel;
import cyletix.src.panels.PitWizardPanel;

/** The wizard as the start command builds it, driven through its buttons. */
public class WizardTest {

    @Test
    public void startChooseGoBackAndCancel() throws Throwable {
        PrintStream err = System.err;
        EdeklaracjeWizard.main(new String[0]);
        System.setErr(err);
        SimpleLogoJWizardFrame frame = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof SimpleLogoJWizardFrame && f.isShowing()) {
                frame = (SimpleLogoJWizardFrame) f;
            }
        }
        assertEquals("Q-Solutions e-PIT", frame.getTitle());
        assertEquals(800, frame.getWidth());
        DefaultJWizardComponents wizard = frame.getWizardComponents();
        assertFalse(wizard.getBackButton().isEnabled());

        wizard.getNextButton().doClick();
        assertTrue(wizard.getCurrentPanel() instanceof PitChooserWizardPanel);

        List<String> messages = new ArrayList<String>();
        Timer dialogs = TestSupport.answerDialogs(messages);
        wizard.getNextButton().doClick();
        dialogs.stop();
        assertEquals("[Nie wybrałeś żadnego rodzaju deklaracji]", messages.toString());
        assertTrue(wizard.getCurrentPanel() instanceof PitChooserWizardPanel);

        TestSupport.find(wizard.getCurrentPanel(), JRadioButton.class, "PIT-11").doClick();
        wizard.getNextButton().doClick();
        assertTrue(wizard.getCurrentPanel() instanceof PitWizardPanel);

        wizard.getBackButton().doClick();
        assertTrue(wizard.getCurrentPanel() instanceof PitChooserWizardPanel);

        wizard.getCancelButton().doClick();
        assertFalse(frame.isDisplayable());
    }
}
