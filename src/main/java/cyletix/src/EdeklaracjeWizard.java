/*
 * Starts the application: discards standard error output, applies proxy settings from a properties
 * file, builds the logo wizard frame with a welcome page, a PIT chooser page and a closing page,
 * then shows it at a fixed size. The private helpers prepend a dll directory under the working
 * directory to java.library.path and clear the class loader's cached sys_paths so that later
 * System.loadLibrary calls search there. loadProperLibraries tries the 32-bit directory first and
 * falls back to 64-bit.
 */
package cyletix.src;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cyletix.Utilities;
import cyletix.frame.SimpleLogoJWizardFrame;
import cyletix.src.panels.PitChooserWizardPanel;
import cyletix.src.panels.SimpleLabelWizardPanel;

public class EdeklaracjeWizard {

	private static final Logger log = LogManager.getLogger(EdeklaracjeWizard.class);

	public static void main(String[] args) throws Throwable {
		try {
			// From here on everything written to System.err is dropped, so problems are visible
			// only through the log4j logger.
			PrintStream dummyStream = new PrintStream(new OutputStream() {
				@Override
				public void write(int b) {
					// NO-OP
				}
			});
			System.setErr(dummyStream);

			Properties prop = new Properties();

			// A missing or unreadable proxy file is only logged and startup continues without a
			// proxy.
			tryToSetProxy(prop);
			log.info("Zaladowano biblioteki");

			ImageIcon logo = new ImageIcon("images/left_image.png");
			SimpleLogoJWizardFrame wizardFrame = new SimpleLogoJWizardFrame(logo);
			// Closing the window exits the JVM, whereas Finish and Cancel only dispose the frame.
			wizardFrame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);

			// The look and feel is set after the frame exists, so updateComponentTreeUI is needed
			// to restyle its components.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI(wizardFrame);

			ImageIcon favicon = new ImageIcon("images/favicon5.png");
			wizardFrame.setIconImage(favicon.getImage());
			wizardFrame.setTitle("Q-Solutions e-PIT");

			// add one simple SimpleLabelWizardPanel to the wizard
			wizardFrame.getWizardComponents().addWizardPanel(
					new SimpleLabelWizardPanel(wizardFrame.getWizardComponents(),
							new JLabel("Witaj w aplikacji Q-Solutions e-PIT"),
							new JLabel("Kliknij <Dalej> aby przejść do składania deklaracji")));

			// add the PIT chooser panel and a closing SimpleLabelWizardPanel to the wizard
			wizardFrame.getWizardComponents().addWizardPanel(new PitChooserWizardPanel(wizardFrame.getWizardComponents()));

			// The closing page has no second label, so null is passed.
			wizardFrame.getWizardComponents().addWizardPanel(
					new SimpleLabelWizardPanel(wizardFrame.getWizardComponents(), new JLabel("Koniec"), null));
			wizardFrame.setSize(800, 400);
			wizardFrame.setResizable(false);
			Utilities.centerComponentOnScreen(wizardFrame);
			// Goes through the frame's show() override, which refreshes the wizard components
			// first.
			wizardFrame.show();
		} catch (Exception e) {
			// Only Exceptions are logged here; Errors escape main, which declares Throwable.
			log.error(e);
		}

	}

	/**
	 * If either library fails from the 32-bit directory, the 64-bit directory is prepended as well
	 * and both libraries are loaded again; if that fails too, the second error is rethrown.
	 */
	private static void loadProperLibraries() throws Throwable {
		try {
			addDllsDirectory("32bit");
			System.loadLibrary("CCPkiP11");
			System.loadLibrary("pkcs11wrapper");
		} catch (Throwable ex) {
			log.info("Nie udalo sie zaladowac bibliotek 32 bitowych, probuje 64");
			log.error(ex);
			try {
				addDllsDirectory("64bit");
				System.loadLibrary("CCPkiP11");
				System.loadLibrary("pkcs11wrapper");
			} catch (Throwable ex2) {
				log.info("Nie udalo sie zaladowac bibliotek 64 bitowych, koncze program");
				log.error(ex2);
				throw ex2;
			}
		}
	}

	private static void addDllsDirectory(String directory) throws IllegalAccessException, NoSuchFieldException {
		String path = System.getProperty("java.library.path");

		// Windows separators are used: with user.dir "C:\app" and "32bit" the prefix is
		// "C:\app\dll\32bit;".
		String dllRelativePath = "\\dll\\" + directory;
		String dllDir = System.getProperty("user.dir") + dllRelativePath + ";";

		path = dllDir + path;

		System.setProperty("java.library.path", path);
		// clearing the cached paths forces the class loader to re-read java.library.path
		Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
		// sys_paths is private, so setAccessible is needed before setting it to null; a runtime
		// without that field makes getDeclaredField throw NoSuchFieldException.
		sysPathsField.setAccessible(true);
		sysPathsField.set(null, null);
	}

	/**
	 * Writes java.library.path back unchanged and leaves sys_paths as it is.
	 */
	private static void deleteOldDirectories() {
		String path = System.getProperty("java.library.path");
		System.setProperty("java.library.path", path);
	}

	/**
	 * Picks the dll directory from is64bitSystem() rather than by trying both.
	 */
	private static void addProperDllDirectoryToJavaLibraryPath() throws NoSuchFieldException, IllegalAccessException {
		boolean is64bit = is64bitSystem();

		log.info("is64Bit: " + is64bit);

		String path = System.getProperty("java.library.path");

		String dllRelativePath = is64bit ? "\\dll\\64bit" : "\\dll\\32bit";
		String dllDir = System.getProperty("user.dir") + dllRelativePath + ";";

		path = dllDir + path;

		System.setProperty("java.library.path", path);
		Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
		sysPathsField.setAccessible(true);
		sysPathsField.set(null, null);
	}

	/**
	 * On Windows the ProgramFiles(x86) variable exists only on a 64-bit OS, even under a 32-bit
	 * JVM; elsewhere os.arch reports the JVM architecture, e.g. "amd64".
	 */
	private static boolean is64bitSystem() {
		boolean is64bit;
		if (System.getProperty("os.name").contains("Windows")) {
			is64bit = (System.getenv("ProgramFiles(x86)") != null);
		} else {
			is64bit = (System.getProperty("os.arch").contains("64"));
		}
		return is64bit;
	}

	/**
	 * Both host and port must be non-empty; the same pair is then applied to HTTP and HTTPS, so
	 * port=8080 sets both proxy ports to 8080.
	 */
	private static void tryToSetProxy(Properties prop) {
		try {
			InputStream input = new FileInputStream("proxy/proxy.properties");
			prop.load(input);
			if (prop.getProperty("host", "").length() > 0 && prop.getProperty("port", "").length() > 0) {
				log.debug(prop.getProperty("host"));
				log.debug(prop.getProperty("port"));
				System.setProperty("http.proxyHost", prop.getProperty("host"));
				System.setProperty("http.proxyPort", prop.getProperty("port"));
				System.setProperty("https.proxyHost", prop.getProperty("host"));
				System.setProperty("https.proxyPort", prop.getProperty("port"));
			}
			input.close();
		} catch (IOException ex) {
			log.error(ex);
		}
	}

}
