/*
 * Drives a BaseHardLib subclass, and once a HardDefine subclass, through a hsm.ini file written to
 * a temporary directory, against DeviceStub servers on loopback. The write and host helpers build
 * that file, each library then hands out sessions, and tests check which stub served them, how
 * reloads change the drivers, groups and pools, and what fails the start. Every stub and library
 * is kept in a list so tearDown can finalize the libraries, stop the stubs and reset the statics
 * the tests change. sessionPort proves a session works by sending an SH command and checking the
 * SHA-256 answer before returning the port. Background work such as heartbeats, reconnects and the
 * config watcher is checked by polling with await.
 */
package cn.torbenia.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.torbenia.common.TACryptConst;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.common.hsm.HardDefine;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.stubs.DeviceStub;
import cn.torbenia.stubs.MonitorStub;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.x509.X500Name;
import sun.security.x509.X509CRLEntryImpl;
import sun.security.x509.X509CRLImpl;

/**
 * The device library: a BaseHardLib (or HardDefine) started from a config file against device
 * stand-ins on 127.0.0.1, its sessions by workType, its reloads and what Communication starts.
 */
class DeviceLibraryTest {

	@TempDir
	Path dir;
	/**
	 * Every stub started by stub() or tlsStub() is added here, so tearDown stops it even when an
	 * assertion fails partway through a test.
	 */
	private final List<DeviceStub> stubs = new ArrayList<DeviceStub>();
	/**
	 * Libraries built by lib() are added here; those made with new Lib directly are added by hand,
	 * as the TLS and waiting-time tests do, so tearDown finalizes them too.
	 */
	private final List<Lib> libs = new ArrayList<Lib>();
	/**
	 * Static so the nested static subclasses can read it in setDriverModel; host() writes the same
	 * value as each domain's hsmModel. The EKMS test sets it to "KMS" and tearDown sets it back.
	 */
	static String model = "SJJ1507";

	/**
	 * Exposes the protected comm field through comm(), which is how the tests reach hsmDrivers,
	 * groupHsms, the watcher and the handler.
	 */
	static class Lib extends BaseHardLib {
		Lib(String path) throws TAException {
			super(path);
		}

		/**
		 * The second string is the key store password in the TLS test: "secret" for one store, and
		 * for GMSSL_DOUBLE the two store passwords joined, "secretsecret2".
		 */
		Lib(String path, String subPath) throws TAException {
			super(path, subPath);
		}

		@Override
		protected void setDriverModel() {
			driverModel = model;
		}

		Communication comm() {
			return comm;
		}
	}

	/**
	 * Every device operation is given a body that returns null, false or 0, so only initialize,
	 * openSession, closeSession and finalize do real work in the test that uses it.
	 */
	static class Hard extends HardDefine {
		@Override
		protected void setDriverModel() {
			driverModel = model;
		}

		public void getManagerRight(String iCCPin) { }
		public void releaseManaerRight() { }
		public byte[] hashInit(int alg, byte[] Key, byte[] rTpk) { return null; }
		public byte[] hashUpdate(byte[] hashObj, byte[] data) { return null; }
		public byte[] hashFinal(byte[] hashObj) { return null; }
		public byte[] getSM2PublicKey(int sequence) { return null; }
		public byte[] getRsaPublicKey(int sequence) { return null; }
		public ArrayList<byte[]> genRSAKeyPair(int index, int usage, int lentoget, int tosavealgid, int updateflag, String keyName) { return null; }
		public Object[] enumInternalKeys() { return null; }
		public ArrayList<byte[]> generateSm2KeyPair(int index, int usage, String keyName) { return null; }
		public ArrayList<byte[]> getKey(int index, int keyUsage) { return null; }
		public boolean importKey(int keyIndex, int keyUsage, ArrayList<byte[]> keys) { return false; }
		public byte[] rsaGenerateSignature(Object key, int paddingAlg, int len, byte[] indata) { return null; }
		public byte[] rsaGenerateSignature(int index, int lentoget, int paddingAlg, byte[] datasrc, byte[] finalSeqRdata, char saltLen,Object key) { return null; }
		public boolean rsaVerifySignature(Object key, int padding, int len, byte[] indata, byte[] signeddata) { return false; }
		public boolean rsaVerifySignature(int index, int lentoget, int padding, byte[] datasrc,byte[] finalSeqRdata, byte[] finalSeqInData, char finalSeqLength, Object Key) { return false; }
		public ArrayList<byte[]> genOutSM2KeyPair() { return null; }
		public ArrayList<byte[]> genOutRSAKeyPair(int algid,int algparam) { return null; }
		public byte[] genEccSignature(int algorithm, byte[] inData, Object Key, int hashAlgorithm) { return null; }
		public boolean verifyEccSignature(int algorithm, int inLength, byte[] signeddata, byte[] inData,Object pkey) { return false; }
		public byte[] genSM2Signature(byte[] data, byte[] signeddata, int signeddata_length,byte[] KeyInfo,byte[] workingkey,int algid) { return null; }
		public int verifySM2Signature(byte[] data, int datalen,byte[] signeddata, byte[] KeyInfo,int Keyindex,byte[] enKey) { return 0; }
		public Object generateSymmKey(int algid, int algparam, String keyName) { return null; }
		public byte[] symmEncrypt(Object key, String padding, byte[] data, byte[] xorrand) { return null; }
		public byte[] symmDecrypt(Object key, String padding, byte[] data, byte[] xorrand) { return null; }
		public byte[] asymmEncrypt(Object key, String padding_data, byte[] source) { return null; }
		public byte[] asymmDecrypt(Object key, String padding_data, byte[] source) { return null; }
		public byte[] generateRandom(int len) { return null; }
		public boolean removeKey(int index, int type) { return false; }
		public boolean ResumeFactory() { return false; }
		public boolean makeBootUp(String pOldPassword) { return false; }
		public boolean makeAdministrators(String dt) { return false; }
		public boolean makeAdministratorsFinish() { return false; }
		public boolean modifyPassword(String pOldPassword, String pNewPassword) { return false; }
		public byte[] rsaSignWithHashResult(Object key,int HashSg_alg,byte[] hashsrc) { return null; }
		public boolean rsaVerifyWithHashResult(Object key,int HashSg_alg,byte[] hashsrc,byte[] signeddata) { return false; }
	}

	/**
	 * Libraries are finalized before the stubs stop. The statics are reset afterwards so one
	 * test's model, EKMS flag, arguments or HSM type does not carry into the next.
	 */
	@AfterEach
	void tearDown() {
		for (Lib lib : libs)
			lib.finalize();
		for (DeviceStub stub : stubs)
			stub.stop();
		model = "SJJ1507";
		TACryptConst.IS_EKMS_HP_VERSION = false;
		Communication.arguments = null;
		Communication.HSM_TYPE = HsmDriver.HSMTYPE.NORMAL.name;
	}

	private DeviceStub stub() throws Exception {
		// Port 0 lets the system pick a free port; getPort reads the real one after start.
		DeviceStub stub = new DeviceStub("127.0.0.1", 0);
		stub.start();
		stubs.add(stub);
		return stub;
	}

	/**
	 * The file name is always hsm.ini, so each call overwrites the previous file. Tests rely on
	 * this to rewrite the config under the same path before updateConfigure or the watcher reads
	 * it again.
	 */
	private Path write(String... domains) throws Exception {
		Path path = dir.resolve("hsm.ini");
		String text = "[LOGGER]\nlogsw=error\nlogPath=target/test-logs\n" + String.join("\n", domains) + "\n";
		Files.write(path, text.getBytes(StandardCharsets.UTF_8));
		return path;
	}

	private static String host(String domain, DeviceStub stub, int linkNum, String... keys) {
		return "[" + domain + "]\nhsmModel=" + model + "\nhost=127.0.0.1\nport=" + stub.getPort() + "\nlinkNum=" + linkNum
				+ "\n" + String.join("\n", keys);
	}

	private Lib lib(Path path) throws Exception {
		Lib lib = new Lib(path.toString());
		libs.add(lib);
		return lib;
	}

	/**
	 * Polls every 50 ms for up to 20 seconds and fails with "timed out" once the deadline passes
	 * while the condition is still false.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	/** The port of the device a new session is on, after a SH command through it. */
	private static int sessionPort(Lib lib) throws Exception {
		Session session = lib.openSession();
		try {
			// The exchange goes over the session's own raw socket. The stub answers SH with the
			// SHA-256 of the text after the command, so the expected answer is the digest of
			// "abc".
			byte[] answer = session.hsm.exchange(session.socket.rawSocket, "SHabc".getBytes(StandardCharsets.US_ASCII));
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.US_ASCII)), answer);
			return session.hsm.getPort();
		} finally {
			// Closing in finally returns the socket even if the assertion fails, so later sessions
			// in the same test still find it in the pool.
			lib.closeSession(session);
		}
	}

	private static Set<Integer> ports(HsmDriver[] drivers) {
		Set<Integer> ports = new HashSet<Integer>();
		for (HsmDriver hsm : drivers)
			ports.add(hsm.getPort());
		return ports;
	}

	/**
	 * Matches by port only, since every stub listens on 127.0.0.1. It returns null when no driver
	 * has that port, for example after a reload dropped the device.
	 */
	private static HsmDriver driverOn(Lib lib, DeviceStub stub) {
		for (HsmDriver hsm : lib.comm().hsmDrivers) {
			if (hsm.getPort() == stub.getPort())
				return hsm;
		}
		return null;
	}

	@Test
	void workType0TakesTheDevicesInTurn() throws Exception {
		DeviceStub a = stub(), b = stub();
		// Two devices with two links each under workType 0. The test expects four sessions to
		// alternate a, b, a, b.
		Lib lib = lib(write("[GLOBAL]\nworkType=0", host("HOST1", a, 2), host("HOST2", b, 2)));
		List<Integer> ports = new ArrayList<Integer>();
		for (int i = 0; i < 4; i++)
			ports.add(sessionPort(lib));
		assertEquals(Arrays.asList(a.getPort(), b.getPort(), a.getPort(), b.getPort()), ports);
	}

	@Test
	void workType1UsesThePrimaryUntilItStops() throws Exception {
		DeviceStub a = stub(), b = stub();
		Lib lib = lib(write("[GLOBAL]\nworkType=1\nretryCount=1", host("HOST1", a, 1, "isPrimary=true"),
				host("HOST2", b, 1, "isPrimary=false")));
		assertEquals(a.getPort(), sessionPort(lib));
		assertEquals(a.getPort(), sessionPort(lib));
		a.stop();
		// The test waits until a's driver is marked offline and only then expects the next session
		// from b.
		await(() -> !lib.comm().groupHsms.get("MASTER").getDrivers()[0].isOnline());
		assertEquals(b.getPort(), sessionPort(lib));
	}

	@Test
	void workType2SpreadsSessionsByWeight() throws Exception {
		DeviceStub a = stub(), b = stub();
		Lib lib = lib(write("[GLOBAL]\nworkType=2", host("HOST1", a, 1, "weight=70"), host("HOST2", b, 1, "weight=30")));
		int onA = 0;
		// With a 70/30 split, 700 of 1000 sessions are expected on a. If devices are picked at
		// random, the spread is about sqrt(1000 × 0.7 × 0.3) ≈ 14.5, so the window of ±80 is over
		// five times that.
		for (int i = 0; i < 1000; i++) {
			Session session = lib.openSession();
			if (session.hsm.getPort() == a.getPort())
				onA++;
			lib.closeSession(session);
		}
		assertTrue(onA > 620 && onA < 780, "sessions on the 70% device: " + onA);
	}

	@Test
	void groupDomainsAreLoadedAndReloadedByName() throws Exception {
		DeviceStub a = stub(), b = stub(), c = stub();
		// GROUPn sections are keyed by their name= value, not by the section name. Comma-separated
		// host and port lists pair up by position, so alpha holds a and b and beta holds c.
		Path path = write("[GROUP1]\nname=alpha\nhsmModel=SJJ1507\nhost=127.0.0.1,127.0.0.1\nport=" + a.getPort() + ","
				+ b.getPort() + "\nlinkNum=1", "[GROUP2]\nname=beta\nhsmModel=SJJ1507\nhost=127.0.0.1\nport=" + c.getPort() + "\nlinkNum=1");
		Lib lib = lib(path);
		assertEquals(new HashSet<String>(Arrays.asList("alpha", "beta")), lib.comm().groupHsms.keySet());
		Set<Integer> used = new HashSet<Integer>();
		// Six sessions are expected to reach all three devices across both groups.
		for (int i = 0; i < 6; i++)
			used.add(sessionPort(lib));
		assertEquals(new HashSet<Integer>(Arrays.asList(a.getPort(), b.getPort(), c.getPort())), used);

		HsmDriver beta = lib.comm().groupHsms.get("beta").getDrivers()[0];
		// After the rewrite, alpha shrinks to a alone and beta is replaced by a group named gamma
		// on b.
		write("[GROUP1]\nname=alpha\nhsmModel=SJJ1507\nhost=127.0.0.1\nport=" + a.getPort() + "\nlinkNum=1",
				"[GROUP2]\nname=gamma\nhsmModel=SJJ1507\nhost=127.0.0.1\nport=" + b.getPort() + "\nlinkNum=1");
		assertTrue(lib.updateConfigure(path.toString()));
		assertEquals(new HashSet<String>(Arrays.asList("alpha", "gamma")), lib.comm().groupHsms.keySet());
		assertEquals(b.getPort(), lib.comm().groupHsms.get("gamma").getDrivers()[0].getPort());
		assertEquals(0, beta.socketPool.size());
	}

	@Test
	void newGroupKeepsADeviceThatIsDownUnderInitType1() throws Exception {
		// The stub is started and then stopped, so its port is known but nothing listens there
		// until closed.start().
		DeviceStub a = stub(), closed = stub();
		closed.stop();
		String alpha = "[GROUP1]\nname=alpha\nhsmModel=SJJ1507\nhost=127.0.0.1\nport=" + a.getPort() + "\nlinkNum=1";
		Path path = write("[GLOBAL]\ninitType=1", alpha);
		Lib lib = lib(path);
		write("[GLOBAL]\ninitType=1", alpha, "[GROUP2]\nname=beta\nhsmModel=SJJ1507\nhost=127.0.0.1,127.0.0.1\nport="
				+ a.getPort() + "," + closed.getPort() + "\nlinkNum=1");
		assertTrue(lib.updateConfigure(path.toString()));
		// Index 1 is the second host/port pair, the closed stub. Once that stub starts, the driver
		// is expected to come online with one pooled socket, matching linkNum=1.
		HsmDriver late = lib.comm().groupHsms.get("beta").getDrivers()[1];
		closed.start();
		await(() -> late.isOnline() && late.socketPool.size() == 1);
	}

	@Test
	void badConfigurationsFailTheStart() throws Exception {
		DeviceStub a = stub(), b = stub();
		// Each config is expected to fail the start: no host key; linkNum=0; workType 2 weights
		// that add up to 90 rather than 100; two primaries under workType 1; and hsmModel=NONE
		// after the generated model.
		String[][] bad = {
				{ "[HOST1]\nhsmModel=SJJ1507\nport=" + a.getPort() + "\nlinkNum=1" },
				{ host("HOST1", a, 0) },
				{ "[GLOBAL]\nworkType=2", host("HOST1", a, 1, "weight=60"), host("HOST2", b, 1, "weight=30") },
				{ "[GLOBAL]\nworkType=1", host("HOST1", a, 1, "isPrimary=true"), host("HOST2", b, 1, "isPrimary=true") },
				{ host("HOST1", a, 1, "hsmModel=NONE") } };
		for (String[] config : bad) {
			Path path = write(config);
			// The last section of each config is the failure message, so a failing case shows
			// which config started.
			assertThrows(TAException.class, () -> lib(path), config[config.length - 1]);
		}
		DeviceStub closed = stub();
		closed.stop();
		Path path = write(host("HOST1", a, 1), host("HOST2", closed, 1));
		assertThrows(TAException.class, () -> lib(path));
		// This overwrites the same hsm.ini, so the lib(path) on the next line reads the initType=1
		// version.
		write("[GLOBAL]\ninitType=1", host("HOST1", a, 1), host("HOST2", closed, 1));
		Lib lib = lib(path);
		assertEquals(a.getPort(), sessionPort(lib));
		closed.start();
		await(() -> driverOn(lib, closed).isOnline() && driverOn(lib, closed).socketPool.size() == 1);
	}

	/** A PKCS12 key store with one EC key pair and its self-signed certificate, made by keytool. */
	private KeyStore keyStore(String name, String password) throws Exception {
		// Runs the keytool of the running JDK with stderr merged into stdout. Reading all output
		// before waitFor keeps the process from blocking on a full pipe. There is no -keypass, so
		// the key password is the store password.
		Path file = dir.resolve(name + ".p12");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", name, "-keyalg", "EC", "-dname", "CN=" + name, "-storetype", "PKCS12", "-keystore", file.toString(),
				"-storepass", password).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			store.load(in, password.toCharArray());
		}
		// Writes the certificate in DER form as name.cer, the file the configs name as rootCert or
		// gmtlsCACertPath.
		Files.write(dir.resolve(name + ".cer"), store.getCertificate(name).getEncoded());
		return store;
	}

	/**
	 * The server side uses the device store with password "secret", so that store must use that
	 * password. It trusts the first certificate of each client store and asks for client
	 * certificates only when clients are given.
	 */
	private DeviceStub tlsStub(KeyStore device, KeyStore... clients) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(device, "secret".toCharArray());
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		for (KeyStore client : clients)
			trusted.setCertificateEntry(client.aliases().nextElement(), client.getCertificate(client.aliases().nextElement()));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		DeviceStub stub = new DeviceStub("127.0.0.1", 0);
		stub.setSslContext(context, clients.length > 0);
		stub.start();
		stubs.add(stub);
		return stub;
	}

	@Test
	void tlsAndGmsslDomainsCheckTheRootCertAndTheCrl() throws Exception {
		KeyStore device = keyStore("device", "secret");
		DeviceStub a = tlsStub(device);
		String tls = "[TLS]\nkeystorefile=" + dir.resolve("device.p12") + "\nrootCert=" + dir.resolve("device.cer") + "\ncrl=";
		Lib lib = new Lib(write(host("HOST1", a, 1, "socketProtocol=TLSv1.2"), tls).toString(), "secret");
		libs.add(lib);
		assertEquals(a.getPort(), sessionPort(lib));

		X509Certificate cert = (X509Certificate) device.getCertificate("device");
		// A CRL from the certificate's own issuer, valid for one day (86400000 ms), that lists the
		// device certificate's serial number. Signed with the device key, it revokes the only
		// certificate the stub presents, so the start is expected to fail.
		X509CRLImpl crl = new X509CRLImpl(X500Name.asX500Name(cert.getIssuerX500Principal()), new Date(),
				new Date(System.currentTimeMillis() + 86400000L),
				new X509CRLEntry[] { new X509CRLEntryImpl(cert.getSerialNumber(), new Date()) });
		crl.sign((PrivateKey) device.getKey("device", "secret".toCharArray()), "SHA256withECDSA");
		Files.write(dir.resolve("revoked.crl"), crl.getEncoded());
		Path revoked = write(host("HOST1", a, 1, "socketProtocol=TLSv1.2"), tls + dir.resolve("revoked.crl"));
		assertThrows(TAException.class, () -> new Lib(revoked.toString(), "secret"));
		// The config names other.cer. keyStore("other", ...) creates that file before the Lib is
		// built, so the root exists but did not sign the device's certificate.
		Path otherRoot = write(host("HOST1", a, 1, "socketProtocol=TLSv1.2"), tls.replace("device.cer", "other.cer"));
		keyStore("other", "secret");
		assertThrows(TAException.class, () -> new Lib(otherRoot.toString(), "secret"));
		// Without a root certificate the device's is checked against the JDK's default trust,
		// which does not hold it; over HTTPS too.
		Path noRoot = write(host("HOST1", a, 1, "socketProtocol=TLSv1.2"), tls.replace("rootCert=" + dir.resolve("device.cer"), ""));
		assertThrows(TAException.class, () -> new Lib(noRoot.toString(), "secret"));
		// This stub asks for no client certificate, and the config has no TLS section, so only
		// default trust is left to check the device.
		DeviceStub https = tlsStub(device);
		https.setHttp(true);
		Path overHttps = write(host("HOST1", https, 1, "socketProtocol=HTTPS"));
		assertThrows(TAException.class, () -> new Lib(overHttps.toString()));

		// GMSSL_DOUBLE: the sign and the encryption key stores are joined into one, whose
		// password is both passwords.
		KeyStore enc = keyStore("enc", "secret2");
		// The stub presents the device key and asks for client certificates signed by either the
		// device or the enc certificate, which the sign and encryption stores provide.
		DeviceStub b = tlsStub(device, device, enc);
		Lib gm = new Lib(write(host("HOST1", b, 1, "socketProtocol=GMSSL_DOUBLE"), "[TLS]\ngmtlsSignPfxPath="
				+ dir.resolve("device.p12") + "\ngmtlsSignPfxPwd=secret\ngmtlsEncPfxPath=" + dir.resolve("enc.p12")
				+ "\ngmtlsEncPfxPwd=secret2\ngmtlsCACertPath=" + dir.resolve("device.cer")).toString(), "secretsecret2");
		libs.add(gm);
		assertEquals(b.getPort(), sessionPort(gm));
	}

	@Test
	void hardDefineInitializeStartsTheSameWay() throws Exception {
		DeviceStub a = stub();
		// The logger is set on the Hard instance before initialize, which receives the same
		// Configuration.
		Configuration conf = Configuration.getInstance(write(host("HOST1", a, 1)).toString());
		Hard hard = new Hard();
		hard.log = Logger.getInstance(conf);
		hard.initialize(conf);
		try {
			Session session = hard.openSession();
			assertEquals(a.getPort(), session.hsm.getPort());
			hard.closeSession(session);
		} finally {
			hard.finalize();
		}
		// A domain without a key the start reads fails initialize.
		Hard broken = new Hard();
		broken.log = Logger.getInstance(conf);
		// The MASTER domain has a host but no hsmModel, port or linkNum.
		Configuration noModel = Configuration.getInstance(write("[MASTER]\nhost=127.0.0.1").toString());
		assertThrows(TAException.class, () -> broken.initialize(noModel));
	}

	@Test
	void updateConfigureFollowsTheNewFile() throws Exception {
		DeviceStub a = stub(), b = stub(), c = stub();
		// "6s" and then "3s" show that a seconds suffix becomes milliseconds in readTimeout: 3s
		// gives 3000.
		Path path = write(host("HOST1", a, 2, "timeout=6s"), host("HOST2", b, 2));
		Lib lib = lib(path);
		// b's driver is captured before the reload; once b leaves the config, the test expects its
		// pool to be empty and its host to be null.
		HsmDriver onB = driverOn(lib, b);
		write(host("HOST1", a, 3, "timeout=3s"), host("HOST2", c, 2));
		assertTrue(lib.updateConfigure(path.toString()));
		assertEquals(new HashSet<Integer>(Arrays.asList(a.getPort(), c.getPort())), ports(lib.comm().hsmDrivers));
		HsmDriver onA = driverOn(lib, a);
		assertEquals(3, onA.linkNum);
		assertEquals(3000, onA.readTimeout);
		// Polled rather than asserted at once, because the pool is only expected to reach the
		// raised linkNum of 3 after the reload returns.
		await(() -> onA.socketPool.size() == 3);
		assertEquals(0, onB.socketPool.size());
		assertNull(onB.getHost());
		assertEquals(new HashSet<Integer>(Arrays.asList(a.getPort(), c.getPort())),
				new HashSet<Integer>(Arrays.asList(sessionPort(lib), sessionPort(lib))));

		// The other forms, and a changed workType, which is refused.
		write(host("HOST1", a, 1));
		// Two other overloads: a Configuration with a null second argument, and a path with an
		// empty string. Each is expected to apply the new device list.
		assertTrue(lib.updateConfigure(Configuration.getInstance(path.toString()), null));
		assertEquals(new HashSet<Integer>(Arrays.asList(a.getPort())), ports(lib.comm().hsmDrivers));
		write(host("HOST1", a, 1), host("HOST2", b, 1));
		assertTrue(lib.updateConfigure(path.toString(), ""));
		assertEquals(new HashSet<Integer>(Arrays.asList(a.getPort(), b.getPort())), ports(lib.comm().hsmDrivers));
		// The earlier configs set no workType; a reload that sets workType=2 is expected to throw
		// TAException.
		write("[GLOBAL]\nworkType=2", host("HOST1", a, 1, "weight=50"), host("HOST2", b, 1, "weight=50"));
		assertThrows(TAException.class, () -> lib.updateConfigure(path.toString()));
	}

	@Test
	void ekmsDomainsReloadWithTheirArguments() throws Exception {
		// The model is "KMS" for both the library and the EKMS domains; tearDown restores
		// "SJJ1507".
		model = "KMS";
		DeviceStub a = stub(), b = stub();
		String keys = "appId=app\nak=ak\nsk=sk\nvalidateType=1\nhmacAlgorithm=HmacSHA256";
		Path path = write(host("EKMS1", a, 1, keys));
		Lib lib = lib(path);
		assertEquals(a.getPort(), sessionPort(lib));
		write(host("EKMS1", a, 2, keys), host("EKMS2", b, 1, keys));
		assertTrue(lib.updateConfigure(path.toString()));
		assertEquals(new HashSet<Integer>(Arrays.asList(a.getPort(), b.getPort())), ports(lib.comm().hsmDrivers));
		// After the reload, Communication.arguments is expected to hold one map per EKMS domain,
		// two here, with the domain's keys such as ak.
		assertEquals(2, Communication.arguments.size());
		assertEquals("ak", Communication.arguments.get(0).get("ak"));
	}

	@Test
	void fipsLogsInEveryPooledSocket() throws Exception {
		DeviceStub a = stub();
		// The stub accepts only this user and PIN. With hsmType=FIPS, each of the two pooled
		// sockets must log in before SH gets an answer.
		a.setLogin("user1", "1234");
		Path path = write("[GLOBAL]\nhsmType=FIPS", host("HOST1", a, 2, "fipsUserId=user1", "fipsPinPwd=1234"));
		Lib lib = lib(path);
		Session first = lib.openSession(), second = lib.openSession();
		for (Session session : new Session[] { first, second })
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.US_ASCII)),
					session.hsm.exchange(session.socket.rawSocket, "SHabc".getBytes(StandardCharsets.US_ASCII)));
		// A fresh socket that never logged in is expected to get null, since its SH command is
		// refused.
		try (Socket own = new Socket("127.0.0.1", a.getPort())) {
			assertNull(first.hsm.exchange(own, "SHabc".getBytes(StandardCharsets.US_ASCII)));
		}
		lib.closeSession(first);
		lib.closeSession(second);
		// The PIN no longer matches the stub's, so the start is expected to fail.
		write("[GLOBAL]\nhsmType=FIPS", host("HOST1", a, 2, "fipsUserId=user1", "fipsPinPwd=4321"));
		assertThrows(TAException.class, () -> lib(path));
	}

	@Test
	void clientAddressIsUploadedForEachPooledSocket() throws Exception {
		DeviceStub a = stub(), refusing = stub();
		refusing.setUploadRefused(true);
		// Heartbeats are off, and three links are expected to upload the client address three
		// times. A stub that refuses the upload is expected to fail the start.
		lib(write("[GLOBAL]\nisUploadClientIP=true", host("HOST1", a, 3, "ifHeart=no")));
		assertEquals(Arrays.asList("127.0.0.1", "127.0.0.1", "127.0.0.1"), a.getUploadedAddresses());
		Path path = write("[GLOBAL]\nisUploadClientIP=true", host("HOST1", refusing, 1));
		assertThrows(TAException.class, () -> lib(path));
	}

	@Test
	void waitingTimeHeartbeatFollowsTheOfflineFlagAndClearsAfterARestart() throws Exception {
		DeviceStub a = stub(), b = stub();
		// An anonymous subclass fixes allWaitingTimes at 1000 instead of what setAllWaitingTimes
		// would set. It is added to libs by hand because lib() is not used.
		Lib lib = new Lib(write("[GLOBAL]\nretryCount=1", host("HOST1", a, 1), host("HOST2", b, 1)).toString()) {
			@Override
			protected void setAllWaitingTimes() {
				allWaitingTimes = 1000;
			}
		};
		libs.add(lib);
		HsmDriver onA = driverOn(lib, a);
		// While a is flagged offline, both sessions are expected from b. Once the flag clears and
		// a is online again, sessions are expected from both.
		a.setOffline(true);
		await(() -> !onA.isOnline());
		assertEquals(b.getPort(), sessionPort(lib));
		assertEquals(b.getPort(), sessionPort(lib));
		a.setOffline(false);
		await(onA::isOnline);
		assertEquals(new HashSet<Integer>(Arrays.asList(a.getPort(), b.getPort())),
				new HashSet<Integer>(Arrays.asList(sessionPort(lib), sessionPort(lib))));
		// Toggling only the offline flag is expected to send no CA command. Stopping and
		// restarting the stub is expected to send exactly one, and the 1.5 second sleep checks
		// that no second one follows.
		assertEquals(0, a.count("CA"));

		a.stop();
		await(() -> !onA.isOnline());
		a.start();
		await(() -> a.count("CA") == 1 && onA.isOnline());
		Thread.sleep(1500);
		assertEquals(1, a.count("CA"));
	}

	@Test
	void changedConfigFileIsReloadedWithoutACall() throws Exception {
		DeviceStub a = stub(), b = stub();
		// checkConfigTime is in minutes; 0 makes the watcher look at the file all the time.
		Path path = write("[GLOBAL]\nifCheckConfigModify=true\ncheckConfigTime=0", host("HOST1", a, 1));
		Lib lib = lib(path);
		write("[GLOBAL]\nifCheckConfigModify=true\ncheckConfigTime=0", host("HOST1", a, 1), host("HOST2", b, 1));
		// The modification time is moved five seconds ahead, so it differs from the time seen at
		// the start even if both writes fall in the same clock tick.
		path.toFile().setLastModified(System.currentTimeMillis() + 5000);
		await(() -> ports(lib.comm().hsmDrivers).contains(b.getPort()));
	}

	@Test
	void monitorReceivesSignedCountsOfTheAnswers() throws Exception {
		DeviceStub a = stub();
		// The app id, AK, SK and algorithm match the MONITOR section, so the test expects reports
		// to pass the monitor's checks, with zero rejected.
		MonitorStub monitor = new MonitorStub("127.0.0.1", 0, "app1", "ak1", "sk1", "HmacSHA256");
		monitor.start();
		try {
			Lib lib = new Lib(write(host("HOST1", a, 1, "ifHeart=no"), "[MONITOR]\nifMonitor=true\nmonitorHost=127.0.0.1\nmonitorPort="
					+ monitor.getPort() + "\nmonitorAppId=app1\nmonitorAK=ak1\nmonitorSK=sk1\nmonitorSignAlgorithm=HmacSHA256").toString());
			for (int i = 0; i < 5; i++)
				sessionPort(lib);
			// Finalizing first, the test expects exactly one report, whose count is the five SH
			// answers.
			lib.finalize();
			assertEquals(1, monitor.reports().size());
			assertEquals(5, monitor.reports().get(0).getIntValue("count"));
			assertEquals(0, monitor.rejected());
		} finally {
			monitor.stop();
		}
	}
}
