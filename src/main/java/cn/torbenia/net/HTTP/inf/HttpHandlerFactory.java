package cn.torbenia.net.HTTP.inf;

/**
 * Makes a fresh {@link HttpMessageHandler} for every message read.
 */
public interface HttpHandlerFactory {

	HttpMessageHandler create();
}
