package cn.torbenia.net.HTTP.inf;

import java.io.IOException;

/**
 * Collects the bytes of one HTTP message as they are read from a connection and tells when the
 * message is complete.
 */
public interface HttpMessageHandler {

	/**
	 * Takes the next bytes read from the connection.
	 *
	 * @return how many of the given bytes belong to the message; fewer than len only once the
	 *         message is complete (the rest belongs to whatever follows it)
	 * @throws IOException when the bytes are not a well-formed HTTP message
	 */
	int append(byte[] data, int off, int len) throws IOException;

	/** @return true once the whole message has been taken */
	boolean isComplete();

	/** @return the raw bytes taken so far: status line, headers and body as they came */
	byte[] getMessage();
}
