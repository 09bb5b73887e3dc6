package jaltenix.ff.common.core.utils;

/**
 * Common string checks.
 */
public final class FlexCommonUtils {

	private FlexCommonUtils() {
	}

	/**
	 * True when the string is null or blank.
	 */
	public static boolean isEmpty(String pValue) {
		// Whitespace-only counts as empty, so " " and "\t" both give true.
		return pValue == null || pValue.isBlank();
	}

	public static boolean isNotEmpty(String pValue) {
		return !isEmpty(pValue);
	}
}
