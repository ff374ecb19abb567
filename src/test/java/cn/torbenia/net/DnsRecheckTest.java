package cn.torbenia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.torbenia.stubs.DeviceStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DNS re-check and what starts and ends it. Runs in its own surefire execution, whose JVM
 * resolves names from the hosts file named by jdk.net.hosts.file (and caches no lookup), so the
 * tests move a name themselves.
 */
class DnsRecheckTest {

	@TempDir
	Path dir;
	/**
	 * Read from a system property, so it must be set for this JVM. name() replaces the whole file
	 * with a single entry.
	 */
	private final Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
	private final List<DeviceStub> stubs = new ArrayList<DeviceStub>();
	/**
	 * At most one library per test; tearDown finalizes it only when a test set it.
	 */
	private DeviceLibraryTest.Lib lib = null;

	@AfterEach
	void tearDown() {
		if (null != lib)
			lib.finalize();
		stubs.forEach(DeviceStub::stop);
	}

	/** stand-ins on 127.0.0.2 and 127.0.0.3, on the same port */
	private int twoStubs() throws Exception {
		DeviceStub first = new DeviceStub("127.0.0.2", 0);
		first.start();
		stubs.add(first);
		// The second stub binds the first one's port; this works because the two stubs listen on
		// different loopback addresses.
		DeviceStub second = new DeviceStub("127.0.0.3", first.getPort());
		second.start();
		stubs.add(second);
		return first.getPort();
	}

	private void name(String address, String name) throws Exception {
		Files.write(hosts, (address + " " + name + "\n").getBytes(StandardCharsets.US_ASCII));
	}

	private Path conf(String text) throws Exception {
		Path conf = dir.resolve("hsm.ini");
		Files.write(conf, ("[LOGGER]\nlogsw=error\nlogPath=target/test-logs\n" + text).getBytes(StandardCharsets.UTF_8));
		return conf;
	}

	private static void await(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, what);
			Thread.sleep(100);
		}
	}

	@Test
	void aMovedNameIsReloaded() throws Exception {
		int port = twoStubs();
		name("127.0.0.2", "hsm.test");
		lib = new DeviceLibraryTest.Lib(conf("[GLOBAL]\ncheckDnsTime=1\n[HOST1]\nhsmModel=SJJ1507\nhost=hsm.test\nport="
				+ port + "\nlinkNum=1\n").toString());
		assertTrue(lib.comm().handlerEnabled);
		assertEquals("127.0.0.2", lib.comm().hsmDrivers[0].getHost());

		name("127.0.0.3", "hsm.test");
		await(() -> "127.0.0.3".equals(lib.comm().hsmDrivers[0].getHost()), "the driver did not follow the name");
		assertEquals(1, lib.comm().hsmDrivers.length);
	}

	@Test
	void aReloadStartsAndEndsTheWatcherAndTheRecheck() throws Exception {
		int port = twoStubs();
		name("127.0.0.2", "hsm.test");
		String host = "[HOST1]\nhsmModel=SJJ1507\nport=" + port + "\nhost=";
		// With ifCheckConfigModify=false and no checkDnsTime, the test expects neither a config
		// watcher nor a communication handler.
		Path path = conf("[GLOBAL]\nifCheckConfigModify=false\n" + host + "127.0.0.2\n");
		lib = new DeviceLibraryTest.Lib(path.toString());
		assertNull(lib.comm().configWatcher);
		assertNull(lib.comm().commHandler);

		String on = "[GLOBAL]\nifCheckConfigModify=true\ncheckConfigTime=0\ncheckDnsTime=1\n" + host + "hsm.test\n";
		conf(on + "linkNum=1\n");
		assertTrue(lib.updateConfigure(path.toString()));
		ConfigWatcher watcher = lib.comm().configWatcher;
		CommunicationHandler handler = lib.comm().commHandler;
		assertNotNull(watcher);
		assertNotNull(handler);

		// Only the file changes here, so the reload to linkNum=2 must come from the watcher.
		conf(on + "linkNum=2\n");
		await(() -> lib.comm().hsmDrivers[0].linkNum == 2, "the edited file was not reloaded");
		name("127.0.0.3", "hsm.test");
		await(() -> "127.0.0.3".equals(lib.comm().hsmDrivers[0].getHost()), "the driver did not follow the name");

		// The watcher itself reads this file, which turns checking off and drops checkDnsTime;
		// both threads are expected to end and their fields to be cleared.
		conf("[GLOBAL]\nifCheckConfigModify=false\n" + host + "127.0.0.3\nlinkNum=2\n");
		await(() -> !watcher.isAlive() && !handler.isAlive(), "the threads did not end");
		assertNull(lib.comm().configWatcher);
		assertNull(lib.comm().commHandler);
	}

	@Test
	void workType1FollowsAMovedPrimaryName() throws Exception {
		int port = twoStubs();
		DeviceStub standby = new DeviceStub("127.0.0.1", 0);
		standby.start();
		stubs.add(standby);
		name("127.0.0.2", "hsm-a.test");
		lib = new DeviceLibraryTest.Lib(conf("[GLOBAL]\nworkType=1\ncheckDnsTime=1\n[HOST1]\nhsmModel=SJJ1507\nhost=hsm-a.test\nport="
				+ port + "\nisPrimary=true\n[HOST2]\nhsmModel=SJJ1507\nhost=127.0.0.1\nisPrimary=false\nport="
				+ standby.getPort() + "\n").toString());
		name("127.0.0.3", "hsm-a.test");
		await(() -> "127.0.0.3".equals(lib.comm().groupHsms.get("MASTER").getDrivers()[0].getHost()),
				"the primary did not follow the name");
	}
}
