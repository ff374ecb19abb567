package cn.torbenia.kits;

/**
 * Conversions of binary data into printable forms.
 */
public class Forms {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex, two characters a byte; null gives an empty string.
	 */
	public static String byteToHexString(byte[] data) {
		if (null == data)
			return "";
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
			out[2 * i + 1] = HEX[data[i] & 0x0F];
		}
		return new String(out);
	}
}
