/*
 * Checks the order getUserLocale follows: the l parameter first, then the BOF_Locale session
 * attribute, then the Accept-Language header.
 */
package bof.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

import bof.Fakes;

public class CommonUtilTest {

	private Locale locale(String l, String sessionLocale, String acceptLanguage) {
		Fakes f = new Fakes();
		f.params.put("l", l);
		f.sessionAttributes.put("BOF_Locale", sessionLocale);
		f.headers.put("Accept-Language", acceptLanguage);
		return CommonUtil.getInstance().getUserLocale(f.request());
	}

	@Test
	public void resolvesUserLocaleByParameterSessionThenHeader() {
		assertEquals(Locale.ENGLISH, locale("en", "zhCN", "zh-CN"));
		assertEquals(Locale.CHINA, locale(null, "zhCN", "en-US"));
		assertEquals(Locale.ENGLISH, locale(null, null, "en-US,en"));
		assertEquals(Locale.CHINA, locale(null, null, "zh-CN"));
		// An l value it does not know, fr here, gives the China locale rather than falling through
		// to the en-US header.
		assertEquals(Locale.CHINA, locale("fr", null, "en-US"));
	}
}
