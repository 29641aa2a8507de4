/**
 * Maps short ids to UI strings for the device locale. The ids come from nextId++ in declaration
 * order (APP_TITLE 0 through EXIT_LABEL 6, count 7), so a new id must go before count. The
 * constructor upper-cases the locale and fills one static table, with English as the fallback.
 * getString reads that table, so the constructor must run first; otherwise strings is null and the
 * lookup throws NullPointerException. A null locale also throws, at toUpperCase. An id outside 0
 * to 6 gives IllegalArgumentException.
 */
final class LocaleStrings {
	private static short nextId = 0;
	public static final short APP_TITLE = nextId++;
	public static final short CAMERA_TITLE = nextId++;
	public static final short URL_LABEL = nextId++;
	public static final short ACCOUNT_LABEL = nextId++;
	public static final short PASSWORD_LABEL = nextId++;
	public static final short LOGIN_LABEL = nextId++;
	public static final short EXIT_LABEL = nextId++;
	private static short count = nextId;
	private static String[] strings;
	
	public LocaleStrings(String locale) {
		if (locale.toUpperCase().equals("ZH-CN") || locale.toUpperCase().equals("ZH")) {
		    strings = new String[count];
		    strings[APP_TITLE] = "DVR Client";
		    strings[CAMERA_TITLE] = "DVR Camera";
		    strings[URL_LABEL] = "\u8F93\u5165\u7F51\u5740";
		    strings[ACCOUNT_LABEL] = "\u8F93\u5165\u5E10\u53F7";
		    strings[PASSWORD_LABEL] = "\u8F93\u5165\u5BC6\u7801";
		    strings[LOGIN_LABEL] = "\u767B\u5F55";
		    strings[EXIT_LABEL] = "\u9000\u51FA";
		} else if (locale.toUpperCase().equals("ZH-HK")) {
		    strings = new String[count];
		    strings[APP_TITLE] = "DVR Client";
		    strings[CAMERA_TITLE] = "DVR Camera";
		    strings[URL_LABEL] = "\u8F38\u5165\u7DB2\u5740";
		    strings[ACCOUNT_LABEL] = "\u8F38\u5165\u5E33\u865F";
		    strings[PASSWORD_LABEL] = "\u8F38\u5165\u5BC6\u78BC";
		    strings[LOGIN_LABEL] = "\u767B\u9304";
		    strings[EXIT_LABEL] = "\u9000\u51FA";
		} else {
		    strings = new String[count];
		    strings[APP_TITLE] = "DVR Client";
		    strings[CAMERA_TITLE] = "DVR Camera";
		    strings[URL_LABEL] = "Camera URL";
		    strings[ACCOUNT_LABEL] = "Account";
		    strings[PASSWORD_LABEL] = "Password";
		    strings[LOGIN_LABEL] = "Enter";
		    strings[EXIT_LABEL] = "Exit";
		}
	}
	
	public static String getString(int id) {
		if(id < 0 || id >= strings.length)
			throw new IllegalArgumentException("id=" + id + " is out of bounds. max=" + strings.length);
		else
			return strings[id];
    }	
}
