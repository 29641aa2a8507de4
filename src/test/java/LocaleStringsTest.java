/*
 * Constructing LocaleStrings selects a static label set: zh and ZH-cn share one label, zh-HK has
 * another, fr falls back to English, and indexes past EXIT_LABEL throw IllegalArgumentException.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LocaleStringsTest {
	@Test
	public void picksTheSetByLocale() {
		String[] locales = { "zh", "ZH-cn", "zh-HK", "fr" };
		String[] logins = { "\u767B\u5F55", "\u767B\u5F55", "\u767B\u9304", "Enter" };
		for (int i = 0; i < 4; i++) {
			new LocaleStrings(locales[i]);
			assertEquals(logins[i], LocaleStrings.getString(LocaleStrings.LOGIN_LABEL));
		}
		try {
			LocaleStrings.getString(LocaleStrings.EXIT_LABEL + 1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
