/*
 * Supported certificate sources, each pairing a display name with one CertFromCard object created
 * when the enum is initialized.
 */
package cyletix.src;

import cyletix.src.certs.CertFromCard;
import cyletix.src.certs.CertFromCard_CERTUM;
import cyletix.src.certs.CertFromCard_KIR;
import cyletix.src.certs.CertFromCard_Sigillum;

public enum CertType {
	KIR("KIR", new CertFromCard_KIR()),
	CERTUM("Certum", new CertFromCard_CERTUM()),
	SIGILLUM("Sigillum/PWPW", new CertFromCard_Sigillum());

	private String certName;
	private CertFromCard certFromCard;
	
	CertType(String aCertName, CertFromCard aCertFromCard) {
		certName = aCertName;
		certFromCard = aCertFromCard;
	}

	/**
	 * All callers asking the same constant receive that same object.
	 */
	public CertFromCard getCertFromCard() {
		return certFromCard;
	}

	public String getCertName() {
		return certName;
	}

}
