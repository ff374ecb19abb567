/*
 * Collects one HTTP/1.x response as it is read. append copies every byte into message, and builds
 * header lines in line until each LF. headerLine then takes the status code, records
 * Content-Length, and on the empty line switches to the body with remaining set. Body bytes are
 * then copied in blocks until remaining reaches zero.
 */
package cn.torbenia.net.HTTP;

import cn.torbenia.net.HTTP.inf.HttpMessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects one HTTP/1.x response: the status line and headers, then a body of Content-Length
 * bytes.
 */
public class HttpResponseHandler implements HttpMessageHandler {

	private final ByteArrayOutputStream message = new ByteArrayOutputStream();
	/** the header line being read (CR left out) */
	private final StringBuilder line = new StringBuilder();
	private boolean inHeaders = true;
	private int statusCode = -1;
	private long contentLength = -1;
	/** bytes left of the body */
	private long remaining;

	@Override
	public int append(byte[] data, int off, int len) throws IOException {
		int i = off;
		int end = off + len;
		// Stopping at completion leaves the bytes of any following message unconsumed, and the
		// returned count tells the caller where they start.
		while (i < end && !isComplete()) {
			if (!inHeaders) {
				// The cast is within range because the minimum never exceeds end - i. With
				// remaining 10 and 25 bytes left, it copies 10 and leaves 15.
				int n = (int) Math.min(remaining, end - i);
				message.write(data, i, n);
				i += n;
				remaining -= n;
				continue;
			}
			byte b = data[i++];
			message.write(b);
			if (b != '\n') {
				if (b != '\r') {
					line.append((char) (b & 0xFF));
				}
				continue;
			}
			String text = line.toString().trim();
			line.setLength(0);
			headerLine(text);
		}
		return i - off;
	}

	private void headerLine(String text) throws IOException {
		if (statusCode < 0) {
			// Empty lines ahead of the status line are skipped.
			if (text.isEmpty()) {
				return;
			}
			// The limit of 3 keeps a reason phrase with spaces in one part: "HTTP/1.1 404 Not
			// Found" gives "HTTP/1.1", "404" and "Not Found".
			String[] parts = text.split(" +", 3);
			if (!parts[0].startsWith("HTTP/") || parts.length < 2) {
				throw new IOException("Invalid HTTP status line <" + text + ">.");
			}
			try {
				statusCode = Integer.parseInt(parts[1]);
			} catch (NumberFormatException e) {
				throw new IOException("Invalid HTTP status line <" + text + ">.");
			}
			return;
		}
		if (!text.isEmpty()) {
			int colon = text.indexOf(':');
			if (colon <= 0) {
				throw new IOException("Invalid HTTP header <" + text + ">.");
			}
			if (text.substring(0, colon).trim().equalsIgnoreCase("content-length")) {
				String value = text.substring(colon + 1).trim();
				try {
					contentLength = Long.parseLong(value);
				} catch (NumberFormatException e) {
					throw new IOException("Invalid HTTP Content-Length <" + value + ">.");
				}
			}
			return;
		}
		// The empty line ends the headers.
		if (contentLength < 0) {
			throw new IOException("HTTP response without Content-Length.");
		}
		// With Content-Length 0 the response is complete at once, right after the empty line.
		remaining = contentLength;
		inHeaders = false;
	}

	@Override
	public boolean isComplete() {
		return !inHeaders && remaining == 0;
	}

	@Override
	public byte[] getMessage() {
		return message.toByteArray();
	}
}
