/*
 * Document gateways the signed declarations can be sent to, each pairing the Polish text of its
 * button with the address of its service. The system property gate.url, when set, replaces the
 * address of every gate (e.g. the local gateway stand-in).
 */
package cyletix.src;

public enum GateType {
	TEST("Bramka testowa", "https://test-bramka.edeklaracje.gov.pl/uslugi/dokumenty"),
	PRODUCTION("Bramka produkcyjna", "https://bramka.e-deklaracje.mf.gov.pl/uslugi/dokumenty");

	private String description;
	private String url;

	GateType(String aDescription, String aUrl) {
		description = aDescription;
		url = aUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return System.getProperty("gate.url", url);
	}

}
