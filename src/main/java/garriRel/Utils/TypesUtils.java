/*
 * Both checks look at the whole string and return false for null, so a caller can test a raw value
 * before converting it.
 */
package garriRel.Utils;

/**
 * Tells which type a configuration value written as text has.
 */
public class TypesUtils {

	/**
	 * True only for plain decimals such as "12", "-3" or "0.5": hex colours ("0xFF000000"),
	 * exponents ("1e5"), "NaN" and suffixed numbers ("12f") stay text.
	 */
	public static boolean isNumeric(String s) {
		// matches must cover the whole string, so "12.", ".5" and "+3" are also false.
		return s != null && s.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * True for "true" or "false", in any case.
	 */
	public static boolean isBoolean(String s) {
		return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s);
	}
}
