package cn.torbenia.net;

import static org.junit.jupiter.api.Assertions.*;

import cn.com.torbenia.security.jce.TaGmJceProvider;
import cn.com.torbenia.security.jsse.TaGmJsseProvider;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.net.event.DeviceListener;
import cn.torbenia.stubs.DeviceStub;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** StandardHsmDriver against the device stand-in on 127.0.0.1. */
class DriverTest {

	private static final String HOST = "127.0.0.1";
	private static final char[] PASSWORD = "changeit".toCharArray();

	@TempDir
	static Path dir;
	/** a key pair with a self-signed certificate, made by keytool */
	private static Path keyStoreFile;

	private final List<DeviceStub> stubs = new ArrayList<DeviceStub>();
	private final List<HsmDriver> drivers = new ArrayList<HsmDriver>();

	@BeforeAll
	static void makeKeyStore() throws Exception {
		// A 256-bit EC key valid for two days, with store and key password "changeit", which
		// matches PASSWORD.
		keyStoreFile = dir.resolve("device.p12");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "device", "-keyalg", "EC", "-keysize", "256", "-dname", "CN=device",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(),
				"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
	}

	@AfterEach
	void tearDown() {
		drivers.forEach(HsmDriver::finalize);
		stubs.forEach(DeviceStub::stop);
	}

	private DeviceStub startStub(DeviceStub stub) throws Exception {
		// Every stub reports the same serial, so getSerial can be checked against "SN-4711".
		stub.setSerial("SN-4711");
		stub.start();
		stubs.add(stub);
		return stub;
	}

	private StandardHsmDriver driver() {
		StandardHsmDriver d = new StandardHsmDriver("SJJ1507", null);
		drivers.add(d);
		return d;
	}

	/**
	 * Defaults are loopback, 3000 ms connect and read timeouts, and heartbeat off. Extra arguments
	 * are name/value pairs applied afterwards, so config(p, 3, "ifHeart", "yes",
	 * "heartBeatInterval", 1) overrides ifHeart. An odd count of extras would read past the array.
	 */
	private static Map<String, Object> config(int port, int linkNum, Object... more) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("host", HOST);
		m.put("port", port);
		m.put("linkNum", linkNum);
		m.put("connTimeout", 3000);
		m.put("readTimeout", 3000);
		m.put("ifHeart", "no");
		for (int i = 0; i < more.length; i += 2)
			m.put((String) more[i], more[i + 1]);
		return m;
	}

	private static byte[] cmd(String cmd, String data) {
		return (cmd + data).getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] sha256(String data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.US_ASCII));
	}

	private static void await(BooleanSupplier condition, String what) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Unlike the other tests' await, this one checks the deadline with fail, and the
			// message names what was awaited.
			if (System.currentTimeMillis() > deadline)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	@Test
	void connectBuildsPoolsAndHeartbeatRuns() throws Exception {
		DeviceStub stub = startStub(new DeviceStub(HOST, 0));
		StandardHsmDriver d = driver();
		// Three links with a heartbeat every 1 (interval unit as the driver reads it). The pool is
		// expected to hold three sockets right after connect.
		d.connectWithConfig(config(stub.getPort(), 3, "ifHeart", "yes", "heartBeatInterval", 1));
		assertEquals(3, d.socketPool.size());
		// every new pooled socket is checked by a heartbeat, then the monitor keeps beating
		int beats = stub.count("HB");
		assertTrue(beats >= 3, "beats " + beats);
		await(() -> stub.count("HB") > beats, "the heartbeat thread");
		assertTrue(d.isOnline());

		StandardHsmDriver p = driver();
		// a negative linkNum counts as positive
		p.connectWithParams(HOST, stub.getPort(), "TCP", null, 3000, 3000, -3, null, null, "no");
		assertEquals(3, p.socketPool.size());

		StandardHsmDriver f = driver();
		// Connects f from d's settings and returns f's new pool, the same object as f.socketPool,
		// with two sockets.
		SocketPool<TSocket> pool = f.connectFromDriver(HOST, stub.getPort(), 3000, 2, d, null, null, null, null,
				null, null, null, "no");
		assertSame(f.socketPool, pool);
		assertEquals(2, pool.size());
		assertArrayEquals(sha256("from driver"), f.sendMessage(cmd("SH", "from driver")));
	}

	@Test
	void reconnectReplacesThePoolAndTheMonitor() throws Exception {
		DeviceStub stub = startStub(new DeviceStub(HOST, 0));
		StandardHsmDriver d = driver();
		d.connectWithConfig(config(stub.getPort(), 2, "ifHeart", "yes", "heartBeatInterval", 1));
		// The old sockets and monitor thread are captured before reconnect, so the test can check
		// that each old socket is invalid, the old monitor has ended and a new one runs.
		List<TSocket> old = new ArrayList<TSocket>();
		d.socketPool.forEach(old::add);
		Thread oldMonitor = d.monitorThread;
		d.reconnect();
		assertEquals(2, d.socketPool.size());
		for (TSocket s : old)
			assertFalse(s.isValid(), s.toString());
		assertFalse(oldMonitor.isAlive());
		assertTrue(d.monitorThread.isAlive());
	}

	@Test
	void connectToClosedPortFails() throws Exception {
		int port;
		// Binding port 0 and closing at once yields a port that most likely refuses connections.
		// The test expects FRMERR_SOCKET and no pool left behind.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
			port = s.getLocalPort();
		}
		StandardHsmDriver d = driver();
		TAException e = assertThrows(TAException.class, () -> d.connectWithConfig(config(port, 2)));
		assertEquals(ErrorCodes.FRMERR_SOCKET.getCode(), e.getErrorCode());
		assertNull(d.socketPool);
	}

	@Test
	void commandsSessionsAndSerial() throws Exception {
		DeviceStub stub = startStub(new DeviceStub(HOST, 0));
		StandardHsmDriver d = driver();
		d.connectWithConfig(config(stub.getPort(), 2));

		assertArrayEquals(sha256("first"), d.sendMessage(cmd("SH", "first")));
		assertArrayEquals(sha256("second, longer request"), d.sendMessage(cmd("SH", "second, longer request")));
		assertEquals(2, stub.count("SH"));
		// an error status gives null, and the socket stays in the pool
		assertNull(d.sendMessage(cmd("ZZ", "")));
		assertEquals(2, d.socketPool.size());

		// exchange on a socket the caller owns is expected to leave it open.
		try (Socket own = new Socket(HOST, stub.getPort())) {
			assertArrayEquals(sha256("own"), d.exchange(own, cmd("SH", "own")));
			assertFalse(own.isClosed());
		}

		// openSession takes one socket from the pool (2 to 1), and releaseSession puts it back (1
		// to 2).
		Session session = d.openSession();
		assertNotNull(session);
		assertEquals(1, d.socketPool.size());
		assertArrayEquals(sha256("held"), d.exchange(session.socket.rawSocket, cmd("SH", "held")));
		d.releaseSession(session);
		assertEquals(2, d.socketPool.size());

		assertEquals("SN-4711", d.getSerial());
	}

	@Test
	void answerThatFailsParsingLeavesItsSocketPooledOnce() throws Exception {
		DeviceStub stub = startStub(new DeviceStub(HOST, 0));
		// a driver whose parser throws on an error status
		StandardHsmDriver d = new StandardHsmDriver("SJJ1507", null) {
			@Override
			protected byte[] parseRspMsg(byte[] data) throws TAException {
				byte[] result = super.parseRspMsg(data);
				if (null == result)
					throw new TAException("error status");
				return result;
			}
		};
		drivers.add(d);
		d.connectWithConfig(config(stub.getPort(), 2));
		// The test expects the thrown parse failure to leave both sockets pooled and usable once,
		// with the next command still working.
		assertThrows(TAException.class, () -> d.sendMessage(cmd("ZZ", "")));
		assertEquals(2, d.socketPool.size());
		for (TSocket s : d.socketPool)
			assertTrue(s.isUsable(), s.toString());
		assertArrayEquals(sha256("next"), d.sendMessage(cmd("SH", "next")));
	}

	@Test
	void heartbeatReportsOfflineAndRebuildsPool() throws Exception {
		DeviceStub stub = startStub(new DeviceStub(HOST, 0));
		StandardHsmDriver d = driver();
		List<String> events = new CopyOnWriteArrayList<String>();
		// A CopyOnWriteArrayList because the listener may be called from the heartbeat thread
		// while the test reads the list.
		d.setListener(new DeviceListener() {
			public void deviceOnline(String host, int deviceId) {
				events.add("online " + host);
			}

			public void deviceOffline(String host, int deviceId) {
				events.add("offline " + host);
			}
		});
		d.connectWithConfig(config(stub.getPort(), 2, "ifHeart", "yes", "heartBeatInterval", 1));

		stub.stop();
		await(() -> events.contains("offline " + HOST), "deviceOffline");
		assertFalse(d.isOnline());
		// offline: no socket is handed out
		assertThrows(TAException.class, () -> d.sendMessage(cmd("SH", "x")));

		stub.start();
		await(() -> events.contains("online " + HOST) && d.isOnline() && d.socketPool.size() == 2, "back online");
		assertArrayEquals(sha256("back"), d.sendMessage(cmd("SH", "back")));
		// Exactly one offline event followed by one online event, with no repeats during the
		// outage.
		assertEquals(List.of("offline " + HOST, "online " + HOST), events);
	}

	@Test
	void independentHeartbeatReportsOfflineWhenItsSocketCannotBeMade() throws Exception {
		DeviceStub stub = startStub(new DeviceStub(HOST, 0));
		StandardHsmDriver d = driver();
		// under VERSION 1 a refused connection to a reachable host fails with FRMERR_SOCKET_SERVERPORT
		TACryptConst.VERSION = 1;
		try {
			d.connectWithConfig(config(stub.getPort(), 1, "ifHeart", "yes", "heartBeatInterval", 1, "ifSocketShared", false));
			stub.stop();
			await(() -> !d.isOnline(), "offline");
		} finally {
			TACryptConst.VERSION = 0;
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "TLSv1.2", "HTTP", "HTTPS_DOUBLE", "GMSSL_DOUBLE" })
	void exchangeOverTransport(String protocol) throws Exception {
		DeviceStub stub = new DeviceStub(HOST, 0);
		// HTTP and HTTPS_DOUBLE use HTTP framing on the stub. Every protocol except plain HTTP
		// also needs TLS material, set up below.
		stub.setHttp(protocol.startsWith("HTTP"));
		Map<String, Object> cfg = config(0, 1, "socketProtocol", protocol);
		// The device's self-signed certificate is both the server's key and the only trusted root,
		// and the client presents the same key because the stub asks for client certificates.
		if (!protocol.equals("HTTP")) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(keyStoreFile)) {
				ks.load(in, PASSWORD);
			}
			KeyStore roots = KeyStore.getInstance("PKCS12");
			roots.load(null, null);
			roots.setCertificateEntry("root", ks.getCertificate("device"));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			tmf.init(roots);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, PASSWORD);
			SSLContext server = SSLContext.getInstance("TLS");
			server.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			// the device asks for the client's certificate, so the key managers must be used
			stub.setSslContext(server, true);

			KeyManager[] client = kmf.getKeyManagers();
			if (protocol.startsWith("GMSSL")) {
				// The GMSSL case reloads the same file into the provider's TPKCS12 store and
				// builds TX509 key managers for the client; the trust managers stay the PKIX ones.
				KeyStore gm = KeyStore.getInstance("TPKCS12", new TaGmJceProvider());
				try (InputStream in = Files.newInputStream(keyStoreFile)) {
					gm.load(in, PASSWORD);
				}
				KeyManagerFactory gkmf = KeyManagerFactory.getInstance("TX509", new TaGmJsseProvider());
				gkmf.init(gm, PASSWORD);
				client = gkmf.getKeyManagers();
			}
			cfg.put("argKeyManagers", client);
			cfg.put("argTrustManagers", tmf.getTrustManagers());
		}
		startStub(stub);
		// The port is set only after startStub, because the stub picks its port at start.
		cfg.put("port", stub.getPort());
		StandardHsmDriver d = driver();
		d.connectWithConfig(cfg);

		assertArrayEquals(sha256(protocol), d.sendMessage(cmd("SH", protocol)));
		assertArrayEquals(sha256("again"), d.sendMessage(cmd("SH", "again")));
		if (protocol.equals("TLSv1.2")) {
			SSLSocket s = (SSLSocket) d.socketPool.iterator().next().rawSocket;
			assertEquals("TLSv1.2", s.getSession().getProtocol());
		}
	}

	@Test
	void msgHeadAndTailFraming() throws Exception {
		DeviceStub stub = new DeviceStub(HOST, 0);
		// The 8 and 4 match the 8-character head "HEAD0001" and the 4-byte random tail set on the
		// driver below.
		stub.setMsgLengths(8, 4);
		startStub(stub);
		StandardHsmDriver d = driver();
		d.setMsgHeadText("HEAD0001");
		d.setRandomMsgTail(4);
		d.connectWithConfig(config(stub.getPort(), 1));

		assertArrayEquals(sha256("framed"), d.sendMessage(cmd("SH", "framed")));
		assertEquals("SN-4711", d.getSerial());
	}
}
