/*
 * Build variants; Config selects one, and FULL adds the reports button.
 */
package cyletix.src;

public enum AppVersion {
	FULL,
	ONLY_SIGN;
}
