// Working replacement for the library net.cnki.common (not served by any registry), written from
// the app's callers: dates as text.
package net.cnki.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CnkiDate {
	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String getString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Today as "yyyy-MM-dd". */
	public static String getDateString() {
		return getDateString(new Date());
	}

	public static String getDateString(Date dt) {
		return new SimpleDateFormat("yyyy-MM-dd").format(dt);
	}
}
