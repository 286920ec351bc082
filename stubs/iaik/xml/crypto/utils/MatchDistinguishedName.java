/*
 * Stand-in for the vendor library's distinguished name comparison (its other parts are not
 * available), handing on to the canonical form of javax.security.auth.x500.X500Principal.
 */
package iaik.xml.crypto.utils;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class MatchDistinguishedName {

    /** True if both name the same distinguished name; a name that does not parse matches none. */
    public static boolean equals(Principal principal, String name) {
        if (principal == null || name == null) {
            return false;
        }
        try {
            return new X500Principal(principal.getName()).equals(new X500Principal(name));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
