package cn.torbenia.net.HTTP;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Takes the body out of a raw HTTP message.
 */
public class HttpBodyDecoder {

	private HttpBodyDecoder() {
	}

	/**
	 * The body of a raw HTTP message: what follows the header block, limited by Content-Length,
	 * or de-chunked when the message uses chunked transfer coding.
	 *
	 * @param httpBytes the raw message (status line, headers, body)
	 * @return the body; null when the message is null, has no end of headers or has an empty body
	 * @throws IllegalArgumentException when the chunked coding is malformed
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
		boolean chunked = false;
		long contentLength = -1;
		String head = new String(httpBytes, 0, bodyStart, StandardCharsets.ISO_8859_1);
		for (String line : head.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = line.substring(colon + 1).trim();
			if (name.equals("transfer-encoding")) {
				chunked = value.toLowerCase(Locale.ROOT).contains("chunked");
			} else if (name.equals("content-length")) {
				try {
					contentLength = Long.parseLong(value);
				} catch (NumberFormatException e) {
					contentLength = -1;
				}
			}
		}
		byte[] body;
		if (chunked) {
			body = dechunk(httpBytes, bodyStart);
		} else {
			int end = httpBytes.length;
			if (contentLength >= 0 && contentLength < end - bodyStart) {
				end = bodyStart + (int) contentLength;
			}
			body = Arrays.copyOfRange(httpBytes, bodyStart, end);
		}
		return body.length == 0 ? null : body;
	}

	private static byte[] dechunk(byte[] data, int pos) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			int lineEnd = indexOf(data, (byte) '\n', pos);
			if (lineEnd < 0) {
				throw new IllegalArgumentException("Truncated HTTP chunk size line.");
			}
			String sizeLine = new String(data, pos, lineEnd - pos, StandardCharsets.ISO_8859_1);
			int ext = sizeLine.indexOf(';');
			sizeLine = (ext >= 0 ? sizeLine.substring(0, ext) : sizeLine).trim();
			int size;
			try {
				size = Integer.parseInt(sizeLine, 16);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid HTTP chunk size <" + sizeLine + ">.");
			}
			pos = lineEnd + 1;
			if (size == 0) {
				return out.toByteArray();
			}
			if (size < 0 || size > data.length - pos) {
				throw new IllegalArgumentException("HTTP chunk of " + size + " bytes exceeds the message.");
			}
			out.write(data, pos, size);
			pos += size;
			// The line end after the chunk data.
			if (pos < data.length && data[pos] == '\r') {
				pos++;
			}
			if (pos < data.length && data[pos] == '\n') {
				pos++;
			} else {
				throw new IllegalArgumentException("Missing line end after an HTTP chunk.");
			}
		}
	}

	private static int indexOf(byte[] data, byte b, int from) {
		for (int i = from; i < data.length; i++) {
			if (data[i] == b) {
				return i;
			}
		}
		return -1;
	}
}
