/*
 * Stand-in for the vendor's PKCS#11 login manager: asks for the card PIN the way a card driver
 * does, with a password dialog, or takes it from the system property pkcs11.pin for runs without
 * a person.
 */
package iaik.pkcs.pkcs11.provider;

import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class DefaultLoginManager {

    public DefaultLoginManager(Properties properties) {
    }

    char[] getPin() {
        String pin = System.getProperty("pkcs11.pin");
        if (pin != null) {
            return pin.toCharArray();
        }
        JPasswordField field = new JPasswordField(12);
        int answer = JOptionPane.showConfirmDialog(null, field, "Podaj PIN karty", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        return answer == JOptionPane.OK_OPTION ? field.getPassword() : null;
    }
}
