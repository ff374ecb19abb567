/*
 * Tests cluster mode against DeviceStub devices: a library asks the MASTER host, or else the
 * SLAVER host, for the cluster list. It builds one driver per listed node and spreads totalLinkNum
 * over them, follows later changes to the list, and fails cleanly when neither host has one. Lists
 * are JSON files written by list and served by the stubs, and rewriting a file changes what a stub
 * serves. tearDown finalizes the libraries, stops the stubs and the shared change thread, and
 * resets the static cluster flag and hooks, so no test leaves cluster state for the next.
 */
package cn.torbenia.net;

import static org.junit.jupiter.api.Assertions.*;

import cn.torbenia.common.TACryptConst;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.net.ali.HsmClusterListInfo;
import cn.torbenia.stubs.DeviceStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cluster mode (MASTER/SLAVER): the devices are the nodes of the cluster list the master device
 * gives. Every node listens on its own 127.0.0.x address with the MASTER port.
 */
class ClusterTest {

	/** a device library as a user writes one; comm() reaches its Communication */
	static class Lib extends BaseHardLib {
		Lib(String confPath) throws TAException {
			super(confPath);
		}

		@Override
		protected void setDriverModel() {
			// Matches hsmModel=SJJ1507 in the MASTER section written by config.
			driverModel = "SJJ1507";
		}

		Communication comm() {
			return comm;
		}
	}

	@TempDir
	Path dir;

	private final List<DeviceStub> stubs = new ArrayList<DeviceStub>();
	private final List<Lib> libs = new ArrayList<Lib>();

	@AfterEach
	void tearDown() {
		libs.forEach(Lib::finalize);
		stubs.forEach(DeviceStub::stop);
		// The change thread is static and shared across libraries; it is stopped and set to null
		// so the next test starts without one.
		if (null != Communication.hsmChangeThread) {
			Communication.hsmChangeThread.stopThread();
			Communication.hsmChangeThread = null;
		}
		// The cluster flag and both static hooks are process-wide; tests set them directly, so
		// they are put back here.
		TACryptConst.IS_ALI_BASLIB_VERSION = false;
		Communication.clusterListener = null;
		Communication.aliBaseLib = null;
	}

	private DeviceStub stub(String ip, int port, Path clusterFile) throws Exception {
		DeviceStub stub = new DeviceStub(ip, port);
		// Head length 2 and tail length 1, as config and the direct query test also give.
		stub.setMsgLengths(2, 1);
		// Stubs given null serve no list, as the node stubs and the failing-start test rely on.
		stub.setClusterFile(clusterFile);
		stub.start();
		stubs.add(stub);
		return stub;
	}

	/** writes the cluster list: each entry "ip" (role 0) or "ip:role" */
	private Path list(String name, String... nodes) throws Exception {
		StringBuilder sb = new StringBuilder("{\"clusterList\":[");
		for (String node : nodes) {
			String[] p = node.split(":");
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"ip\":\"").append(p[0])
					.append("\",\"role\":").append(p.length > 1 ? p[1] : "0").append('}');
		}
		// Writing to an existing name overwrites the file a stub already serves, which is how
		// tests change the list mid-run.
		Path file = dir.resolve(name);
		Files.writeString(file, sb.append("]}").toString());
		return file;
	}

	private String config(int port, int totalLinkNum) throws Exception {
		Path file = dir.resolve("cluster.ini");
		// The SLAVER section names only a host; in these tests the slaver stub listens on the
		// master's port.
		Files.writeString(file, "[LOGGER]\nlogsw=error\nlogPath=" + dir.resolve("logs") + "/\n"
				+ "[GLOBAL]\nworkType=0\ninitType=0\nheartBeatInterval=1\n"
				+ "[MASTER]\nhsmModel=SJJ1507\nhost=127.0.0.1\nport=" + port + "\ntotalLinkNum=" + totalLinkNum
				+ "\ntimeout=2s\nmsgHeadLength=2\nmsgTailLength=1\n[SLAVER]\nhost=127.0.0.4\n");
		return file.toString();
	}

	private Lib lib(String confPath) throws TAException {
		Lib lib = new Lib(confPath);
		libs.add(lib);
		return lib;
	}

	/** a master at 127.0.0.1 listing two nodes at 127.0.0.2/.3 on its port, and a library on them with 5 links */
	private Lib twoNodeCluster() throws Exception {
		// Port 0 lets the master stub take a free port; the node stubs then bind that same port on
		// their own addresses.
		int port = stub("127.0.0.1", 0, list("master.json", "127.0.0.2", "127.0.0.3")).getPort();
		stub("127.0.0.2", port, null);
		stub("127.0.0.3", port, null);
		Lib lib = lib(config(port, 5));
		// 5 links over two nodes: 5 / 2 = 2 each, and the remainder 1 goes to the first, giving 3
		// and 2.
		assertEquals("127.0.0.2:3,127.0.0.3:2", drivers(lib.comm()));
		return lib;
	}

	/** the drivers as "host:linkNum", sorted by host */
	private static String drivers(Communication comm) {
		// The TreeSet sorts by host, so the result does not depend on the order of hsmDrivers.
		TreeSet<String> set = new TreeSet<String>();
		for (HsmDriver hsm : comm.hsmDrivers)
			set.add(hsm.getHost() + ":" + hsm.linkNum);
		return String.join(",", set);
	}

	private static void await(BooleanSupplier done, String what) throws InterruptedException {
		// Polls every 100 ms for up to 15 s, failing with the named condition if it never holds.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	@Test
	void libraryBuildsDriversForListedNodesAndOpensSessions() throws Exception {
		Lib lib = twoNodeCluster();
		assertTrue(TACryptConst.IS_ALI_BASLIB_VERSION);
		for (int i = 0; i < 2; i++) {
			Session session = lib.openSession();
			try {
				// The stub is expected to answer an SH request with the SHA-256 digest of the
				// bytes after SH; two sessions each get the right answer.
				byte[] answer = session.hsm.exchange(session.socket.rawSocket,
						("SHnode" + i).getBytes(StandardCharsets.US_ASCII));
				assertArrayEquals(MessageDigest.getInstance("SHA-256")
						.digest(("node" + i).getBytes(StandardCharsets.US_ASCII)), answer);
			} finally {
				lib.closeSession(session);
			}
		}
	}

	@Test
	void slaverGivesTheListWhileMasterIsDownThenMasterAgain() throws Exception {
		DeviceStub master = stub("127.0.0.1", 0, list("master.json", "127.0.0.2", "127.0.0.3"));
		// The master is stopped before the library starts, so the first list must come from the
		// slaver; its port is kept for the restart.
		master.stop();
		int port = master.getPort();
		DeviceStub slaver = stub("127.0.0.4", port, list("slaver.json", "127.0.0.3"));
		stub("127.0.0.2", port, null);
		stub("127.0.0.3", port, null);
		Lib lib = lib(config(port, 4));
		assertEquals("127.0.0.3:4", drivers(lib.comm()));
		assertTrue(slaver.count("CL") > 0);

		master.start();
		// Once the master is back, its two-node list wins: 4 links split 2 and 2.
		await(() -> "127.0.0.2:2,127.0.0.3:2".equals(drivers(lib.comm())), "the master's list");
	}

	@Test
	void driversFollowListChangesAndUpdateConfigure() throws Exception {
		Lib lib = twoNodeCluster();

		// The list shrinks to one node, which must end up with all 5 links.
		list("master.json", "127.0.0.2");
		await(() -> "127.0.0.2:5".equals(drivers(lib.comm())), "node removed");

		// Reconfigures on the remaining driver's port with 4 links, which that one node then
		// holds.
		assertTrue(lib.updateConfigure(config(lib.comm().hsmDrivers[0].getPort(), 4)));
		assertEquals("127.0.0.2:4", drivers(lib.comm()));

		// Adding the node back splits the 4 links 2 and 2, and a session still opens afterwards.
		list("master.json", "127.0.0.2", "127.0.0.3");
		await(() -> "127.0.0.2:2,127.0.0.3:2".equals(drivers(lib.comm())), "node added");
		Session session = lib.openSession();
		lib.closeSession(session);
	}

	@Test
	void primaryHeartbeatTellsClusterListenerAndLibraryRegisters() throws Exception {
		Path file = list("master.json", "127.0.0.2:1", "127.0.0.3");
		int port = stub("127.0.0.1", 0, file).getPort();
		DeviceStub primary = stub("127.0.0.2", port, file);
		stub("127.0.0.3", port, null);
		AtomicReference<Communication> registered = new AtomicReference<Communication>();
		AtomicReference<HsmClusterListInfo> told = new AtomicReference<HsmClusterListInfo>();
		// Both hooks are set before the library is built, to catch the Communication it registers
		// and the info the listener is given.
		Communication.aliBaseLib = registered::set;
		Communication.clusterListener = told::set;
		Lib lib = lib(config(port, 4));

		assertSame(lib.comm(), registered.get());
		for (HsmDriver hsm : lib.comm().hsmDrivers)
			assertEquals("127.0.0.2".equals(hsm.getHost()), hsm.isPrimary(), hsm.getHost());
		await(() -> null != told.get(), "the primary's heartbeat");
		assertEquals("127.0.0.2", told.get().getCurrentMasterHost());
		// The node hosts are joined with '-' in list order.
		assertEquals("127.0.0.2-127.0.0.3", told.get().getSrcHsmData());
		assertEquals(2, told.get().getHsmNodeList().getNodeList().size());
		assertTrue(primary.count("CL") > 0);
	}

	@Test
	void queryClusterListGivesTheListAndFailsWithoutOne() throws Exception {
		Path file = list("master.json", "127.0.0.2", "127.0.0.3");
		int port = stub("127.0.0.1", 0, file).getPort();
		stub("127.0.0.2", port, null);
		// No library is built here, so the cluster flag is set by hand before calling the driver
		// directly.
		TACryptConst.IS_ALI_BASLIB_VERSION = true;
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("host", "127.0.0.1");
		args.put("port", port);
		args.put("msgHeadLength", (short) 2);
		args.put("msgTailLength", (short) 1);
		args.put("isPrimary", true);
		HsmDriver driver = Communication.createDriver("SJJ1507");
		// The master's answer is the list file's text as written.
		assertEquals(Files.readString(file), driver.queryClusterList(args));

		args.put("host", "127.0.0.2");
		assertThrows(TAException.class, () -> driver.queryClusterList(args));
	}

	/**
	 * A failed cluster start must not leave the process in cluster mode, else every later
	 * HOST-mode driver (primary by default) beats with the cluster query.
	 */
	@Test
	void noMasterOrSlaverListFailsTheLibraryAndLeavesNoClusterMode() throws Exception {
		// Neither the master nor the slaver stub serves a list.
		int port = stub("127.0.0.1", 0, null).getPort();
		stub("127.0.0.4", port, null);
		assertThrows(TAException.class, () -> lib(config(port, 2)));
		// A failed start leaves no change thread running.
		assertNull(Communication.hsmChangeThread);
		assertFalse(TACryptConst.IS_ALI_BASLIB_VERSION, "a failed cluster start left cluster mode on");
	}
}
