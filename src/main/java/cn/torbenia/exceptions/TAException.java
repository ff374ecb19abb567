package cn.torbenia.exceptions;

import cn.torbenia.common.inf.ErrorCodesInf;

/**
 * The library's checked exception: an error code (0 when none is given), a message built with
 * String.format from the trailing arguments, and an optional cause.
 */
public class TAException extends Exception {

	private static final long serialVersionUID = 7283901620154872153L;

	private int errorCode = 0;

	public TAException(String format, Object... args) {
		super(format(format, args));
	}

	public TAException(String message, Throwable cause) {
		super(message, cause);
	}

	public TAException(Throwable cause, String format, Object... args) {
		super(format(format, args), cause);
		if (cause instanceof TAException)
			this.errorCode = ((TAException) cause).errorCode;
	}

	public TAException(ErrorCodesInf errorCode, String format, Object... args) {
		super(format(format, args));
		this.errorCode = null == errorCode ? 0 : errorCode.getCode();
	}

	public TAException(Throwable cause, ErrorCodesInf errorCode, String format, Object... args) {
		super(format(format, args), cause);
		this.errorCode = null == errorCode ? 0 : errorCode.getCode();
	}

	/** data: the raw data (usually a device answer in hex) the error is about; not kept */
	public TAException(String data, Throwable cause, String format, Object... args) {
		this(cause, format, args);
	}

	public TAException(String data, ErrorCodesInf errorCode, String format, Object... args) {
		this(errorCode, format, args);
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * A pattern that does not fit its arguments is kept as it is.
	 */
	private static String format(String format, Object... args) {
		if (null == format || null == args || args.length == 0)
			return format;
		try {
			return String.format(format, args);
		} catch (Exception e) {
			return format;
		}
	}
}
