/*
 * Stand-in for the vendor library's key selection result with X.509 data (its other parts are
 * not available).
 */
package iaik.xml.crypto.utils;

import java.util.List;

import javax.xml.crypto.KeySelectorResult;

public interface X509KeySelectorResult extends KeySelectorResult {

    List getCertificates();

    List getCRLs();
}
