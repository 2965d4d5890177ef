/*
 * Null-tolerant string tests, lenient number parsing, string joining and small Android helpers.
 */
package com.resursivepizza.shared;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collection;

public class Util {
	public static boolean eq(String a, String b) {
		// Two nulls count as equal, and a null never equals a non-null.
		return a == null ? b == null : a.equals(b);
	}

	public static boolean ceq(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean cne(String a, String b) {
		return !ceq(a, b);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isSpace(String s) {
		// A null string, or one of only whitespace, counts as space.
		return s == null || s.trim().length() == 0;
	}

	public static boolean hasContent(String s) {
		return !isSpace(s);
	}

	public static int stringToInt(String s) {
		try {
			// Null, blank or non-numeric input gives 0, so a failure cannot be told apart from
			// "0"; " 42 " gives 42.
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static float stringToFloat(String s) {
		try {
			// Any parse failure, including null, gives 0.0f.
			return Float.parseFloat(s.trim());
		} catch (RuntimeException e) {
			return 0.0f;
		}
	}

	public static String intToString(int i) {
		return Integer.toString(i);
	}

	public static String longToString(long l) {
		return Long.toString(l);
	}

	public static boolean isNumeric(String s) {
		// Accepts an optional minus, digits and an optional fraction: "-3.5" passes, while "+1",
		// ".5" and "1." fail.
		return hasContent(s) && s.trim().matches("-?\\d+(\\.\\d+)?");
	}

	public static String right(String s, int n) {
		if (s == null) return "";
		// When n is at least the length, the whole string is returned: right("abc", 5) is "abc"
		// and right("abc", 2) is "bc".
		return s.length() <= n ? s : s.substring(s.length() - n);
	}

	/** Joins part to s with sep between them; empty parts add nothing. */
	public static String append(String s, String sep, String part) {
		if (isEmpty(part)) return s;
		// append("", ", ", "a") gives "a", and append("a", ", ", "b") gives "a, b".
		return isEmpty(s) ? part : s + sep + part;
	}

	public static String flatten(Collection<String> items, String sep) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			// The separator goes only between items, but empty items still get one, so ["a", "",
			// "b"] with "," gives "a,,b".
			if (sb.length() > 0) sb.append(sep);
			sb.append(item);
		}
		return sb.toString();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	public static long getTicks() {
		// Wall-clock time, which moves if the device clock is changed.
		return System.currentTimeMillis();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getCopyright(int firstYear) {
		// The closing year comes from the device's current date.
		return "Copyright " + firstYear + "-" + Calendar.getInstance().get(Calendar.YEAR);
	}

	public static void addLinkMovementMethod(TextView textView) {
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
