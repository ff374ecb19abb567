/*
 * Builds and runs the device pool of one configuration. A constructor calls start, which loads a
 * settings map through HsmPoolUpdater.loadHsmConfig, copies it into fields with applyFields and
 * connects the drivers. For a MASTER/SLAVER setup, start instead asks the hosts for a cluster list
 * through resolveConfig and builds the drivers from it. Callers take sessions with openSession,
 * which walks the drivers in the order candidates gives, and return them with closeSession.
 * Several settings are static, so they are shared across instances; the static helpers build CRL
 * lists, a merged key store and trust managers for TLS, and finalize stops the threads and
 * releases the drivers.
 */
package cn.torbenia.net;

import cn.com.torbenia.security.jce.TaGmJceProvider;
import cn.com.torbenia.security.jsse.TaGmJsseProvider;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.WeightRandom;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.ali.HsmClusterListInfo;
import cn.torbenia.net.ali.HsmNode;
import cn.torbenia.net.ali.HsmNodeList;
import cn.torbenia.net.event.DeviceListener;
import cn.torbenia.net.other.DriverGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.ConfigurationException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 密码机通讯<br>
 * The devices of one configuration: it loads them through HsmPoolUpdater (HOST, GROUP or EKMS
 * domains, or the cluster list of the MASTER/SLAVER domains), connects them and hands out sessions
 * by workType (0 in turn, 1 primary/standby groups, 2 by weight). HsmPoolUpdater.updatePool
 * reloads it in place.
 */
public class Communication {

	/** A caller's hook, registered with each Communication of the cluster version. */
	public interface AliBaseLib {
		void register(Communication communication);
	}

	/** A caller's hook, told the cluster list on every heartbeat of the primary node. */
	public interface ClusterListener {
		void onClusterChanged(HsmClusterListInfo clusterInfo);
	}

	/**
	 * These static hooks and settings are shared by every Communication in the process;
	 * applyFields overwrites CHARSET, HSM_TYPE, hostType, heartBeatTimeout, IS_START_MONITOR,
	 * monitorArgument, isUseSecurityRandom and isUploadClientIP on every load, so they hold the
	 * values of the instance started or reloaded most recently.
	 */
	public static AliBaseLib aliBaseLib = null;
	public static ClusterListener clusterListener = null;
	/** told when a device goes offline or comes back (workType 2) */
	public static DeviceListener deviceListener = null;
	/**
	 * One cluster change thread and one monitor thread exist per process: startCluster stops an
	 * earlier hsmChangeThread before starting its own, and start creates the monitor only while
	 * none exists.
	 */
	public static HsmChangeThread hsmChangeThread = null;
	public static MonitorReportThread reportMonitorThread = null;
	public static String gmtlsKeyPassword = "";
	public static String HSM_TYPE = HsmDriver.HSMTYPE.NORMAL.name;
	public static String secureRandomAlgorithm = "DRBG";
	public static String randomAlgorithm = "SHA1PRNG";
	public static boolean IS_START_MONITOR = false;
	public static Map<String, Object> monitorArgument = null;
	public static boolean isUseSecurityRandom = true;
	public static boolean isUploadClientIP = false;
	public static int hostType = 0;
	public static int heartBeatTimeout = 0;
	public static List<Map<String, Object>> arguments = null;
	public static String CHARSET = "GBK";

	/**
	 * Filled by connect on the plain path without group names and on the cluster path; with group
	 * names the drivers live only in groupHsms and this stays empty.
	 */
	public HsmDriver[] hsmDrivers = new HsmDriver[0];
	public Map<String, DriverGroup> groupHsms = new HashMap<String, DriverGroup>();
	public boolean useGroupName = false;
	public List<String> ipList = new ArrayList<String>();
	public List<String> dnsList = new ArrayList<String>();
	public int workType = 0;
	public int initType = 0;
	/**
	 * The round-robin counter for candidates, advanced under this object's lock; floorMod keeps
	 * the start index in range even after the counter overflows to a negative value.
	 */
	public int driverIndex = 0;
	/**
	 * Passed to loadHsmConfig; set only from an Integer allWaitingTimes in extend, otherwise it
	 * stays 0.
	 */
	public int waitingTime = 0;
	public int totalLinkNum = 0;
	public Configuration conf;
	public WeightRandom weightRandom;
	public WeightRandom weightRandomNormal;
	public KeyStore jksKeyStore;
	public KeyManagerFactory kmf;
	public int retryTime;
	public int retryCount;
	public boolean ifParseDns;
	public boolean ifReturnRetryMsg;
	public boolean ifSocketShared;
	public int checkDnsTime;
	public int checkConfigTime;
	public int heartBeatInterval;
	public TaGmJceProvider taGmJceProvider;
	public TaGmJsseProvider taGmJsseProvider;
	public FileInputStream jks;
	public KeyManager[] keyManagers;
	public TrustManager[] trustManagers;

	/** set by the device library: the DNS re-check and the config file watcher */
	public CommunicationHandler commHandler;
	public ConfigWatcher configWatcher;
	/** the DNS re-check is wanted: a configured host name resolved to another address */
	public boolean handlerEnabled = false;
	/** the config file is watched: GLOBAL ifCheckConfigModify */
	public boolean fileBased = false;
	public String configPath;
	public String model;
	/** the key store password (TLS) */
	public String subPath = "";

	/**
	 * Set only by the constructor that takes a Logger; connect hands it to each driver.
	 */
	private Logger logger;
	/**
	 * The monitor this instance started, if any, so finalize stops the shared monitor only when it
	 * is its own.
	 */
	private MonitorReportThread ownMonitor;

	public Communication(String model, Configuration conf, Map<String, Object> extend)
			throws TAException, ConfigurationException {
		this(model, conf, null, extend);
	}

	public Communication(String model, Configuration conf, String subPath, Map<String, Object> extend)
			throws TAException, ConfigurationException {
		// A value of any other type, such as a Long or a String, is ignored and the wait stays 0.
		if (null != extend && extend.get("allWaitingTimes") instanceof Integer)
			this.waitingTime = (Integer) extend.get("allWaitingTimes");
		// A null subPath keeps the default, so the value passed to loadHsmConfig is never null.
		if (null != subPath)
			this.subPath = subPath;
		start(model, conf);
	}

	public Communication(String model, Configuration conf) throws TAException, ConfigurationException {
		this(model, conf, null, null);
	}

	public Communication(String model, Configuration conf, Logger log) throws TAException, ConfigurationException {
		this.logger = log;
		start(model, conf);
	}

	private void start(String model, Configuration conf) throws TAException, ConfigurationException {
		this.model = model;
		Map<String, Object> map;
		// Cluster mode needs both MASTER hsmModel and SLAVER host; if either is empty the plain
		// EKMS or HOST path runs.
		if (Strings.isNull(conf.getValue("MASTER", "hsmModel")) || Strings.isNull(conf.getValue("SLAVER", "host"))) {
			// EKMS is loaded first, and its IS_EKMS_HP_VERSION entry decides whether that map is
			// kept or replaced by a HOST load; this method only ever sets the global flag to true.
			map = HsmPoolUpdater.loadHsmConfig(conf, model, subPath, "EKMS", deviceListener, waitingTime);
			if ((boolean) map.get("IS_EKMS_HP_VERSION"))
				TACryptConst.IS_EKMS_HP_VERSION = true;
			else
				map = HsmPoolUpdater.loadHsmConfig(conf, model, subPath, "HOST", deviceListener, waitingTime);
			// applyFields must run before connect, because connect reads initType to decide
			// whether one failed device aborts the whole start.
			applyFields(map);
			List<HsmDriver> drivers = new ArrayList<HsmDriver>();
			// With group names the drivers of all groups are connected, but the returned array is
			// not stored, so candidates reads them from groupHsms.
			if (useGroupName) {
				for (DriverGroup group : groupHsms.values())
					drivers.addAll(Arrays.asList(group.getDrivers()));
				connect(drivers);
			} else {
				hsmDrivers = connect((List<HsmDriver>) map.get("allHsms"));
			}
		} else {
			startCluster(conf);
		}
		// IS_START_MONITOR has just been set by applyFields; the first instance that finds
		// reportMonitorThread null creates and owns the monitor.
		if (IS_START_MONITOR && null == reportMonitorThread) {
			reportMonitorThread = ownMonitor = new MonitorReportThread(monitorArgument);
			reportMonitorThread.start();
		}
	}

	/** MASTER/SLAVER: the drivers are the nodes of the cluster list, sharing the MASTER settings. */
	private void startCluster(Configuration conf) throws TAException, ConfigurationException {
		Map<String, Object> map = HsmPoolUpdater.loadHsmConfig(conf, model, subPath, "MASTER", deviceListener, waitingTime);
		// All cluster settings come from the first MASTER driver; an empty MASTER list makes
		// get(0) throw IndexOutOfBoundsException.
		HsmDriver first = ((List<HsmDriver>) map.get("allHsms")).get(0);
		// These per-driver settings are copied into the map passed to buildClusterDrivers, so the
		// cluster drivers share the first MASTER driver's connection, framing, TLS and credential
		// settings.
		map.put("initType", first.initType);
		map.put("port", first.port);
		map.put("sysname", first.signAppName);
		map.put("signkey", first.signSignKey);
		map.put("appId", first.kmsAppId);
		map.put("ak", first.kmsAk);
		map.put("sk", first.kmsSk);
		map.put("validateType", first.kmsValidateType);
		map.put("hmacAlgorithm", first.kmsHmacAlgorithm);
		map.put("ifHeart", first.heartbeatEnabled);
		map.put("socketProtocol", first.socketProtocol);
		map.put("cipherSuites", first.cipherSuites);
		map.put("connTimeout", first.connTimeout);
		map.put("readTimeout", first.readTimeout);
		map.put("ifStaticLinkNum", first.staticLinkNum);
		map.put("maxParallel", first.maxParallel);
		map.put("idleTime", first.idleTime);
		map.put("argKeyManagers", first.keyManagers);
		map.put("argTrustManagers", first.trustManagers);
		map.put("encodeType", first.encodeType);
		map.put("msgHead", first.msgHead);
		map.put("msgHeadLength", first.msgHeadLength);
		map.put("msgTail", first.msgTail);
		map.put("msgTailLength", first.msgTailLength);
		map.put("fipsUserId", first.fipsUserId);
		map.put("fipsPinPwd", first.fipsPinPwd);
		// The cluster drivers, and the SLAVER drivers resolveConfig builds, read the framing
		// settings only in this version; a failed start leaves the mode as it was.
		boolean wasCluster = TACryptConst.IS_ALI_BASLIB_VERSION;
		TACryptConst.IS_ALI_BASLIB_VERSION = true;
		Map<String, Object> cluster;
		try {
			Map<String, Object> resolved = resolveConfig(map);
			cluster = HsmPoolUpdater.buildClusterDrivers(map, (String) resolved.get("masterHosts"),
					(boolean) resolved.get("isUseMaster"), (List<HsmNodeList>) resolved.get("hsmInfo"), true);
			// The cluster's address lists replace those of the MASTER load before applyFields, so
			// the DNS re-check compares against the node addresses rather than the MASTER hosts.
			map.put("DNS_LIST", cluster.get("DNS_LIST"));
			map.put("IP_LIST", cluster.get("IP_LIST"));
			applyFields(map);
			hsmDrivers = connect((List<HsmDriver>) cluster.get("allHsms"));
		} catch (TAException | RuntimeException e) {
			TACryptConst.IS_ALI_BASLIB_VERSION = wasCluster;
			throw e;
		}
		// totalLinkNum is set only on this cluster path.
		totalLinkNum = (int) map.get("totalLinkNum");
		// The new thread's communication field points at this instance, which is how finalize
		// later tells that this instance owns it.
		if (null != hsmChangeThread)
			hsmChangeThread.stopThread();
		hsmChangeThread = (HsmChangeThread) cluster.get("dealAddOrDelHsmThread");
		hsmChangeThread.communication = this;
		hsmChangeThread.start();
	}

	/** The settings loadHsmConfig gives, as mergeHsmDrivers takes them on reload. */
	private void applyFields(Map<String, Object> map) {
		// Every int and boolean key is read through an unboxing cast, so loadHsmConfig must supply
		// all of them, or a missing one throws NullPointerException.
		conf = (Configuration) map.get("conf");
		useGroupName = (boolean) map.get("IS_USE_GROUP_NAME");
		groupHsms = (Map<String, DriverGroup>) map.get("groupHsms");
		weightRandom = (WeightRandom) map.get("weightRandom");
		weightRandomNormal = (WeightRandom) map.get("weightRandomNormal");
		jksKeyStore = (KeyStore) map.get("JKSKeyStore");
		kmf = (KeyManagerFactory) map.get("kmf");
		workType = (int) map.get("workType");
		initType = (int) map.get("initType");
		retryTime = (int) map.get("retryTime");
		retryCount = (int) map.get("retryCount");
		ifParseDns = (boolean) map.get("ifParseDns");
		ifReturnRetryMsg = (boolean) map.get("ifReturnRetryMsg");
		ifSocketShared = (boolean) map.get("ifSocketShared");
		CHARSET = (String) map.get("charset");
		isUseSecurityRandom = (boolean) map.get("isUseSecurityRandom");
		isUploadClientIP = (boolean) map.get("isUploadClientIP");
		checkDnsTime = (int) map.get("checkDnsTime");
		dnsList = (List<String>) map.get("DNS_LIST");
		ipList = (List<String>) map.get("IP_LIST");
		// ConfigWatcher loops on fileBased and CommunicationHandler on handlerEnabled, so a reload
		// that turns either off ends that thread when it next wakes.
		fileBased = (boolean) map.get("ifCheckConfigModify");
		checkConfigTime = (int) map.get("checkConfigTime");
		heartBeatInterval = (int) map.get("heartBeatInterval");
		IS_START_MONITOR = (boolean) map.get("IS_START_MONITOR");
		monitorArgument = (Map<String, Object>) map.get("monitorArgument");
		HSM_TYPE = (String) map.get("hsmType");
		handlerEnabled = (boolean) map.get("IS_CHECK_DNS_TIME");
		taGmJceProvider = (TaGmJceProvider) map.get("taGmJceProvider");
		taGmJsseProvider = (TaGmJsseProvider) map.get("taGmJsseProvider");
		jks = (FileInputStream) map.get("jks");
		keyManagers = (KeyManager[]) map.get("KeyManagers");
		trustManagers = (TrustManager[]) map.get("TrustManagers");
		heartBeatTimeout = (int) map.get("heartBeatTimeout");
		hostType = (int) map.get("hostType");
	}

	/**
	 * Connects each driver. With initType 0 a device that fails ends all of them and fails the
	 * start; with 1 it is kept and its heartbeat repairs it later.
	 */
	private HsmDriver[] connect(List<HsmDriver> drivers) throws TAException {
		// With any initType other than 0 the loop goes on past a failed device, and that device is
		// still returned in the array.
		for (HsmDriver hsm : drivers) {
			if (null != logger)
				hsm.logger = logger;
			try {
				hsm.reconnect();
			} catch (TAException e) {
				// Every driver is finalized before the exception leaves, including those already
				// connected and those not yet tried.
				if (0 == initType) {
					for (HsmDriver d : drivers)
						d.finalize();
					throw e;
				}
				Logger.appendError(e, "Device <%s> is not connected yet.", hsm.toString());
			}
		}
		// Example: three drivers and the second fails; with initType 0 the start fails and none is
		// kept, with initType 1 all three are returned and only the failure is logged.
		return drivers.toArray(new HsmDriver[0]);
	}

	/**
	 * The cluster list of the first MASTER host that answers, else of the first SLAVER host.
	 *
	 * @param map the MASTER settings: allHsms (the MASTER drivers), conf, hsmModel and the
	 *            connection settings
	 * @return masterHosts (the MASTER hosts, comma separated), isUseMaster, hsmInfo (List of
	 *         HsmNodeList)
	 */
	public Map<String, Object> resolveConfig(Map<String, Object> map) throws TAException {
		List<HsmNodeList> hsmInfo = new ArrayList<HsmNodeList>();
		List<String> masterHosts = new ArrayList<String>();
		boolean isUseMaster = false;
		// Every MASTER host goes into masterHosts, but queries stop at the first one that answers.
		// Example: hosts A, B, C where A fails and B answers gives "A,B,C", C is never asked, and
		// isUseMaster is true.
		for (HsmDriver master : (List<HsmDriver>) map.get("allHsms")) {
			masterHosts.add(master.getHost());
			if (!isUseMaster)
				isUseMaster = queryNodes(master, master.getHost(), true, map, hsmInfo);
		}
		// SLAVER hosts are tried only when no MASTER answered, each through a fresh driver of
		// hsmModel; createDriver throws for an unknown model, which ends this method.
		if (!isUseMaster) {
			String slaverHosts;
			try {
				slaverHosts = ((Configuration) map.get("conf")).getValue("SLAVER", "host");
			} catch (ConfigurationException e) {
				slaverHosts = null;
			}
			// A missing SLAVER host becomes an empty string whose single blank entry is skipped;
			// blank entries between commas are skipped too.
			for (String host : (null == slaverHosts ? "" : slaverHosts).split(",")) {
				if (host.trim().length() > 0
						&& queryNodes(createDriver((String) map.get("hsmModel")), host.trim(), false, map, hsmInfo))
					break;
			}
		}
		// Both loops stop at the first host that answers, so at most one list is ever added; an
		// empty list means every host failed.
		if (hsmInfo.isEmpty()) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No [MASTER] or [SLAVER] host gave a cluster list.");
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No [MASTER] or [SLAVER] host gave a cluster list.");
		}
		Map<String, Object> retMap = new HashMap<String, Object>();
		retMap.put("masterHosts", String.join(",", masterHosts));
		retMap.put("isUseMaster", isUseMaster);
		retMap.put("hsmInfo", hsmInfo);
		return retMap;
	}

	private static boolean queryNodes(HsmDriver hsm, String host, boolean isPrimary, Map<String, Object> map,
			List<HsmNodeList> hsmInfo) {
		// The settings are copied so that the host and isPrimary of one query stay out of the
		// caller's map.
		Map<String, Object> args = new HashMap<String, Object>(map);
		args.put("host", host);
		args.put("isPrimary", isPrimary);
		try {
			// Any exception here, whether a failed query, unparsable JSON, or a null or empty
			// clusterList, is logged and turned into false, so one bad host only moves the search
			// on.
			JSONArray nodes = JSONObject.parseObject(hsm.queryClusterList(args)).getJSONArray("clusterList");
			if (null == nodes || nodes.isEmpty())
				throw new TAException("The cluster list of <%s> is empty.", host);
			HsmNodeList nodeList = new HsmNodeList();
			nodeList.setNodeList(nodes.toJavaList(HsmNode.class));
			hsmInfo.add(nodeList);
			return true;
		} catch (Exception e) {
			Logger.appendError(e, "Query the cluster list of <%s> failed.", host);
			return false;
		}
	}

	/**
	 * A session on a device chosen by workType; when none gives one, the devices are tried again
	 * for retryCount rounds, or else for retryTime seconds.
	 */
	public Session openSession() throws TAException {
		// The deadline is fixed before the first round and is used only when retryCount is 0 or
		// less; retryTime is in seconds.
		long end = System.currentTimeMillis() + retryTime * 1000L;
		// Example: retryCount 3 gives three passes with 100 ms pauses between them; retryCount 0
		// with retryTime 2 repeats passes for about two seconds; both 0 gives a single pass. Each
		// pass calls candidates again, so the first device tried can differ.
		for (int round = 1;; round++) {
			for (HsmDriver hsm : candidates()) {
				Session session = hsm.openSession();
				if (null != session)
					return session;
			}
			if (retryCount > 0 ? round >= retryCount : System.currentTimeMillis() >= end)
				break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the retries at once, and the caller gets the no-device error.
				break;
			}
		}
		Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No device can open a session.");
		throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No device can open a session.");
	}

	public void closeSession(Session session) {
		// A null session, or one without a driver, is ignored.
		if (null != session && null != session.hsm)
			session.hsm.releaseSession(session);
	}

	/** The drivers in the order to try them. */
	private List<HsmDriver> candidates() {
		List<HsmDriver> list = new ArrayList<HsmDriver>();
		// STANDBY devices are offered only while no MASTER device reports online, and offline
		// devices are left out, so this list can be empty while devices exist.
		if (1 == workType) {
			// The MASTER group while one of its devices is online, else STANDBY.
			for (String name : new String[] { "MASTER", "STANDBY" }) {
				DriverGroup group = groupHsms.get(name);
				if (null == group)
					continue;
				HsmDriver[] drivers = group.getDrivers();
				// The group's nextIndex sets where the walk begins; example: four drivers and
				// start 2 give the order 2, 3, 0, 1, minus any that are offline.
				int start = group.nextIndex();
				for (int i = 0; i < drivers.length; i++) {
					if (drivers[(start + i) % drivers.length].isOnline())
						list.add(drivers[(start + i) % drivers.length]);
				}
				if (!list.isEmpty())
					return list;
			}
			// With no online device in either group the list is empty, and openSession just waits
			// and retries.
			return list;
		}
		List<HsmDriver> all = new ArrayList<HsmDriver>();
		// For every workType except 1, all drivers are candidates whether online or not.
		if (useGroupName) {
			for (DriverGroup group : groupHsms.values())
				all.addAll(Arrays.asList(group.getDrivers()));
		} else {
			all.addAll(Arrays.asList(hsmDrivers));
		}
		if (all.isEmpty())
			return list;
		int start = 0;
		// workType 2 puts the driver whose hsmNo matches the weighted draw first, then the rest in
		// list order, wrapping round. If nothing matches, the order starts at index 0; with
		// duplicate hsmNo, the last match wins.
		if (2 == workType && null != weightRandomNormal) {
			String hsmNo = weightRandomNormal.random();
			for (int i = 0; i < all.size(); i++) {
				if (all.get(i).hsmNo.equals(hsmNo))
					start = i;
			}
		} else {
			// Any other workType, and workType 2 without weightRandomNormal, rotates; example:
			// driverIndex 7 with three drivers starts at 7 mod 3 = 1, giving 1, 2, 0.
			synchronized (this) {
				start = Math.floorMod(driverIndex++, all.size());
			}
		}
		for (int i = 0; i < all.size(); i++)
			list.add(all.get((start + i) % all.size()));
		return list;
	}

	/**
	 * The canonical model name (TACryptConst.HsmModelType) of a model or one of its aliases; a
	 * name that holds a canonical one stays as it is; "" for an unknown model.
	 */
	public static String normalizeModel(String model) {
		if (null == model)
			return "";
		// Matching ignores case and surrounding spaces; example: " ghsm " becomes GHSM and maps to
		// SJJ1507.
		String upper = model.trim().toUpperCase();
		switch (upper) {
		case "SHSM":
		case "SVSM":
		case "1933":
			return TACryptConst.HsmModelType.SRJ1933.name();
		case "GHSM":
		case "GVSM":
		case "1507":
		case "1988":
			return TACryptConst.HsmModelType.SJJ1507.name();
		case "EHSM":
		case "EVSM":
		case "19151":
			return TACryptConst.HsmModelType.SJJ19151.name();
		case "1310":
			return TACryptConst.HsmModelType.SJJ1310.name();
		default:
			// The upper-cased input is returned, not the enum name; example: "xSRJ1933y" is no
			// alias but contains SRJ1933, so "XSRJ1933Y" comes back.
			for (TACryptConst.HsmModelType type : TACryptConst.HsmModelType.values()) {
				if (upper.contains(type.name()))
					return upper;
			}
			return "";
		}
	}

	/** The driver of a model that normalizeModel knows; TAException for any other. */
	public static HsmDriver createDriver(String model) throws TAException {
		// This only checks the model; the driver is built with the model as given, not the
		// normalized name.
		if (normalizeModel(model).length() == 0)
			throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "Unsupported hsmModel <%s>.", model);
		return new StandardHsmDriver(model, null);
	}

	/** The CRLs of a file; none for an empty path. */
	public static Collection<X509CRL> loadCrl(String path) throws TAException {
		List<X509CRL> crls = new ArrayList<X509CRL>();
		if (Strings.isNull(path))
			return crls;
		// A file without CRLs gives an empty collection; any read or parse error becomes a
		// TAException.
		try (InputStream in = new FileInputStream(path)) {
			for (Object crl : CertificateFactory.getInstance("X.509").generateCRLs(in))
				crls.add((X509CRL) crl);
		} catch (IOException | CertificateException | CRLException e) {
			Logger.appendError(e, "Load the CRL <%s> failed.", path);
			throw new TAException(e, "Load the CRL <%s> failed.", path);
		}
		return crls;
	}

	/**
	 * One TPKCS12 key store holding the key entries of the sign and the encryption key stores,
	 * stored with gmtlsKeyPassword.
	 */
	public static ByteArrayOutputStream buildPfx(String signPath, String signPwd, String encPath, String encPwd)
			throws TAException {
		try {
			KeyStore store = KeyStore.getInstance("TPKCS12", new TaGmJceProvider());
			// load(null, null) creates an empty store, which the KeyStore API requires before
			// entries can be set.
			store.load(null, null);
			// Sign entries are always copied; the encryption store is optional and skipped when
			// its path is empty.
			copyKeyEntries(store, signPath, signPwd, "sign");
			if (!Strings.isNull(encPath))
				copyKeyEntries(store, encPath, encPwd, "enc");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The store and every key entry are protected with the static gmtlsKeyPassword, so
			// whoever reads the result must use its value at build time.
			store.store(os, gmtlsKeyPassword.toCharArray());
			return os;
		} catch (GeneralSecurityException | IOException e) {
			Logger.appendError(e, "Build the key store of <%s> and <%s> failed.", signPath, encPath);
			throw new TAException(e, "Build the key store of <%s> and <%s> failed.", signPath, encPath);
		}
	}

	private static void copyKeyEntries(KeyStore store, String path, String password, String prefix)
			throws GeneralSecurityException, IOException {
		// A null password counts as an empty one, used both to open the store and to recover each
		// key.
		char[] pwd = (null == password ? "" : password).toCharArray();
		KeyStore from = KeyStore.getInstance("TPKCS12", new TaGmJceProvider());
		try (InputStream in = new FileInputStream(path)) {
			from.load(in, pwd);
		}
		// Only key entries are copied, renamed with the prefix; example: alias "a" in the
		// encryption store becomes "enc-a", so sign and encryption aliases cannot clash.
		// Certificate-only entries are dropped.
		for (String alias : Collections.list(from.aliases())) {
			if (from.isKeyEntry(alias))
				store.setKeyEntry(prefix + "-" + alias, from.getKey(alias, pwd), gmtlsKeyPassword.toCharArray(),
						from.getCertificateChain(alias));
		}
	}

	/** Trusts every certificate: the peer is not checked. */
	public static class NullTrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * Trusts a chain that is valid, revoked by none of the CRLs and ends at one of the root
	 * certificates (any chain when built without roots).
	 */
	public static class CertTrustManager implements X509TrustManager {
		/**
		 * Null roots means any chain that passes the validity, CRL and signature-link checks is
		 * trusted.
		 */
		private final X509Certificate[] roots;
		private final Collection<X509CRL> crls;

		public CertTrustManager(X509Certificate[] roots, Collection<X509CRL> crls) {
			this.roots = roots;
			this.crls = crls;
		}

		public CertTrustManager(Collection<X509CRL> crls) {
			this(null, crls);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain);
		}

		private void check(X509Certificate[] chain) throws CertificateException {
			if (null == chain || chain.length == 0)
				throw new CertificateException("Empty certificate chain.");
			try {
				// Each certificate must be within its validity period, absent from every CRL, and
				// signed by the next one in the chain; crls must not be null, and an empty
				// collection skips revocation checks.
				for (int i = 0; i < chain.length; i++) {
					chain[i].checkValidity();
					for (X509CRL crl : crls) {
						if (crl.isRevoked(chain[i]))
							throw new CertificateException("Revoked certificate " + chain[i].getSubjectX500Principal());
					}
					if (i + 1 < chain.length)
						chain[i].verify(chain[i + 1].getPublicKey());
				}
				if (null == roots)
					return;
				// The top certificate passes if it equals a root, or if a root's subject names its
				// issuer and that root's key verifies it. The first root whose subject matches
				// decides, and a failed verify ends the check instead of trying further roots.
				X509Certificate top = chain[chain.length - 1];
				for (X509Certificate root : roots) {
					if (root.equals(top))
						return;
					if (root.getSubjectX500Principal().equals(top.getIssuerX500Principal())) {
						top.verify(root.getPublicKey());
						return;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("The chain does not end at a trusted root.");
		}

		public X509Certificate[] getAcceptedIssuers() {
			// Returns the roots array itself, not a copy.
			return null == roots ? new X509Certificate[0] : roots;
		}
	}

	/** Ends the threads this Communication started and releases all its devices. */
	@Override
	public void finalize() {
		// The watcher and the DNS thread are signalled to stop before the drivers are released.
		if (null != configWatcher)
			configWatcher.stopWatch();
		if (null != commHandler)
			commHandler.detach();
		configWatcher = null;
		commHandler = null;
		// Shared threads are stopped only when this instance owns them, so finalizing one
		// Communication leaves another's cluster thread or monitor running.
		if (null != hsmChangeThread && this == hsmChangeThread.communication) {
			hsmChangeThread.stopThread();
			hsmChangeThread = null;
		}
		if (null != ownMonitor && ownMonitor == reportMonitorThread) {
			reportMonitorThread.stopReport();
			reportMonitorThread = null;
		}
		// After release both holders are replaced with empty ones, so a later openSession finds no
		// candidates and fails once its retries end.
		for (HsmDriver hsm : hsmDrivers)
			hsm.finalize();
		for (DriverGroup group : groupHsms.values()) {
			for (HsmDriver hsm : group.getDrivers())
				hsm.finalize();
		}
		hsmDrivers = new HsmDriver[0];
		groupHsms = new HashMap<String, DriverGroup>();
	}
}
