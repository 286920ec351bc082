/*
 * Checks the declaration panel's schema validation. validateXMLSchema must accept a file of the
 * panel's own form type and reject a file of another type. validateXml on a folder decides whether
 * Next may leave the panel. The last folder checked decides, so an empty folder checked after a
 * passing one keeps the wizard in place.
 */
package cyletix.src.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cyletix.DefaultJWizardComponents;
import cyletix.TestSupport;

/**
 * Each test writes its declarations with TestSupport.declaration into a new temporary folder.
 */
public class PitWizardPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void declarationOfTheChosenTypePassesAnotherTypeFails() throws Exception {
        PitWizardPanel panel = new PitWizardPanel(new DefaultJWizardComponents(), new JLabel(), "pit-11");
        File pit11 = tmp.newFile("pit11.xml");
        FileUtils.writeStringToFile(pit11, TestSupport.declaration("PIT-11", "Jan"), StandardCharsets.UTF_8);
        File pit40 = tmp.newFile("pit40.xml");
        FileUtils.writeStringToFile(pit40, TestSupport.declaration("PIT-40", "Jan"), StandardCharsets.UTF_8);

        // Both files carry the same name, "Jan", and differ only in form type, so the rejection
        // comes from the type not matching "pit-11".
        assertTrue(panel.validateXMLSchema(pit11));
        assertFalse(panel.validateXMLSchema(pit40));
    }

    @Test
    public void aFailingFolderAfterAPassingOneKeepsTheWizardHere() throws Exception {
        DefaultJWizardComponents wizard = new DefaultJWizardComponents();
        PitWizardPanel panel = new PitWizardPanel(wizard, new JLabel(), "pit-11");
        wizard.addWizardPanel(panel);
        wizard.addWizardPanel(new SimpleLabelWizardPanel(wizard, new JLabel("Koniec"), null));
        File passing = tmp.newFolder("passing");
        FileUtils.writeStringToFile(new File(passing, "pit11.xml"), TestSupport.declaration("PIT-11", "Jan"), StandardCharsets.UTF_8);
        File empty = tmp.newFolder("empty");
        List<String> messages = new ArrayList<String>();
        Timer dialogs = TestSupport.answerDialogs(messages);
        try {
            // The passing folder is checked first and the empty one second, so the later failure
            // must replace the earlier success.
            TestSupport.onEventThread(() -> panel.validateXml(passing));
            TestSupport.onEventThread(() -> panel.validateXml(empty));
            TestSupport.onEventThread(() -> wizard.getNextButton().doClick());
        } finally {
            dialogs.stop();
        }
        // The very same panel object stays current, and exactly these two dialogs appear, in this
        // order, across the three calls.
        assertSame(panel, wizard.getCurrentPanel());
        assertEquals("[Wybrane pliki XML nie są zgodne z szablonem, Nie wybrałeś żadnych deklaracji lub są one niezgodne z szablonem]",
                messages.toString());
    }
}
