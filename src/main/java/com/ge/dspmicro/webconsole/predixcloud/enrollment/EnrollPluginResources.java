/*
 * Serves the enroll plugin's user-facing texts from one shared resource bundle named after this
 * class, filling placeholders with MessageFormat.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of the enroll plugin, read from EnrollPluginResources.properties.
 */
public final class EnrollPluginResources {
	private static final EnrollPluginResources INSTANCE = new EnrollPluginResources();

	/**
	 * The bundle is loaded once, for the default locale, when the class initializes.
	 */
	private final ResourceBundle bundle = ResourceBundle.getBundle(EnrollPluginResources.class.getName());

	public static EnrollPluginResources getInstance() {
		return INSTANCE;
	}

	/** The text for key, with its {0}-style arguments filled in. */
	public String getString(String key, Object... args) {
		// An unknown key throws MissingResourceException. MessageFormat treats single quotes as
		// escapes.
		return MessageFormat.format(bundle.getString(key), args);
	}
}
