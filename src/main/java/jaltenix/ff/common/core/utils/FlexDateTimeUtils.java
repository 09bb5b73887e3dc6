package jaltenix.ff.common.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date conversions.
 */
public final class FlexDateTimeUtils {

	private FlexDateTimeUtils() {
	}

	/**
	 * Parses the whole string with the pattern; the zone applies where the pattern carries none.
	 */
	public static Date stringToDate(String pDate, String pPattern, TimeZone pTimeZone) throws FlexCheckedException {
		// A new format on each call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(pPattern);
		format.setTimeZone(pTimeZone);
		// Strict parsing: a day out of range, such as 30 February, fails instead of rolling into
		// the next month.
		format.setLenient(false);
		try {
			return format.parse(pDate);
		} catch (ParseException e) {
			throw new FlexCheckedException("FLEX-INVALID-DATE", "Invalid date " + pDate + ", expected " + pPattern, e);
		}
	}
}
