/*
 * Stand-in for the XML Encryption API draft (javax.xml.crypto.enc), which never shipped and no
 * registry serves. Only the members that the iaik.xml.crypto fragments call.
 */
package javax.xml.crypto.enc.keyinfo;

import javax.xml.crypto.XMLStructure;

/** The xenc:AgreementMethod element of a KeyInfo. */
public interface AgreementMethod extends XMLStructure {
}
