package cn.torbenia.common;

import cn.torbenia.common.inf.ErrorCodesInf;

/**
 * Framework error codes. The numeric code is what TAException.getErrorCode returns and what
 * getInstance looks up.
 */
public enum ErrorCodes implements ErrorCodesInf {
	/** socket creation or exchange failed */
	FRMERR_SOCKET(0x0101),
	/** connecting to the device failed */
	FRMERR_SOCKET_CONNECT(0x0102),
	/** no free socket within the wait time */
	FRMERR_SOCKET_TIMEOUT(0x0103),
	/** no usable device */
	FRMERR_SOCKET_NODEVICE(0x0104),
	/** the device host answers but its port does not */
	FRMERR_SOCKET_SERVERPORT(0x0105),
	/** the connection set could not be created */
	FRMERR_SOCKET_CREATE(0x0106),
	/** a configuration value is missing or invalid */
	FRMERR_CONFIG_PARAMETER(0x0201);

	private final int code;

	ErrorCodes(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}

	/**
	 * Returns the constant with this code, or null when no constant has it.
	 */
	public static ErrorCodes getInstance(int code) {
		for (ErrorCodes ec : values()) {
			if (ec.code == code)
				return ec;
		}
		return null;
	}
}
