/*
 * removeSuffix strips the suffix once when present, so ("report.pdf", ".pdf") gives "report"; any
 * other input comes back unchanged.
 */
package strings;

/**
 * String helpers.
 */
public final class StringUtils {
	private StringUtils() {
	}

	public static String removeSuffix(String s, String suffix) {
		return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}
}
