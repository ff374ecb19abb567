package cn.torbenia.net.HTTP;

import cn.torbenia.net.HTTP.inf.HttpMessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Collects one HTTP/1.x response: the status line and headers, then a body delimited by
 * Content-Length, by chunked transfer coding, or by the end of the connection when it has
 * neither. Responses to which no body belongs (1xx, 204, 304) end with their headers.
 */
public class HttpResponseHandler implements HttpMessageHandler {

	private static final int HEADERS = 0;
	private static final int FIXED = 1;
	private static final int CHUNK_SIZE = 2;
	private static final int CHUNK_DATA = 3;
	private static final int CHUNK_END = 4;
	private static final int TRAILER = 5;
	private static final int TO_EOF = 6;
	private static final int DONE = 7;

	private final ByteArrayOutputStream message = new ByteArrayOutputStream();
	/** the line being read in the header, chunk-size and trailer states (CR left out) */
	private final StringBuilder line = new StringBuilder();
	private int state = HEADERS;
	private int statusCode = -1;
	private long contentLength = -1;
	private boolean chunked = false;
	/** bytes left of the fixed-length body or of the current chunk */
	private long remaining;

	@Override
	public int append(byte[] data, int off, int len) throws IOException {
		int i = off;
		int end = off + len;
		while (i < end && state != DONE) {
			if (state == FIXED || state == CHUNK_DATA || state == TO_EOF) {
				int n = (state == TO_EOF) ? end - i : (int) Math.min(remaining, end - i);
				message.write(data, i, n);
				i += n;
				if (state != TO_EOF) {
					remaining -= n;
					if (remaining == 0) {
						state = (state == FIXED) ? DONE : CHUNK_END;
					}
				}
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
			switch (state) {
			case HEADERS:
				headerLine(text);
				break;
			case CHUNK_SIZE:
				int ext = text.indexOf(';');
				String size = (ext >= 0 ? text.substring(0, ext) : text).trim();
				try {
					remaining = Long.parseLong(size, 16);
				} catch (NumberFormatException e) {
					throw new IOException("Invalid HTTP chunk size <" + text + ">.");
				}
				if (remaining < 0) {
					throw new IOException("Invalid HTTP chunk size <" + text + ">.");
				}
				state = (remaining == 0) ? TRAILER : CHUNK_DATA;
				break;
			case CHUNK_END:
				if (!text.isEmpty()) {
					throw new IOException("Missing line end after an HTTP chunk.");
				}
				state = CHUNK_SIZE;
				break;
			case TRAILER:
				if (text.isEmpty()) {
					state = DONE;
				}
				break;
			default:
				break;
			}
		}
		return i - off;
	}

	private void headerLine(String text) throws IOException {
		if (statusCode < 0) {
			// Empty lines ahead of the status line are skipped.
			if (text.isEmpty()) {
				return;
			}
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
			String name = text.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = text.substring(colon + 1).trim();
			if (name.equals("content-length")) {
				try {
					contentLength = Long.parseLong(value);
				} catch (NumberFormatException e) {
					throw new IOException("Invalid HTTP Content-Length <" + value + ">.");
				}
			} else if (name.equals("transfer-encoding")) {
				chunked = value.toLowerCase(Locale.ROOT).contains("chunked");
			}
			return;
		}
		// The empty line ends the headers.
		if (statusCode / 100 == 1 || statusCode == 204 || statusCode == 304) {
			state = DONE;
		} else if (chunked) {
			state = CHUNK_SIZE;
		} else if (contentLength >= 0) {
			remaining = contentLength;
			state = (remaining == 0) ? DONE : FIXED;
		} else {
			state = TO_EOF;
		}
	}

	@Override
	public boolean isComplete() {
		return state == DONE;
	}

	@Override
	public boolean endOfStream() {
		if (state == TO_EOF) {
			state = DONE;
		}
		return state == DONE;
	}

	@Override
	public byte[] getMessage() {
		return message.toByteArray();
	}
}
