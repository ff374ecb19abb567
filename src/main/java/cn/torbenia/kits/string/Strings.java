package cn.torbenia.kits.string;

/**
 * String checks shared by the configuration readers.
 */
public class Strings {

	/**
	 * True for null or a string of blanks only.
	 */
	public static boolean isNull(String str) {
		return null == str || str.trim().length() == 0;
	}
}
