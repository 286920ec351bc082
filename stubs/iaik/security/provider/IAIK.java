/*
 * Stand-in for the vendor's IAIK JCE provider (not available here). The program only registers
 * it by name; it offers no services.
 */
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

public class IAIK extends Provider {

    public IAIK() {
        super("IAIK", "1.0", "Stand-in for the IAIK provider, no services");
    }

    /** Appends this provider to the installed ones. */
    public static void addAsProvider(boolean printProgressInformation) {
        int position = Security.addProvider(new IAIK());
        if (printProgressInformation) {
            System.out.println("Provider IAIK registered at position " + position);
        }
    }

    public static void addAsJDK14Provider(boolean printProgressInformation) {
        addAsProvider(printProgressInformation);
    }
}
