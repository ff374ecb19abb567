package cn.torbenia.net;

import cn.com.torbenia.security.jsse.TaGmJsseProvider;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.net.HTTP.HttpResponseHandler;
import cn.torbenia.net.HTTP.inf.HttpHandlerFactory;
import cn.torbenia.net.HTTP.inf.HttpMessageHandler;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * 超级密码机连接<br>
 * One connection to a device: plain TCP or HTTP, or TLS (TLSv1.2, TLSv1.3, HTTPS, HTTPS_DOUBLE,
 * GMSSL, GMSSL_DOUBLE) with the given key and trust managers. A TSocket built around a caller's
 * socket never closes that socket.
 */
public class TSocket {

	public static enum PROTOCOL {
		TCP("TCP"),
		TLSv1_2("TLSv1.2"),
		TLSv1_3("TLSv1.3"),
		HTTP("HTTP"),
		HTTPS("HTTPS"),
		HTTPS_DOUBLE("HTTPS_DOUBLE"),
		GMSSL("GMSSL"),
		GMSSL_DOUBLE("GMSSL_DOUBLE");

		/** the protocol name as configured (socketProtocol) */
		public final String name;

		PROTOCOL(String name) {
			this.name = name;
		}

		/** The protocol with this configured name (case ignored), null when there is none. */
		static PROTOCOL of(String name) {
			for (PROTOCOL p : values()) {
				if (p.name.equalsIgnoreCase(name)) {
					return p;
				}
			}
			return null;
		}
	}

	/** the provider of the SSL context used last, null while only plain sockets were made */
	public static volatile Provider provider = null;

	/** the connected socket (an SSLSocket for the TLS protocols) */
	public Socket rawSocket;
	/** 连接超时 毫秒 */
	public int connTimeout;
	/** 读写超时 毫秒 */
	public int readTimeout;
	/** the cipher suites enabled on an SSL socket, null for a plain one */
	public String[] cipherSuites = null;
	/** makes the handler that readHttpResponse fills */
	public HttpHandlerFactory httpHandlerFactory = HttpResponseHandler::new;

	private final String protocol;
	/** false when the socket belongs to a caller and must not be closed here */
	private final boolean owned;
	private volatile boolean valid = true;
	private volatile boolean closed = false;
	/** bytes read past the end of the last HTTP response */
	private byte[] pending = null;

	/**
	 * Connects to a device.
	 *
	 * @param protocol     one of the {@link PROTOCOL} names; TCP when null or empty
	 * @param cipherSuites comma-separated cipher suites to enable on a TLS socket; the context's
	 *                     defaults when null or empty
	 * @param connTimeout  connect timeout in milliseconds
	 * @param readTimeout  read timeout (SO_TIMEOUT) in milliseconds
	 * @throws TAException FRMERR_SOCKET_CONNECT with the IOException as cause when the connection or
	 *                     the handshake fails, FRMERR_SOCKET_CREATE when the protocol is unknown or
	 *                     its SSL context cannot be made
	 */
	public TSocket(String protocol, String cipherSuites, String host, int port, int connTimeout,
			int readTimeout, KeyManager[] keyManagers, TrustManager[] trustManagers) throws TAException {
		this.protocol = (protocol == null || protocol.isEmpty()) ? PROTOCOL.TCP.name : protocol;
		this.connTimeout = connTimeout;
		this.readTimeout = readTimeout;
		this.owned = true;

		PROTOCOL kind = PROTOCOL.of(this.protocol);
		if (kind == null) {
			throw new TAException(ErrorCodes.FRMERR_SOCKET_CREATE, "Unsupported socket protocol <%s>.", this.protocol);
		}
		SSLContext context = null;
		if (kind != PROTOCOL.TCP && kind != PROTOCOL.HTTP) {
			context = createContext(kind, keyManagers, trustManagers);
		}

		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), connTimeout);
			socket.setSoTimeout(readTimeout);
			socket.setTcpNoDelay(true);
			if (context != null) {
				SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
				socket = ssl;
				String[] suites = splitSuites(cipherSuites);
				if (suites != null) {
					ssl.setEnabledCipherSuites(suites);
				}
				ssl.startHandshake();
				this.cipherSuites = ssl.getEnabledCipherSuites();
				TSocket.provider = context.getProvider();
			}
		} catch (IOException | IllegalArgumentException e) {
			try {
				socket.close();
			} catch (IOException e1) {
			}
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to <%s:%d> over %s failed: %s", host, port, this.protocol, e.getMessage());
		}
		this.rawSocket = socket;
	}

	/**
	 * Wraps a caller's connected socket as a TCP connection. The socket stays the caller's:
	 * {@link #close()} does not close it.
	 *
	 * @throws SocketException when the socket is null, not connected or closed
	 */
	public TSocket(Socket socket) throws SocketException {
		if (socket == null || !socket.isConnected() || socket.isClosed()) {
			throw new SocketException("The given socket is not connected.");
		}
		this.protocol = PROTOCOL.TCP.name;
		this.owned = false;
		this.rawSocket = socket;
		this.connTimeout = 0;
		this.readTimeout = socket.getSoTimeout();
		if (socket instanceof SSLSocket) {
			this.cipherSuites = ((SSLSocket) socket).getEnabledCipherSuites();
		}
	}

	private static SSLContext createContext(PROTOCOL kind, KeyManager[] keyManagers, TrustManager[] trustManagers)
			throws TAException {
		try {
			SSLContext context;
			switch (kind) {
			case TLSv1_2:
			case TLSv1_3:
				context = SSLContext.getInstance(kind.name);
				break;
			case GMSSL:
			case GMSSL_DOUBLE:
				context = SSLContext.getInstance("GMSSL", gmProvider());
				break;
			default:
				context = SSLContext.getInstance("TLS");
				break;
			}
			context.init(keyManagers, trustManagers, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CREATE, "Cannot create the SSL context for <%s>: %s",
					kind.name, e.getMessage());
		}
	}

	/** The registered GMSSL JSSE provider; one is registered when none is. */
	private static synchronized Provider gmProvider() {
		for (Provider p : Security.getProviders()) {
			if (p instanceof TaGmJsseProvider) {
				return p;
			}
		}
		Provider p = new TaGmJsseProvider();
		Security.addProvider(p);
		return p;
	}

	private static String[] splitSuites(String cipherSuites) {
		if (cipherSuites == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (String s : cipherSuites.split(",")) {
			if (!s.trim().isEmpty()) {
				list.add(s.trim());
			}
		}
		return list.isEmpty() ? null : list.toArray(new String[0]);
	}

	/** Closes the connection (a caller's socket is only marked closed). Repeated calls do nothing. */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		valid = false;
		if (owned && rawSocket != null) {
			try {
				rawSocket.close();
			} catch (Exception e) {
			}
		}
	}

	public boolean isValid() {
		return valid && !closed;
	}

	public void setValid() {
		valid = true;
	}

	public void setInvalid() {
		valid = false;
	}

	/** @return true when the socket is valid, connected and neither side of it is closed */
	public boolean isUsable() {
		return isValid() && rawSocket != null && rawSocket.isConnected() && !rawSocket.isClosed()
				&& !rawSocket.isInputShutdown() && !rawSocket.isOutputShutdown();
	}

	public InputStream getInputStream() throws IOException {
		if (closed) {
			throw new IOException("Socket is closed.");
		}
		return rawSocket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		if (closed) {
			throw new IOException("Socket is closed.");
		}
		return rawSocket.getOutputStream();
	}

	public String getProtocol() {
		return protocol;
	}

	/** Stores the timeouts; the caller sets SO_TIMEOUT on rawSocket itself. */
	public void setTimeouts(int connTimeout, int readTimeout) {
		this.connTimeout = connTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * Reads one whole HTTP response from the connection.
	 *
	 * @param handler a fresh handler that tells when the response is complete
	 * @return the raw bytes of the response (status line, headers, body)
	 * @throws IOException when the connection ends before the response is complete, the read times
	 *                     out or the response is malformed
	 */
	public byte[] readHttpResponse(HttpMessageHandler handler) throws IOException {
		InputStream in = getInputStream();
		if (pending != null) {
			byte[] data = pending;
			pending = null;
			if (feed(handler, data, data.length)) {
				return handler.getMessage();
			}
		}
		byte[] buf = new byte[8192];
		while (true) {
			int n = in.read(buf);
			if (n < 0) {
				throw new EOFException("Connection closed before the HTTP response was complete.[" + this + "]");
			}
			if (feed(handler, buf, n)) {
				return handler.getMessage();
			}
		}
	}

	/** Hands data to the handler, keeps what lies past the end of the message, tells if it is complete. */
	private boolean feed(HttpMessageHandler handler, byte[] data, int len) throws IOException {
		int used = handler.append(data, 0, len);
		if (used < len) {
			pending = Arrays.copyOfRange(data, used, len);
		}
		return handler.isComplete();
	}

	@Override
	public String toString() {
		if (rawSocket == null) {
			return "TSocket[" + protocol + "]";
		}
		return "TSocket[" + rawSocket.getLocalSocketAddress() + " -> " + rawSocket.getRemoteSocketAddress()
				+ ", " + protocol + (closed ? ", closed" : "") + "]";
	}
}
