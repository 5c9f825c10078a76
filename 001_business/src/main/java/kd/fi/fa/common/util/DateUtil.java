/*
 * Date helpers built on Calendar in the JVM's default time zone: day-level comparison, month and
 * year bounds, field reads and fixed string formats.
 */
package kd.fi.fa.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * A new formatter per call, so no SimpleDateFormat instance is shared between threads.
	 */
	public static SimpleDateFormat getLongDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public static String formatToString(Date date) {
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 按日比较（忽略时分秒），空日期最小
	 */
	public static int compareDate(Date a, Date b) {
		if (a == null || b == null) {
			// Two nulls compare equal; a single null sorts before any date.
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		// Both sides are cut to midnight, so 08:00 and 23:00 on the same day compare as 0.
		return Integer.signum(getCurrentDayStart(a).compareTo(getCurrentDayStart(b)));
	}

	public static int compareShortDate(Date a, Date b) {
		return compareDate(a, b);
	}

	public static Date getCurrentDayStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static Date getMinDateOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(getCurrentDayStart(date));
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	/**
	 * 当月最后一天 23:59:59.999
	 */
	public static Date getMaxDateOfMonth(Date date) {
		// Example: 2024-02-10 becomes 2024-02-01 00:00, then 2024-03-01 00:00, and minus 1 ms
		// gives 2024-02-29 23:59:59.999.
		Calendar c = Calendar.getInstance();
		c.setTime(getMinDateOfMonth(date));
		c.add(Calendar.MONTH, 1);
		c.add(Calendar.MILLISECOND, -1);
		return c.getTime();
	}

	public static Date getMinDateOfYear(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(getMinDateOfMonth(date));
		// Gives January 1 at midnight of the date's year.
		c.set(Calendar.MONTH, Calendar.JANUARY);
		return c.getTime();
	}

	public static int getDateField(Date date, int field) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Field codes are Calendar's own, so MONTH comes back zero-based.
		return c.get(field);
	}
}
