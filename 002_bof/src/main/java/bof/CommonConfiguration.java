package bof;

import java.util.Locale;

/**
 * Settings common to the whole server. The default locale of the user interface is the system property
 * bof.locale ("en" or "zh_CN"), Chinese when it is not set.
 */
public class CommonConfiguration {

	private static final CommonConfiguration instance = new CommonConfiguration();

	private final Locale locale;

	private CommonConfiguration() {
		String l = System.getProperty("bof.locale", "zh_CN");
		locale = "en".equals(l) ? Locale.ENGLISH : Locale.CHINA;
	}

	public static CommonConfiguration getInstance() {
		return instance;
	}

	public Locale getLocale() {
		return locale;
	}
}
