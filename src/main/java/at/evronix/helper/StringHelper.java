package at.evronix.helper;

import java.util.regex.Pattern;

public final class StringHelper {

	/** Up to 20 letters, digits and the special characters -_+*#.()/%!"$\=?:,;{[]}~<>| */
	private static final Pattern REFERENCE = Pattern.compile("[A-Za-z0-9\\-_+*#.()/%!\"$\\\\=?:,;{\\[\\]}~<>|]{0,20}");

	private StringHelper() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Replaces the characters from start (inclusive) to end (exclusive) that s has by mask. */
	public static String maskString(String s, int start, int end, char mask) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s);
		for (int i = Math.max(0, start); i < Math.min(end, s.length()); i++) {
			sb.setCharAt(i, mask);
		}
		return sb.toString();
	}

	/** Whether the terminal accepts reference as a receipt number; null or empty means none. */
	public static boolean checkReference(String reference) {
		return reference == null || REFERENCE.matcher(reference).matches();
	}
}
