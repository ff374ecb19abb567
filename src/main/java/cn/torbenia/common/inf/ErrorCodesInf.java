package cn.torbenia.common.inf;

/**
 * An error code with its numeric value, as carried by TAException and written by the logger.
 */
public interface ErrorCodesInf {

	int getCode();
}
