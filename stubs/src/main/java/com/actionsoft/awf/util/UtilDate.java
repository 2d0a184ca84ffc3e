/*
 * Stand-in for the host platform's date helper (not served by a registry).
 */
package com.actionsoft.awf.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilDate {

	/** The date and time as yyyy-MM-dd HH:mm:ss. */
	public static String datetimeFormat(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
