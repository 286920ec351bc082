/*
 * Fixed build setting; FULL makes the button panel include reports.
 */
package cyletix.src;

public class Config {
	public static final AppVersion APP_VERSION = AppVersion.FULL;
	
	private Config(){
	}
}
