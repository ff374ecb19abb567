package cn.torbenia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.torbenia.stubs.DeviceStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DNS re-check. Runs in its own surefire execution, whose JVM resolves names from the hosts
 * file named by jdk.net.hosts.file (and caches no lookup), so the test moves a name itself.
 */
class DnsRecheckTest {

	@TempDir
	Path dir;

	@Test
	void aMovedNameIsReloaded() throws Exception {
		Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
		DeviceStub first = new DeviceStub("127.0.0.2", 0), second = null;
		first.start();
		DeviceLibraryTest.Lib lib = null;
		try {
			second = new DeviceStub("127.0.0.3", first.getPort());
			second.start();
			Files.write(hosts, "127.0.0.2 hsm.test\n".getBytes(StandardCharsets.US_ASCII));
			Path conf = dir.resolve("hsm.ini");
			Files.write(conf, ("[LOGGER]\nlogsw=error\nlogPath=target/test-logs\n[GLOBAL]\ncheckDnsTime=1\n"
					+ "[HOST1]\nhsmModel=SJJ1507\nhost=hsm.test\nport=" + first.getPort() + "\nlinkNum=1\n")
					.getBytes(StandardCharsets.UTF_8));
			lib = new DeviceLibraryTest.Lib(conf.toString());
			assertTrue(lib.comm().handlerEnabled);
			assertEquals("127.0.0.2", lib.comm().hsmDrivers[0].getHost());

			Files.write(hosts, "127.0.0.3 hsm.test\n".getBytes(StandardCharsets.US_ASCII));
			long end = System.currentTimeMillis() + 20000;
			while (!"127.0.0.3".equals(lib.comm().hsmDrivers[0].getHost())) {
				assertTrue(System.currentTimeMillis() < end, "the driver did not follow the name");
				Thread.sleep(100);
			}
			assertEquals(1, lib.comm().hsmDrivers.length);
		} finally {
			if (null != lib)
				lib.finalize();
			first.stop();
			if (null != second)
				second.stop();
		}
	}
}
