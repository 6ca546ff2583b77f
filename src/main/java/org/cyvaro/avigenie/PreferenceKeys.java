package org.cyvaro.avigenie;

/**
 * Fixed names: the help pages' base address and a preferences file cleared on reset.
 */
public final class PreferenceKeys {
	/** Base address of the help pages (neo_new.htm, neo_doc.htm); ends with '/'. */
	public static final String HELP_URL = "http://localhost/help/";

	/** A preferences file of the app; AVIGenieApplication.resetPreferences clears it. */
	public static final String PREFS_NAME = "app_prefs";

	private PreferenceKeys() {
	}
}
