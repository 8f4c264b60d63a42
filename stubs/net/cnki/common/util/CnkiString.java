// Working replacement for the library net.cnki.common (not served by any registry), written from
// the app's callers.
package net.cnki.common.util;

public class CnkiString {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
