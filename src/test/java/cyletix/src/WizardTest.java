/*
 * Drives the e-PIT wizard's Swing panels by clicking their buttons on the event thread and
 * checking which panel is current afterwards. The first test starts the application through main
 * and takes the frame it shows. It then walks to the declaration-type chooser, is refused while
 * nothing is chosen, moves on with PIT-11, steps back and cancels. The second test checks that
 * making the same certificate or gate choice twice leaves three panels, not four. The third checks
 * that the sign-only destination panel refuses Next until a folder is picked. Modal dialogs are
 * answered by a timer from TestSupport, and the tests compare the texts it records.
 */
package cyletix.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cyletix.DefaultJWizardComponents;
import cyletix.TestSupport;
import cyletix.frame.SimpleLogoJWizardFrame;
import cyletix.src.certs.CertFromCard_KIR;
import cyletix.src.panels.CertChooserWizardPanel;
import cyletix.src.panels.GateTypeChooserWizardPanel;
import cyletix.src.panels.PitChooserWizardPanel;
import cyletix.src.panels.PitWizardPanel;
import cyletix.src.panels.SimpleLabelWizardPanel;

/** The wizard as the start command builds it, driven through its buttons. */
public class WizardTest {

    /**
     * Each test gets a new directory that JUnit deletes afterwards; the token, declaration files
     * and chosen destination folder are created in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startChooseGoBackAndCancel() throws Throwable {
        // Standard error is saved before main runs and put back right after, so any redirection
        // main sets up does not outlast this test.
        PrintStream err = System.err;
        EdeklaracjeWizard.main(new String[0]);
        System.setErr(err);
        SimpleLogoJWizardFrame frame = null;
        // Frame.getFrames can also return frames left over from earlier tests, so only a showing
        // SimpleLogoJWizardFrame counts. If several match, the last one listed wins; if none does,
        // frame stays null and the title check throws a NullPointerException.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof SimpleLogoJWizardFrame && f.isShowing()) {
                frame = (SimpleLogoJWizardFrame) f;
            }
        }
        assertEquals("Q-Solutions e-PIT", frame.getTitle());
        assertEquals(800, frame.getWidth());
        DefaultJWizardComponents wizard = frame.getWizardComponents();
        assertFalse(wizard.getBackButton().isEnabled());

        // Clicks go through TestSupport.onEventThread so that Swing is touched only on its event
        // thread; each check right after a click relies on that click having completed.
        TestSupport.onEventThread(() -> wizard.getNextButton().doClick());
        assertTrue(wizard.getCurrentPanel() instanceof PitChooserWizardPanel);

        List<String> messages = new ArrayList<String>();
        // Next with no type chosen opens a modal message dialog, which would hold the event
        // thread; the timer is expected to close it and add its text to messages.
        Timer dialogs = TestSupport.answerDialogs(messages);
        TestSupport.onEventThread(() -> wizard.getNextButton().doClick());
        dialogs.stop();
        // Exactly one dialog appeared, and the wizard stayed on the chooser.
        assertEquals("[Nie wybrałeś żadnego rodzaju deklaracji]", messages.toString());
        assertTrue(wizard.getCurrentPanel() instanceof PitChooserWizardPanel);

        // The PIT-11 radio button is looked up by its label, and only inside the current panel.
        TestSupport.onEventThread(() -> TestSupport.find(wizard.getCurrentPanel(), JRadioButton.class, "PIT-11").doClick());
        TestSupport.onEventThread(() -> wizard.getNextButton().doClick());
        assertTrue(wizard.getCurrentPanel() instanceof PitWizardPanel);

        TestSupport.onEventThread(() -> wizard.getBackButton().doClick());
        assertTrue(wizard.getCurrentPanel() instanceof PitChooserWizardPanel);

        // Cancel must leave the frame not displayable, which dispose does; merely hiding the frame
        // would keep isDisplayable true.
        TestSupport.onEventThread(() -> wizard.getCancelButton().doClick());
        assertFalse(frame.isDisplayable());
    }

    @Test
    public void choosingAgainReplacesThePageAddedBefore() throws Exception {
        TestSupport.readCard(TestSupport.makeToken(tmp.getRoot()), TestSupport.PIN);
        DefaultJWizardComponents wizard = new DefaultJWizardComponents();
        // The chooser is given one empty file, pit11.xml, the type "pit-11" and a fresh card
        // object.
        CertChooserWizardPanel chooser = new CertChooserWizardPanel(wizard, List.of(tmp.newFile("pit11.xml")), "pit-11",
                new CertFromCard_KIR(), null);
        wizard.addWizardPanel(chooser);
        wizard.addWizardPanel(new SimpleLabelWizardPanel(wizard, new JLabel("Koniec"), null));
        TestSupport.onEventThread(chooser::getCerts);
        JRadioButton cert = TestSupport.find(chooser, JRadioButton.class, null);
        // Two panels were added, so the first click makes three. The second click on the same
        // certificate must replace the page the first one added, which leaves three rather than
        // four.
        TestSupport.onEventThread(cert::doClick);
        TestSupport.onEventThread(cert::doClick);
        assertEquals(3, wizard.getWizardPanelList().size());

        DefaultJWizardComponents gates = new DefaultJWizardComponents();
        gates.addWizardPanel(new GateTypeChooserWizardPanel(gates, new ArrayList<String>(), "pit-11", tmp.getRoot().getPath()));
        gates.addWizardPanel(new SimpleLabelWizardPanel(gates, new JLabel("Koniec"), null));
        // Next after choosing the test gate adds a page; Back and then Next again must swap that
        // page for a new one, so the count ends at three.
        TestSupport.onEventThread(() -> TestSupport.find(gates.getCurrentPanel(), JRadioButton.class, "Bramka testowa").doClick());
        TestSupport.onEventThread(() -> gates.getNextButton().doClick());
        TestSupport.onEventThread(() -> gates.getBackButton().doClick());
        TestSupport.onEventThread(() -> gates.getNextButton().doClick());
        assertEquals(3, gates.getWizardPanelList().size());
    }

    @Test
    public void signOnlyDestinationIsRequiredBeforeTheCertificates() throws Exception {
        DefaultJWizardComponents wizard = new DefaultJWizardComponents();
        wizard.addWizardPanel(new SigFilesDestinationChooser(wizard, new ArrayList<File>(), "pit-11", new CertFromCard_KIR()));
        wizard.addWizardPanel(new SimpleLabelWizardPanel(wizard, new JLabel("Koniec"), null));
        List<String> messages = new ArrayList<String>();
        // The temporary root is also handed over so that the folder chooser opened by the browse
        // button can be answered with it.
        Timer dialogs = TestSupport.answerDialogs(messages, tmp.getRoot());
        // The timer is stopped in finally, so a failed assertion cannot leave it answering dialogs
        // of later tests.
        try {
            TestSupport.onEventThread(() -> wizard.getNextButton().doClick());
            // Next before any folder is chosen is refused, and the first recorded dialog says so.
            assertEquals("Wybierz katalog", messages.get(0));
            TestSupport.onEventThread(() -> TestSupport.find(wizard.getCurrentPanel(), JButton.class, "Przeglądaj...").doClick());
            TestSupport.onEventThread(() -> wizard.getNextButton().doClick());
        } finally {
            dialogs.stop();
        }
        // Once the folder is set, Next reaches the certificate chooser.
        assertTrue(wizard.getCurrentPanel() instanceof CertChooserWizardPanel);
    }
}
