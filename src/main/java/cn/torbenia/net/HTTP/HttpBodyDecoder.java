package cn.torbenia.net.HTTP;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Takes the body out of a raw HTTP message.
 */
public class HttpBodyDecoder {

	private HttpBodyDecoder() {
	}

	/**
	 * The body of a raw HTTP message: what follows the header block, limited by Content-Length.
	 *
	 * @param httpBytes the raw message (status line, headers, body)
	 * @return the body; null when the message is null, has no end of headers or has an empty body
	 */
	public static byte[] removeHead(byte[] httpBytes) {
		if (httpBytes == null) {
			return null;
		}
		int bodyStart = -1;
		for (int i = 0; i < httpBytes.length; i++) {
			if (httpBytes[i] != '\n') {
				continue;
			}
			if (i + 1 < httpBytes.length && httpBytes[i + 1] == '\n') {
				bodyStart = i + 2;
				break;
			}
			if (i + 2 < httpBytes.length && httpBytes[i + 1] == '\r' && httpBytes[i + 2] == '\n') {
				bodyStart = i + 3;
				break;
			}
		}
		if (bodyStart < 0) {
			return null;
		}
		long contentLength = -1;
		String head = new String(httpBytes, 0, bodyStart, StandardCharsets.ISO_8859_1);
		for (String line : head.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("content-length")) {
				try {
					contentLength = Long.parseLong(line.substring(colon + 1).trim());
				} catch (NumberFormatException e) {
					contentLength = -1;
				}
			}
		}
		int end = httpBytes.length;
		if (contentLength >= 0 && contentLength < end - bodyStart) {
			end = bodyStart + (int) contentLength;
		}
		byte[] body = Arrays.copyOfRange(httpBytes, bodyStart, end);
		return body.length == 0 ? null : body;
	}
}
