package cyletix.src.panels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cyletix.DefaultJWizardComponents;
import cyletix.TestSupport;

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

        assertTrue(panel.validateXMLSchema(pit11));
        assertFalse(panel.validateXMLSchema(pit40));
    }
}
