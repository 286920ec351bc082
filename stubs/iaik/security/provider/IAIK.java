/*
 * Stand-in for the vendor's IAIK JCE provider (not available here). The program only registers
 * it by name; it offers no services.
 */
package iaik.security.provider;

import java.security.Provider;

public class IAIK extends Provider {

    public IAIK() {
        super("IAIK", "1.0", "Stand-in for the IAIK provider, no services");
    }
}
