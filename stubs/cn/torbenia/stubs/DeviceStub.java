package cn.torbenia.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * STAND-IN for the hardware security module the driver talks to. It speaks StandardHsmDriver's
 * framing: a request is a 4-byte big-endian length of the body, msgHead, the body (2-character
 * command + data) and msgTail; the answer echoes the request's msgHead and msgTail around a body
 * of a 2-character status ("00" success) + data. Over HTTP the same msgHead + body + msgTail is
 * the body of a POST and of its response. TLS when an SSL context is set.
 * Commands: HB heartbeat, SN serial, CL cluster list (the cluster file, read on every request;
 * status "01" when there is none), SH the SHA-256 of the data; anything else gets status "99".
 * HB answers "0" or "1" (offline) and the epoch milliseconds since which it is online. While a
 * user and PIN are set, a connection logs in with AU user (answer: a random challenge) and AV
 * HmacSHA256(key PIN, challenge) before any command but HB, AU and AV ("90" before, "91" for a
 * wrong user or proof). IP eID+address keeps the client's address; CA clears the cache (counted).
 */
public class DeviceStub {

	private final String bindHost;
	private int port;
	private int headLen = 0;
	private int tailLen = 0;
	private boolean http = false;
	private SSLContext sslContext = null;
	private boolean needClientAuth = false;
	private Path clusterFile = null;
	private String serial = "";
	private volatile String user = null;
	private volatile String pin = null;
	private volatile boolean uploadRefused = false;
	private volatile boolean offline = false;
	private volatile long onlineSince = System.currentTimeMillis();
	private final List<String> uploadedAddresses = new CopyOnWriteArrayList<String>();
	private volatile ServerSocket server = null;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();

	/** port 0 takes a free port, which later restarts keep */
	public DeviceStub(String bindHost, int port) {
		this.bindHost = bindHost;
		this.port = port;
	}

	public void setMsgLengths(int headLen, int tailLen) {
		this.headLen = headLen;
		this.tailLen = tailLen;
	}

	public void setHttp(boolean http) {
		this.http = http;
	}

	public void setSslContext(SSLContext ctx, boolean needClientAuth) {
		this.sslContext = ctx;
		this.needClientAuth = needClientAuth;
	}

	public void setClusterFile(Path clusterFile) {
		this.clusterFile = clusterFile;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	/** the user and PIN a connection must log in with; null for none */
	public void setLogin(String user, String pin) {
		this.user = user;
		this.pin = pin;
	}

	/** refuse (status "92") the client address uploads */
	public void setUploadRefused(boolean uploadRefused) {
		this.uploadRefused = uploadRefused;
	}

	/** the heartbeat's offline flag; switching back online restarts the online time */
	public void setOffline(boolean offline) {
		if (this.offline && !offline)
			onlineSince = System.currentTimeMillis();
		this.offline = offline;
	}

	/** the client addresses uploaded so far */
	public List<String> getUploadedAddresses() {
		return uploadedAddresses;
	}

	public int getPort() {
		return port;
	}

	/** requests received for the command */
	public int count(String cmd) {
		AtomicInteger n = counts.get(cmd);
		return n == null ? 0 : n.get();
	}

	public synchronized void start() throws IOException {
		ServerSocket ss;
		if (sslContext == null) {
			ss = new ServerSocket();
		} else {
			ss = sslContext.getServerSocketFactory().createServerSocket();
			((SSLServerSocket) ss).setNeedClientAuth(needClientAuth);
		}
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(bindHost, port));
		port = ss.getLocalPort();
		server = ss;
		daemon(() -> accept(ss), "DeviceStub-" + port);
	}

	/** closes the listening socket and every open connection */
	public synchronized void stop() {
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
		}
		server = null;
		for (Socket s : clients) {
			close(s);
		}
		clients.clear();
	}

	private void accept(ServerSocket ss) {
		while (!ss.isClosed()) {
			try {
				Socket s = ss.accept();
				clients.add(s);
				daemon(() -> serve(s), "DeviceStub-conn-" + s.getPort());
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			Login login = new Login();
			while (true) {
				byte[] frame = http ? readHttp(in) : readFrame(in);
				if (frame == null || frame.length < headLen + tailLen)
					return;
				byte[] body = Arrays.copyOfRange(frame, headLen, frame.length - tailLen);
				byte[] answer = answer(body, login);
				ByteArrayOutputStream msg = new ByteArrayOutputStream();
				msg.write(frame, 0, headLen);
				msg.write(answer);
				msg.write(frame, frame.length - tailLen, tailLen);
				if (http) {
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
							+ msg.size() + "\r\nConnection: keep-alive\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				} else {
					int n = answer.length;
					out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
				}
				msg.writeTo(out);
				out.flush();
			}
		} catch (IOException e) {
			// the client went away, or stop() closed the connection
		} finally {
			clients.remove(s);
			close(s);
		}
	}

	/** msgHead + body + msgTail of one framed request; null at the end of the stream */
	private byte[] readFrame(DataInputStream in) throws IOException {
		int len;
		try {
			len = in.readInt();
		} catch (EOFException e) {
			return null;
		}
		byte[] frame = new byte[headLen + len + tailLen];
		in.readFully(frame);
		return frame;
	}

	/** the body of one HTTP request; null at the end of the stream */
	private byte[] readHttp(DataInputStream in) throws IOException {
		int len = 0;
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			if (line.toLowerCase().startsWith("content-length:"))
				len = Integer.parseInt(line.substring("content-length:".length()).trim());
		}
		if (line == null)
			return null;
		byte[] body = new byte[len];
		in.readFully(body);
		return body;
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0)
				return null;
			if (b != '\r')
				sb.append((char) b);
		}
		return sb.toString();
	}

	/** the login state of one connection */
	private static final class Login {
		String user;
		byte[] challenge;
		boolean done;
	}

	private byte[] answer(byte[] body, Login login) throws IOException {
		String cmd = body.length < 2 ? "" : new String(body, 0, 2, StandardCharsets.US_ASCII);
		counts.computeIfAbsent(cmd, k -> new AtomicInteger()).incrementAndGet();
		byte[] data = Arrays.copyOfRange(body, Math.min(2, body.length), body.length);
		String text = new String(data, StandardCharsets.US_ASCII);
		if (user != null && !login.done && !cmd.equals("HB") && !cmd.equals("AU") && !cmd.equals("AV"))
			return status("90");
		switch (cmd) {
		case "HB":
			return ok(((offline ? "1" : "0") + onlineSince).getBytes(StandardCharsets.US_ASCII));
		case "AU":
			login.user = text;
			login.challenge = new byte[16];
			new SecureRandom().nextBytes(login.challenge);
			return ok(login.challenge);
		case "AV":
			try {
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec((pin == null ? "" : pin).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
				login.done = login.challenge != null && user != null && user.equals(login.user)
						&& MessageDigest.isEqual(mac.doFinal(login.challenge), data);
			} catch (GeneralSecurityException e) {
				login.done = false;
			}
			login.challenge = null;
			return login.done ? ok(new byte[0]) : status("91");
		case "IP":
			if (uploadRefused || data.length < 2)
				return status("92");
			uploadedAddresses.add(text.substring(1));
			return ok(new byte[0]);
		case "CA":
			return ok(new byte[0]);
		case "SN":
			return ok(serial.getBytes(StandardCharsets.US_ASCII));
		case "CL":
			Path file = clusterFile;
			byte[] list = (file == null || !Files.isRegularFile(file)) ? new byte[0] : Files.readAllBytes(file);
			return list.length == 0 ? status("01") : ok(list);
		case "SH":
			try {
				return ok(MessageDigest.getInstance("SHA-256").digest(data));
			} catch (GeneralSecurityException e) {
				return status("98");
			}
		default:
			return status("99");
		}
	}

	private static byte[] ok(byte[] data) {
		byte[] r = Arrays.copyOf(status("00"), 2 + data.length);
		System.arraycopy(data, 0, r, 2, data.length);
		return r;
	}

	private static byte[] status(String code) {
		return code.getBytes(StandardCharsets.US_ASCII);
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}
}
