/*
 * Keeps a pool of sockets to one device and sends framed requests over them. A connect method or
 * reconnect fills socketPool; each new socket must pass a heartbeat, or a FIPS login, before it is
 * registered, and when heartbeats are enabled a daemon monitor thread runs this object's run loop
 * to check the device and refill the pool. A request goes through packageSendMsg, acquireSocket,
 * sendBytes and receiveMessage, then releaseSocket, and only then parseRspMsg. Subclasses supply
 * the framing and parsing hooks. Caller threads and the monitor thread share the online flag,
 * socketPool, heartbeatPacket and stopped. finalize sets stopped so the monitor loop ends and
 * empties the pool.
 */
package cn.torbenia.net;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.Utils;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.HTTP.HttpBodyDecoder;
import cn.torbenia.net.HTTP.inf.HttpMessageHandler;
import cn.torbenia.net.ali.HsmClusterListInfo;
import cn.torbenia.net.ali.HsmNode;
import cn.torbenia.net.ali.HsmNodeList;
import cn.torbenia.net.event.DeviceListener;
import cn.torbenia.net.heartbeat.DeadThreadWacther;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * 超级密码机驱动类
 */
public abstract class HsmDriver implements Runnable{

	/** 设备序列号 */

	public String serial;
	/** 设备型号 */
	public String deviceType; 
	/** 超级密码机地址 */
	private String host; 
	/**
	 * Set from the local address of the first socket that newSocket or createHeartbeatSocket
	 * opens, and only while it is still null or empty; toString prints it as the client host.
	 */
	private String localHost;
	/** 超级密码机端口 */
	protected int port; 
	/** 连接超时 毫秒 */
	protected int connTimeout;
	/** 读写超时 毫秒*/
	protected int readTimeout; 
	/** 访问超级密码机线程数 */
	protected int linkNum; 
	/** 访问超级密码机线程数 上限*/
	protected int maxParallel; 
	/** 连接空闲回收外部接口 0表示不回收*/
	protected int idleTime;
	/** 使用的socket协议 */
	protected String socketProtocol;
	/** 使用的密码套件可用 */
	protected String cipherSuites; 
	/** 超级密码机昵称 */
	protected String hsmNo;
	/** 超级密码机id */
	protected int deviceId;
	/** 加权模式下的权重 */
	protected int weight;
	/** 所属组名 */
	protected String groupName;
	/** 消息头 */
	public  byte[]  msgHead;
	/** 消息尾 */
	public  byte[]  msgTail;
	/** 消息头长度 */
	public short    msgHeadLength;
	/** 消息尾长度 */
	public short    msgTailLength;
	/** 报文头长度 */
	protected short headerLength = 2;
	/** 是否使用静态链接数 */
	protected boolean staticLinkNum = false;
	/** 编码类型 */
	public short encodeType = 0;
	/** 心跳包 */
	private byte[] heartbeatPacket;
	/** 日志对象 */
	public  Logger logger;
	/** 停止标志 */
	private boolean stopped = false;
	/** 超级密码机描述 */
	protected String description;
	/** 随机消息头、消息尾使用的字符表 **/
	private static final char[] 
	ALPHABET =  "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * Both arrays go into every TSocket this driver opens. They stay null unless applyConfig finds
	 * arrays of exactly these types, or connectFromDriver copies them from another driver.
	 */
	protected KeyManager[] 	 keyManagers = null;
	protected TrustManager[] trustManagers = null;
	
	/** 连接池管理的连接数组 */
	protected SocketPool<TSocket>  socketPool = null;
	/** 连接状态 true 在线，false 离线 */
	private Boolean          online      = true;
	/** 心跳包功能 */
	protected boolean         heartbeatEnabled = true;
	
	/**
	 * Only the name of FIPS is compared, against Communication.HSM_TYPE, when a socket is created;
	 * that choice decides between a login and a plain heartbeat.
	 */
	public static enum HSMTYPE
	{
		NORMAL("NORMAL"),
		GM("GM"),
		FIPS("FIPS"),
		LEVEL3("LEVEL3");
		
		String name;
		HSMTYPE(String name)
		{
			this.name = name;
		}
	}
	
	/** 创建连接失败 重连次数*/
	private static final int MAX_LINK_RETRY = 10;
	/**
	 * applyConfig fills these two from "sysname" and "signkey". When a key is missing it stores
	 * the key's own name.
	 */
	public  String    signAppName;
	public  String    signSignKey;
	
	/**
	 * These start out holding their own key names. applyConfig and connectFromDriver overwrite
	 * them, and applyConfig falls back to the key name whenever a value is absent or not a String.
	 */
	public 	String    kmsAppId = "appId";
	public	String    kmsAk = "ak";
	public 	String    kmsSk = "sk";
	public  String    protocolType = "protocolType";
	public  String    kmsValidateType = "validateType";
	public  String    kmsHmacAlgorithm = "hmacAlgorithm";
	
	/** 心跳检测状态 */
	private int heartbeatState = 1;
	/** 上次心跳包状态 */
	private long stateTime = 0;
	/** 心跳包返回后是否有缓存需要及时清理 */
	private boolean cacheValid = true;
	/** 登录KMS用户名 */
	protected String fipsUserId;
	/** 登录KMS口令 */
	protected String fipsPinPwd;

	/** 设置回调接口 */
	private DeviceListener listener =null;
	/************************************************************
	 * 										公开方法                                                            *
	 ************************************************************/
	protected void setListener(DeviceListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts true, so the first notifyOnline(true) reports nothing and the first false reports the
	 * device going offline.
	 */
	private 	boolean lastOnline = true;
	/**
	 * Calls the listener only when the state changes. If the listener throws, the exception is
	 * logged and lastOnline keeps its old value, so the same change is reported again on the next
	 * call.
	 */
	private void notifyOnline(boolean onlineFlag){
		try {
			if(lastOnline != onlineFlag){
				if(onlineFlag){
					if(listener!=null){
						listener.deviceOnline(this.host, this.deviceId);
					}
				}else{
					if(listener!=null){
						listener.deviceOffline(this.host, this.deviceId);
					}
				}
				lastOnline =onlineFlag;
			}
		} catch (Exception e) {
			Logger.appendError(e,"listener device callback failed.");
		}
	}
	
	/** 多线程等待的时间 */
	protected int waitingTime = 0;
	/** 连接池初始化策略 0  在无法创建指定连接数量socket的情况下抛出异常并中止初始化。
	 * 											     抛出异常时，已经创建的socket将被释放。
	 * 		      1  在无法创建指定连接数量socket的情况下不抛出异常，继续使用当前已经创建的连接进行后续的密码运算运算。
	 * 		      抛出异常时，已经创建的socket将继续使用。  
	 **/
	protected int initType = 0;
	/*心跳间隔，默认为1s*/
	protected int heartBeatInterval = 1;

	/** 心跳是否独立socket  true不独立 false独立 默认不独立*/
	protected boolean socketShared = true;
	/** 心跳独立用的socket*/
	protected TSocket heartbeatSocket = null;
	/** 是否上报IP地址 */
	protected boolean clientIpUpload = false;
	
	/** 心跳超时 毫秒*/
	protected int heartBeatTimeout = 0;
	/** 超级密码机类型 */
	protected int hostType = 0;
	
	/**
	 * 超级密码机驱动构造函数<br>
	 * 
	 * @param deviceType   设备类型
	 * @param logger       日志对象
	 * @param headerLength 报文头长度
	 */
	public HsmDriver(String deviceType, Logger logger, short headerLength) {
		// A null logger is replaced by the shared Logger instance.
		this.deviceType = deviceType;
		if (logger != null) {
			this.logger = logger;
		} else {
			this.logger = Logger.getInstance();		
		}
		this.headerLength = headerLength;
	}
	/** 
	 * 超级密码机驱动构造函数<br>
	 * 
	 * @param deviceType   设备类型
	 * @param headerLength 报文头长度
	 */
	public HsmDriver(String deviceType, short headerLength) {
		// logger stays null here. startMonitor later passes it unchanged to
		// DeadThreadWacther.getInstance.
		this.deviceType = deviceType;
		this.headerLength = headerLength;			
	}
	/**
	 * 超级密码机驱动构造函数<br>
	 * 
	 * @param deviceType  设备类型
	 * @param logger      日志对象
	 *             
	 */
	public HsmDriver(String deviceType,Logger logger) {
		this.deviceType = deviceType;
		if (logger != null) {
			this.logger = logger;
		} else {
			this.logger = Logger.getInstance();		
		}		
		// The length prefix defaults to two bytes when no length is given.
		this.headerLength  = 2;
	}	

	private URL url = null;
	
	/**
	 * 根据参数集读取超级密码机配置<br>
	 * 
	 * @param args    参数集
	 * @throws TAException     配置异常
	 */
	protected void applyConfig(Map<String, Object> args) throws TAException {
		// Reads each setting from the map by key and checks its runtime type. A value of the wrong
		// type counts as missing and takes the default, except host and port: those are reported
		// through Logger.appendError here and keep their previous value.
		Object tmp = null;

		tmp = args.get("host");
		if (!(tmp instanceof String)) {
			Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER,
					"Cannot find argument [host].");
		} else {
			this.host = (String) tmp;
		}

		try {
			// Only checks that the name resolves, and a failure is only logged.
			// InetAddress.getByName(null) returns the loopback address, so a missing host passes
			// this check.
			InetAddress.getByName(host);
		} catch (UnknownHostException ex) {
			Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "Cannot find host ["
					+ host + "].", ex);
		}

		tmp = args.get("port");
		if (!(tmp instanceof Integer)) {
			Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER,
					"Cannot find argument [port].");
			
		} else {
			this.port = (Integer) tmp;
		}

		//应用名称
		tmp = args.get("sysname");
		if (!(tmp instanceof String)) {
			// Every KMS and signing string below follows the same pattern: a non-String value
			// falls back to the key's own name.
			this.signAppName ="sysname";
		} else {
			this.signAppName = (String) tmp;
		}

		//签名密钥
		tmp = args.get("signkey");
		if (!(tmp instanceof String)) {
			this.signSignKey="signkey";
		} else {
			this.signSignKey = (String) tmp;
		}
		
		//KMS应用名称
		tmp = args.get("appId");
		if (!(tmp instanceof String)) {
			this.kmsAppId ="appId";
		} else {
			this.kmsAppId = (String) tmp;
		}
		
		//KMS的AK
		tmp = args.get("ak");
		if (!(tmp instanceof String)) {
			this.kmsAk ="ak";
		} else {
			this.kmsAk = (String) tmp;
		}
		
		//KMS的SK
		tmp = args.get("sk");
		if (!(tmp instanceof String)) {
			this.kmsSk ="sk";
		} else {
			this.kmsSk = (String) tmp;
		}

		//鉴权方式（KMS网关鉴权）validateType
		tmp = args.get("validateType");
		if (!(tmp instanceof String)) {
			this.kmsValidateType ="validateType";
		} else {
			this.kmsValidateType = (String) tmp;
		}

		//鉴权方式（KMS网关鉴权）hmacAlgorithm
		tmp = args.get("hmacAlgorithm");
		if (!(tmp instanceof String)) {
			this.kmsHmacAlgorithm ="hmacAlgorithm";
		} else {
			this.kmsHmacAlgorithm = (String) tmp;
		}



		/**
		 * 心跳检测开关：
		 * 1.未配置 ifHeart 时默认启用心跳检查
		 * 2.字符串为yes时开启，其他字符串关闭；也可配置为布尔值
		 */		
		tmp = args.get("ifHeart");
		// A String enables heartbeats only when it equals "yes" ignoring case, so "Yes" enables
		// them and "on" disables them. A Boolean is used as is, and anything else, including null,
		// leaves them enabled.
		if(tmp==null){
			this.heartbeatEnabled = true;
		}
		
		if (tmp instanceof String) {
			this.heartbeatEnabled= ((String) tmp).equalsIgnoreCase("yes");
		} else if(tmp instanceof Boolean){
			this.heartbeatEnabled = ((Boolean) tmp).booleanValue();
		}else {
			this.heartbeatEnabled = true;
		}
		
		tmp = args.get("socketProtocol");
		if (!(tmp instanceof String)) {
			this.socketProtocol = "TCP";
		} else {
			this.socketProtocol = (String) tmp;
		}

		tmp = args.get("cipherSuites");
		// There is no default: a missing cipherSuites keeps whatever value the field already has.
		if (tmp instanceof String) {
			this.cipherSuites = (String) tmp;
		}

		tmp = args.get("connTimeout");
		if (!(tmp instanceof Integer)) {
			// Both timeouts are in milliseconds and default to 6000.
			this.connTimeout = 6000;
		} else {
			this.connTimeout = (Integer) tmp;
		}

		tmp = args.get("readTimeout");
		if (!(tmp instanceof Integer)) {
			this.readTimeout = 6000;
		} else {
			this.readTimeout = (Integer) tmp;
		}

		tmp = args.get("linkNum");
		if (!(tmp instanceof Integer)) {
			// The default of -10 is a negative count: connectWithConfig and reconnect flip the
			// sign, giving 10 sockets, and set staticLinkNum.
			this.linkNum = -10;
		} else {
			this.linkNum = (Integer) tmp;
		}
		
		tmp = args.get("ifStaticLinkNum");
		if (!(tmp instanceof Boolean)) {
			// This default is later overwritten by the connect methods, which set staticLinkNum
			// from the sign of linkNum and its comparison with maxParallel.
			this.staticLinkNum = true;
		} else {
			this.staticLinkNum = (Boolean) tmp;
		}
		
		
		tmp = args.get("maxParallel");
		if (!(tmp instanceof Integer)) {
			this.maxParallel = 64;
		} else {
			this.maxParallel = (Integer) tmp;
		}
		
		tmp = args.get("idleTime");
		if (!(tmp instanceof Integer)) {
			this.idleTime = 0;
		} else {
			this.idleTime = (Integer) tmp;
		}
		
		tmp = args.get("argKeyManagers");
		// The instanceof test passes only for a KeyManager[] (or a subtype array). A List or a
		// single manager is ignored.
		if (tmp instanceof KeyManager[]) {
			this.keyManagers = (KeyManager[]) tmp;
		} 
		
		tmp = args.get("argTrustManagers");
		if (tmp instanceof TrustManager[]) {
			this.trustManagers = (TrustManager[]) tmp;
		}		
		
		//IS_ALI_BASLIB_VERSION 或 IS_EKMS_HP_VERSION 时读取编码类型及消息头尾配置
		if(TACryptConst.IS_ALI_BASLIB_VERSION || TACryptConst.IS_EKMS_HP_VERSION){
			
			// Only a Short is accepted, so an Integer such as 1 in the map leaves encodeType
			// unchanged.
			tmp = args.get("encodeType");
			
			if (tmp instanceof Short) {
				this.encodeType = (Short) tmp;			
			}			
			
			
			
			// The fixed texts are applied before the random lengths. When both msgHead and
			// msgHeadLength are present, the random head replaces the text.
			tmp = args.get("msgHead");
			if(tmp instanceof String){
				setMsgHeadText((String)tmp);
			}
			
			tmp = args.get("msgTail");
			if(tmp instanceof String){
				setMsgTailText((String)tmp);
			}
			
			// setRandomMsgHead and setRandomMsgTail reject lengths above 64 with a TAException,
			// which propagates out of applyConfig.
			tmp = args.get("msgHeadLength");
			if(tmp instanceof Short){
				setRandomMsgHead((Short)tmp);
			}
			
			tmp = args.get("msgTailLength");
			if(tmp instanceof Short){
				setRandomMsgTail((Short)tmp);
			}
		}
		//连接池构造模式
		tmp = args.get("initType");
		if (!(tmp instanceof Integer)) {
			this.initType = 0;
		} else {
			// Only 0 and 1 are valid; any other integer, for example 2, falls back to 0, which
			// means releasing everything on a failed pool build.
			if(0!=(Integer)tmp&&1!=(Integer)tmp)
			{
				this.initType = 0;
			}
			else
			{
			    this.initType = (Integer)tmp;
			}
		}
	        //心跳间隔，默认1s
		tmp=args.get("heartBeatInterval");
		if(!(tmp instanceof Integer)){
		    // Interpreted in seconds: run waits heartBeatInterval * 1000 ms between beats.
		    this.heartBeatInterval=1;
		}else{
		    this.heartBeatInterval=(Integer)tmp;
		}
		//心跳是否使用独立的socket
		tmp=args.get("ifSocketShared");
		if(!(tmp instanceof Boolean)){
			this.socketShared = true;
		}else{
			this.socketShared =(Boolean)tmp;
		}
		//客户端ip上报
		tmp=args.get("isUploadClientIP");
		if(!(tmp instanceof Boolean)){
			this.clientIpUpload = false;
		}else{
			this.clientIpUpload =(Boolean)tmp;
		}
		//是不是主控机
		tmp=args.get("isPrimary");
		if(!(tmp instanceof Boolean)){
			// A missing or non-Boolean value sets primary to true, unlike the field's initial
			// false.
			this.primary =true;
		}else{
			this.primary =(Boolean)tmp;
		}
		//心跳超时
		tmp=args.get("heartBeatTimeout");
		if(!(tmp instanceof Integer)){
			// Relies on socketShared and readTimeout being read earlier in this method. With
			// readTimeout 6000, a shared socket gets 6000 ms and an independent heartbeat socket
			// gets 300 ms; a configured value of zero or less is treated as missing.
			this.heartBeatTimeout = (socketShared)?readTimeout:300;
		}else{
			if((Integer)tmp>0){
				this.heartBeatTimeout = (Integer)tmp;
			}else{
				this.heartBeatTimeout = (socketShared)?readTimeout:300;
			}
		}
		//硬件密码机类型hostType
		tmp=args.get("hostType");
		if(!(tmp instanceof Integer)){
			// hostType 1 makes isOnline report true whatever the heartbeat finds.
			this.hostType = 0;
		}else{
			this.hostType = (Integer)tmp;
		}
		
	}
	
	private boolean isKmsDevice(){
		// deviceType is compared ignoring case, so "kms" also matches, and only when the
		// IS_EKMS_HP_VERSION build flag is set.
		if(TACryptConst.IS_EKMS_HP_VERSION && deviceType.equalsIgnoreCase("KMS")){
			return true;
		}
		return false;
	}

	public SocketPool<TSocket> connectFromDriver(String host, int port, int readTimeout, int linkNum,
			HsmDriver hsmDriver,String signAppName, String signSignKey,
			String kmsAppId,String kmsAk,String kmsSk,String kmsValidateType,String kmsHmacAlgorithm, 
			String heartbeatFlag) throws TAException{

		// Copies network, TLS, pool and message-framing settings from the given driver but takes
		// the address, timeouts and KMS credentials from the arguments. The read timeout is also
		// used as the connect timeout, and maxParallel is set equal to linkNum.
		this.host = host;
		this.port = port;
		this.readTimeout = readTimeout;
		this.connTimeout = readTimeout;
		this.linkNum   = linkNum;
		this.socketProtocol = hsmDriver.socketProtocol;
		this.cipherSuites = hsmDriver.cipherSuites;
		this.keyManagers = hsmDriver.keyManagers;
		this.trustManagers = hsmDriver.trustManagers;
		this.maxParallel = linkNum;
		this.heartbeatEnabled= hsmDriver.heartbeatEnabled;
		
		this.signAppName=signAppName;
		this.signSignKey=signSignKey;
		
		this.kmsAppId = kmsAppId;
		this.kmsAk=kmsAk;
		this.kmsSk=kmsSk;
		this.protocolType =hsmDriver.protocolType;
		this.kmsValidateType =kmsValidateType;
		this.kmsHmacAlgorithm = kmsHmacAlgorithm;
		this.staticLinkNum = hsmDriver.staticLinkNum;
		// The pool is built with the other driver's idleTime before this driver's idleTime is
		// copied. Both values are the same once the next line runs.
		socketPool = new SocketPool<TSocket>(linkNum, 0, maxParallel,hsmDriver.idleTime);
		this.idleTime = hsmDriver.idleTime;
		this.msgHead = hsmDriver.msgHead;
		this.msgHeadLength = hsmDriver.msgHeadLength;
		this.msgTail = hsmDriver.msgTail;
		this.msgTailLength = hsmDriver.msgTailLength;
		this.socketShared = hsmDriver.socketShared;
		TSocket tsocket = null;
		try {
			/** 获取心跳包 */			
			heartbeatPacket = packageHeartbeat();
			/** 取空闲连接添加入连接池 */
			while (socketPool!=null && socketPool.size() < linkNum) {
				// Each pass opens, verifies and registers one socket; the first failure leaves the
				// loop with a TAException. tsocket keeps the last socket only so the finally block
				// can log its cipher suites.
				tsocket =createPooledSocket();	
			}
			// Cleared in case an earlier finalize set it, otherwise the new monitor thread would
			// leave its loop at once.
			stopped = false;
			/** 创建心跳独立用的socket */
			if(!socketShared){
				try{
					// The independent socket uses heartBeatTimeout for both the connect and the
					// read timeout.
					heartbeatSocket = createHeartbeatSocket(heartBeatTimeout,heartBeatTimeout);
				}catch(Exception e){
					Logger.appendError(e, "[independent]Heartbeat socket creation failed.");
					throw new TAException(e, "[independent]Heartbeat socket creation failed.");
				}
			}
		} catch (TAException e) {
			// With initType 0, finalize closes every socket and also resets host, logger and the
			// other settings, and the null pool keeps the finally block from starting a monitor.
			// With initType 1, the sockets already built stay in the pool, but the exception is
			// still thrown.
			if(0==this.initType){
				finalize();
				socketPool = null;
			}	
			//VERSION为1时抛出原错误码
			if(1 == TACryptConst.VERSION && TACryptConst.SF_ERROR_CODE_LIST.contains(e.getErrorCode())){
				Logger.appendError(e,e.getMessage(),ErrorCodes.getInstance(e.getErrorCode()));
				throw e;
			}
			Logger.appendError(e,"CreateSocket Failed.",ErrorCodes.FRMERR_SOCKET );
			throw new TAException(e,ErrorCodes.FRMERR_SOCKET,"CreateSocket Failed.");
		} finally{			
			// Runs after both success and failure, so under initType 1 the monitor can start even
			// though the caller receives an exception.
			if(TSocket.provider!=null)
				Logger.appendDebug("Using provider <%s>", TSocket.provider.getInfo());
			if(tsocket!=null && tsocket.cipherSuites != null){
				Logger.appendDebug("SSLSocketFactory suites count=<%d>", tsocket.cipherSuites.length);
				for(String suite:tsocket.cipherSuites){
					Logger.appendDebug(suite);
				}
			}			
			if(socketPool!=null){
				// When nothing could be connected under initType 1, remainCount is set to the
				// target so that repairSockets tries to build the missing sockets later; with
				// linkNum 8 it is set to 8.
				if(1 == this.initType && socketPool.isEmpty()){
					socketPool.remainCount.set(this.linkNum);
				}
				if(heartbeatEnabled){
					startMonitor();
				}
			}			
		}			
		return socketPool;
	}
	
	/**
	 * 创建一个 socket 并添加至连接池
	 * 1.加入连接池成功时 返回该socket
	 * 2.如果无法加入连接池 关闭socket并抛出异常
	 * @return Socket  可用链接
	 * @throws TAException                连接异常
	 */ 
	private 	TSocket createPooledSocket() throws TAException {
		
		/*获取带连接用户名密码字段的Socket*/
		TSocket socket = createAuthenticatedSocket();
		
		// If the pool refuses the socket, the socket is closed here so that it does not stay open
		// outside the pool.
		if(socketPool.register(socket) ){
			return socket; 
		}else{
			socket.close();
			throw new TAException("Exception in placing a socket pool after obtaining an available connection.");
		}
	}
	
	/**
	 * 创建一个Socket 并带对称方式登录用户名
	 * @return
	 * @throws TAException
	 */
	private TSocket createAuthenticatedSocket() throws TAException{
		/*获取自己的Socket*/
		TSocket socket = null;
		
		try{
			// A socket is returned only after a successful exchange. In FIPS mode that exchange is
			// the login in authFips, after rebuilding heartbeatPacket; otherwise it is one
			// heartbeat. The optional IP upload follows the check.
			socket = newSocket();
			
			/*FIPS类型使用用户名口令登录，其他类型发送心跳包*/
			if(Communication.HSM_TYPE.equals(HSMTYPE.FIPS.name)){
				/*重新产生心跳包*/
				heartbeatPacket = packageHeartbeat();
				/*发送用户名口令进行认证*/
				authFips(socket);
			}else{
				/** 调用心跳包向机器请求以确认后续调用机器正常 */
				sendHeartbeat(socket);
			}
			/*上报客户端IP地址*/
			if(clientIpUpload){
				// Sent on the same socket after the check, so the upload's response is read only
				// after the heartbeat or login response has been consumed.
				uploadClientIp(socket);
			}
		} catch (Exception e) {
			//创建失败时关闭socket
			if(socket!=null)
			{
				// The socket is closed on any failure here, including a failed IP upload, and
				// every cause is rewrapped as a plain TAException carrying the cause's message.
				socket.close();
			}
			throw new TAException(e.getMessage(),e);
		}
		return socket;
	}
	/**
	 * sendHeartbeat 心跳处理
	 * 发送心跳包、接收应答并校验应答
	 * @param tempsocket
	 */
	private void sendHeartbeat(TSocket tempsocket) throws TAException{
		// The packet is rebuilt on every call, so subclasses that put changing data into the
		// heartbeat get a fresh one for each socket.
		heartbeatPacket = packageHeartbeat();
		byte[] data = packageSendMsg(heartbeatPacket);
		byte[] result = null;
		try {
			sendBytes(tempsocket, data);
			result = receiveMessage(tempsocket);
		} catch (Exception e1) {
			Logger.appendError(e1, "socket <%s> swap failed, cmd<%s>",tempsocket.toString(),Forms.byteToHexString(data));
			throw new TAException(e1, "socket <%s> swap failed, cmd<%s>",tempsocket.toString(),Forms.byteToHexString(data));
		}
		
		// Send or receive errors have already been rethrown above, so only a received but rejected
		// answer reaches this check.
		checkResponse(tempsocket, result, "heartbeat");
	}
	
	/**
	 * 
	 * @param tempsocket 用于响应内容判断的socket
	 * @param rspData 响应包变量
	 * @param showString 日志中使用的请求名称
	 * @throws TAException 响应异常
	 */
	private void checkResponse(TSocket tempsocket, byte[] rspData, String showString) throws TAException{
		// parseRspMsg may return null for an error status, and a null rspData is passed on
		// unparsed. Both cases reach the parser below.
		try {
			if (null != rspData) {
				rspData = parseRspMsg(rspData);
			}
		} catch (Exception e) {
			Logger.appendError(e,
					"socket <%s> is abnormal, response of "+showString+"<%s>", tempsocket
							.toString(), Forms.byteToHexString(rspData));
			throw new TAException(Forms.byteToHexString(rspData),
					e,
					"socket <%s> is abnormal, response of "+showString+"<%s>", tempsocket
							.toString(), Forms.byteToHexString(rspData));
		}
		boolean ifResponse = false;
		int failCount = 0;
		// The label picks the parser: exactly "UploadClientIp", ignoring case, uses
		// parseUploadClientIp; every other label uses parseHeartbeat.
		if(showString.equalsIgnoreCase("UploadClientIp")){
			ifResponse = parseUploadClientIp(rspData);
		}else{
			ifResponse = parseHeartbeat(rspData);
		}
		if (!ifResponse) { // VERSION为1时解析应答尾部的错误码
			// Outside VERSION 1, any rejected answer becomes FRMERR_SOCKET_NODEVICE.
			if(TACryptConst.VERSION != 1){
				Logger.appendError("socket <%s> " + showString + " response <%s> abnormal.", tempsocket
						.toString(), Forms.byteToHexString(rspData));
				throw new TAException(Forms.byteToHexString(rspData),
						ErrorCodes.FRMERR_SOCKET_NODEVICE, "socket <"
								+ tempsocket.toString()
								+ "> " + showString + " response < "
								+ Forms.byteToHexString(rspData) + " > abnormal.");
				
			}else{
				// The error code is read from the last two bytes, so an answer of two bytes or
				// fewer cannot carry one and is rejected as no device.
				if (null == rspData || rspData.length <= 2) {
					Logger.appendError("socket <%s> " + showString + " response <%s> abnormal.",
							tempsocket.toString(),
							Forms.byteToHexString(rspData));
					throw new TAException(
							Forms.byteToHexString(rspData),
							ErrorCodes.FRMERR_SOCKET_NODEVICE,
							"send " + showString + " failed:host[" + host + "] port[" + port + "].");
						} 
				// The last two bytes hold the error code.
				byte[] tempData = new byte[2];
				System.arraycopy(rspData,
						rspData.length - 2,
						tempData, 0,
						tempData.length);
				int errorCode = -1;
				// A positive first byte means two ASCII digits, so '1','7' gives 17, and a
				// non-digit there makes Integer.parseInt throw NumberFormatException. Otherwise
				// both bytes are read as big-endian hex, so 0x00 0x2A gives 42.
				if (tempData[0] > 0) {
					errorCode = Integer.parseInt(new String(tempData,StandardCharsets.UTF_8));
				} else {
					errorCode = Integer.parseInt(Forms
							.byteToHexString(tempData), 16);
				}
				// Only codes in SF_ERROR_CODE_LIST throw. Any other code ends the method normally,
				// so the socket is accepted even though the parser rejected the answer.
				if (TACryptConst.SF_ERROR_CODE_LIST
						.contains(errorCode)) {
					Logger.appendError(ErrorCodes
							.getInstance(errorCode),
							"socket <%s> " + showString + " response <%s> abnormal.", tempsocket.toString(),
							Forms.byteToHexString(rspData));
					throw new TAException(
							Forms.byteToHexString(rspData),
							ErrorCodes
									.getInstance(
											errorCode),
							"send " + showString + " failed:host[" + host + "] port["
									+ port + "].");

				}
				
			}
		}
	}
	
	/**当前KMS是否是主控机**/
	private boolean primary = false;
	/**KMS总连接个数*/
	protected int   totalLinkNum = 0;
	public boolean isPrimary() {
		return primary;
	}
	public void setPrimary(boolean primary) {
		this.primary = primary;
	}
	/**	KMS集群信息**/
	protected HsmClusterListInfo clusterInfo =null;
	/**
	 * msgHeadLength is left unchanged. packMessage copies msgHeadLength bytes from this array, so
	 * the array must be at least that long; the same holds for setMsgTail.
	 */
	public void setMsgHead(byte[] msgHead) {
		this.msgHead = msgHead;
	}
	public void setMsgTail(byte[] msgTail) {
		this.msgTail = msgTail;
	}
	/**
	 * 获取集群列表信息
	 * 
	 * @param args
	 * 					host			KMS访问地址
	 * 					port			KMS访问端口
	 * 					sysname		KMS应用名称
	 * 					signkey		KMS签名key
	 * 
	 * @return
	 * 		集群信息列表
	 * @throws TAException             连接异常
	 */
	public  String queryClusterList(Map<String, Object> args) throws TAException {
		// Reads the full configuration first, then uses one new socket outside the pool;
		// fetchClusterList closes that socket. No pool is built and no monitor is started.
		applyConfig(args);
		TSocket tempsocket = newSocket();
		byte[] clusterList = fetchClusterList(tempsocket);
		
		/**
		 * 查询到集群信息为空，则根据当前是MASTER还是SLAVER记录并抛出异常
		 * */
		if(null == clusterList){
			// The error text names MASTER or SLAVER according to the primary flag that applyConfig
			// just read.
			if(this.primary){
				Logger.appendError("The cluster information obtained from the configured [MASTER] host is empty.");
				throw new TAException("The cluster information obtained from the configured [MASTER] host is empty.");
			}else{
				Logger.appendError("The cluster information obtained from the configured [SLAVER] host is empty.");
				throw new TAException("The cluster information obtained from the configured [SLAVER] host is empty.");
			}
		}
		return new String(clusterList,StandardCharsets.UTF_8);
	}

	private byte[] fetchClusterList(TSocket tempsocket) throws TAException {
		// Closes the socket immediately after the exchange, whether it succeeds or fails. Later
		// errors only log the closed socket's description.
		byte[] data = packageSendMsg(packageGetClusterList());
		byte[] result = null;
		try {
			sendBytes(tempsocket, data);
			result = receiveMessage(tempsocket);
			tempsocket.close();
		} catch (Exception e) {
			tempsocket.close();
			Logger.appendError(e, "[getClusterList]socket <%s> swap failed, cmd<%s>",tempsocket.toString(),Forms.byteToHexString(data));
			throw new TAException(e, "[getClusterList]socket <%s> swap failed, cmd<%s>",tempsocket.toString(),Forms.byteToHexString(data));
		}
		try 
		{
			if (null != result) {
				result = parseRspMsg(result);
			}
		} 
		catch (Exception e) {
			Logger.appendError(e,
					"[getClusterList]socket <%s> is abnormal, response of heartbeat<%s>", tempsocket
							.toString(), Forms.byteToHexString(result));
			throw new TAException(e,
					"[getClusterList]socket <%s> is abnormal, response of heartbeat<%s>", tempsocket
							.toString(), Forms.byteToHexString(result));
		}
		// Error handling after a rejected answer follows the same two-byte trailing code rule as
		// checkResponse.
		if (!parseGetClusterList(result)) { // VERSION为1时解析应答尾部的错误码
			if(TACryptConst.VERSION != 1){
				Logger.appendError("[getClusterList]socket <%s> response <%s> abnormal.", tempsocket
						.toString(), Forms.byteToHexString(result));
				throw new TAException("[getClusterList]socket <%s> response <%s> abnormal.", tempsocket
						.toString(), Forms.byteToHexString(result));
				
			}else{
				if (null == result || result.length <= 2) {
					Logger.appendError("[getClusterList]socket <%s> response <%s> abnormal.",
							tempsocket.toString(),
							Forms.byteToHexString(result));
					throw new TAException(
							ErrorCodes.FRMERR_SOCKET_NODEVICE,
							"[getClusterList]send heart beat failed:host[" + host + "] port[" + port + "].");
						} 
				byte[] tempData = new byte[2];
				System.arraycopy(result,
						result.length - 2,
						tempData, 0,
						tempData.length);
				int errorCode = -1;
				if (tempData[0] > 0) {
					errorCode = Integer.parseInt(new String(tempData,StandardCharsets.UTF_8));
				} else {
					errorCode = Integer.parseInt(Forms
							.byteToHexString(tempData), 16);
				}
				if (TACryptConst.SF_ERROR_CODE_LIST
						.contains(errorCode)) {
					tempsocket.close();
					Logger.appendError(ErrorCodes
							.getInstance(errorCode),
							"[getClusterList]socket <%s> response <%s> abnormal.", tempsocket.toString(),
							Forms.byteToHexString(result));
					throw new TAException(
							ErrorCodes
									.getInstance(
											errorCode),
							"[getClusterList]send heart beat failed:host[" + host + "] port["
									+ port + "].");

				}
				
			}
		}
		
		// The hook extracts the cluster payload from the parsed answer; queryClusterList treats a
		// null result as an empty cluster.
		return getClusterListInfo(result);
	}
	
	private boolean checkAliHeartbeat(TSocket tempsocket){
		// The primary uses a cluster-list query as its heartbeat and publishes the result; a
		// standby sends the ordinary heartbeat packet. For both, an empty or null request packet
		// counts as a success without any I/O, and a socket already marked invalid fails without
		// any I/O.
		if(this.primary){
			byte[] clusterListPacket = packageGetClusterList();
			if(null == clusterListPacket || clusterListPacket.length == 0){
				return true ;
			}
			if(tempsocket.isValid()){
				byte[] rspData = null;
				byte[] data = packageSendMsg(clusterListPacket);
				try {
					sendBytes(tempsocket, data);
					rspData = receiveMessage(tempsocket);
				} catch (Exception e1) {
					Logger.appendError(e1, "[ali]socket <%s> swap failed, cmd<%s>",
							tempsocket.toString(),Forms.byteToHexString(data));
					return false;
				}
				try {
					if (null != rspData) {
						rspData = parseRspMsg(rspData);
					}
				} catch (Exception e) {
					Logger.appendError(e,
							"[ali]socket <%s> is abnormal, response of heartbeat<%s>", tempsocket
									.toString(), Forms.byteToHexString(rspData));
					return false;
				}
				
				/**
				 * 调用获取集群信息接口，并把集群信息刷新到机器列表中去
				 * */
				if(!parseGetClusterList(rspData)){
					Logger.appendError("[ali]socket <%s> response <%s> abnormal",tempsocket
							.toString(), Forms.byteToHexString(rspData));
					return false;
				}	
				try{
					rspData = getClusterListInfo(rspData);
					// This throw and the JSON errors below are caught by the surrounding catch,
					// which logs them and makes the beat fail.
					if(null == rspData || rspData.length <= 0){
						Logger.appendError("Cluster information is empty.");
						throw new TAException("Cluster information is empty.");
					}
					// Created on first use and then reused, so the listener receives the same
					// object with updated contents on every beat.
					if(null == this.clusterInfo){
						this.clusterInfo = new HsmClusterListInfo();
					}					
					this.clusterInfo.setCurrentMasterHost(host);
	
					HsmNodeList hsmNodeList = new HsmNodeList();
					
					String clusterStr = new String(rspData, StandardCharsets.UTF_8);
					
					// The payload must be a JSON object whose "clusterList" array fastjson can map
					// element by element to HsmNode.
					JSONObject resultJsonObj= JSONObject.parseObject(clusterStr);
					JSONArray getClusterListJsonArray = resultJsonObj.getJSONArray("clusterList");
					
					if(null == getClusterListJsonArray){
						Logger.appendError("Cluster information is empty.");
						throw new TAException("Cluster information is empty.");
					}
					List<HsmNode> listNode = getClusterListJsonArray.toJavaList(HsmNode.class);
					hsmNodeList.setNodeList(listNode);
					
					String srcHsmData = Utils.createLinkString(hsmNodeList);
					this.clusterInfo.setHsmNodeList(hsmNodeList);
					this.clusterInfo.setSrcHsmData(srcHsmData);
					// The listener is called after every successful beat, not only when the
					// cluster changes.
					if(null != Communication.clusterListener){
						Communication.clusterListener.onClusterChanged(this.clusterInfo);
					}
					return true;
				}catch (Exception e) {
					Logger.appendError(e, "[ali]socket <%s> swap failed, cmd<%s>, response of heartbeat<%s>",
							tempsocket.toString(),Forms.byteToHexString(data),Forms.byteToHexString(rspData));
					return false;
				}			
			}else{
				return false;
			}
		}else{
			//备机不做集群查询
			if(null == heartbeatPacket || heartbeatPacket.length == 0){
				return true ;
			}
			if(tempsocket.isValid()){
				byte[] rspData = null;
				byte[] data = packageSendMsg(heartbeatPacket);
				try {
					sendBytes(tempsocket, data);
					rspData = receiveMessage(tempsocket);
				} catch (Exception e1) {
					Logger.appendError(e1, "[ali]socket <%s> swap failed, cmd<%s>",
							tempsocket.toString(),Forms.byteToHexString(data));
					return false;
				}
				try {
					if (null != rspData) {
						rspData = parseRspMsg(rspData);
					}
				} catch (Exception e) {
					Logger.appendError(e,
							"[ali]socket <%s> is abnormal, response of heartbeat<%s>", tempsocket
									.toString(), Forms.byteToHexString(rspData));
					return false;
				}
				if(!parseHeartbeat(rspData)){
					Logger.appendError("[ali]socket <%s> response <%s> abnormal",tempsocket
							.toString(), Forms.byteToHexString(rspData));
					return false;
				}
				return true;
				
			}else{
				return false;
			}
		}
	}
	

	
	/**
	 * 获取集群列表请求包
	 * */
	protected byte[] packageGetClusterList(){
		// The default has no request. Subclasses that take part in cluster queries override this
		// hook together with the two below.
		return null;
	}
	
	/**
	 * 获取集群列表请求包返回包解析
	 * */
	protected 	boolean parseGetClusterList(byte[] data){
		// The default rejects every answer, so without an override the primary's beat in
		// checkAliHeartbeat always fails.
		return false;
	}

	/**
	 * 从返回数据中解析获取集群列表
	 * */
	protected byte[] getClusterListInfo(byte[] data){
		// The default null makes queryClusterList report an empty cluster.
		return null;
	}
	
	/**
	 * 创建超级密码机实例 根据参数集创建并建立Socket连接池<br>
	 * 
	 * @param args    参数集
	 * @throws TAException     连接异常
	 */
	public  void connectWithConfig(Map<String, Object> args) throws TAException {
		// Pool sizing follows the sign of linkNum: a positive count is used as is, and a negative
		// one is flipped, so the default -10 gives 10. With 0 no new pool is made; the current
		// socketPool is kept, and if it is null nothing is connected and no monitor starts.
		applyConfig(args);	
		if(this.linkNum  > 0){
			staticLinkNum = true;
			socketPool = new SocketPool<TSocket>(linkNum,0, maxParallel,idleTime);
		}else if(this.linkNum  < 0){
			this.linkNum = this.linkNum *-1;
			staticLinkNum  =true;
			socketPool = new SocketPool<TSocket>(linkNum, 0, maxParallel,idleTime);
		}
		
		// staticLinkNum ends up true only when the count reaches maxParallel: 10 against 64 gives
		// false, and 64 against 64 keeps it true.
		if(this.linkNum < maxParallel){
			staticLinkNum = false;
		}
		
		TSocket tsocket = null;
		try {			
				// No heartbeat packet is prepared before this loop, because sendHeartbeat builds
				// its own for each new socket and FIPS mode rebuilds it before logging in.
				while (socketPool!=null && socketPool.size() < linkNum) {
					tsocket =createPooledSocket();	
				}
			
			stopped = false;
			/** 创建心跳独立用的socket */
			if(!socketShared){
				try{
					heartbeatSocket = createHeartbeatSocket(heartBeatTimeout,heartBeatTimeout);
				}catch(Exception e){
					Logger.appendError(e, "[independent]Heartbeat socket creation failed.");
					throw new TAException(e, "[independent]Heartbeat socket creation failed.");
				}
			}
		} catch (TAException e) {
			if(0==this.initType){
				finalize();
				socketPool = null;
			}	
			//VERSION为1时抛出原错误码
			if(1 == TACryptConst.VERSION && TACryptConst.SF_ERROR_CODE_LIST.contains(e.getErrorCode())){
				Logger.appendError(e,e.getMessage(),ErrorCodes.getInstance(e.getErrorCode()));
				throw e;
			}
			Logger.appendError(e,"CreateSocket Failed.",ErrorCodes.FRMERR_SOCKET );
			throw new TAException(e,ErrorCodes.FRMERR_SOCKET,"CreateSocket Failed.");
		} finally{			
			if(TSocket.provider!=null)
				Logger.appendDebug("Using provider <%s>", TSocket.provider.getInfo());
			if(tsocket!=null && tsocket.cipherSuites != null){
				Logger.appendDebug("SSLSocketFactory suites count=<%d>", tsocket.cipherSuites.length);
				for(String suite:tsocket.cipherSuites){
					Logger.appendDebug(suite);
				}
			}			
			if(socketPool!=null){
				if(1 == this.initType && socketPool.isEmpty()){
					socketPool.remainCount.set(this.linkNum);
				}
				if(heartbeatEnabled){
					startMonitor();
				}
			}			
		}			
	}

	/**
	 * 创建超级密码机实例 根据参数创建并建立Socket连接池<br>
	 * 
	 * @throws TAException 连接异常
	 */
	public void connectWithParams(String host, int port,
			String protocol, String cipherSuites, int connTimeout,
			int readTimeout, int linkNum, KeyManager[] keyManagers,
			TrustManager[] trustManagers, String heartbeatFlag)
			throws TAException {
		// Takes the connection settings from the parameters without applyConfig. Pool limits,
		// framing, initType and socketShared keep their current values.
		this.host = host;
		this.port = port;
		this.socketProtocol = protocol;
		this.cipherSuites = cipherSuites;
		this.connTimeout = connTimeout;
		this.readTimeout = readTimeout;
		this.linkNum = linkNum;
		this.keyManagers = keyManagers;
		this.trustManagers = trustManagers;
		
		try {
			InetAddress.getByName(host);
		} catch (UnknownHostException ex) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_SERVERPORT,
					"Cannot find host [" + host + "].", ex);
		}
		
		// heartbeatFlag must be non-null; only "yes", ignoring case, enables heartbeats.
		this.heartbeatEnabled = heartbeatFlag.equalsIgnoreCase("yes");
		

		if(this.linkNum  > 0){
			staticLinkNum = true;
			socketPool = new SocketPool<TSocket>(linkNum,0, maxParallel,idleTime);
		}else if(this.linkNum  < 0){
			// The parameter is flipped too, because the fill loop below compares against the
			// parameter rather than the field.
			this.linkNum = linkNum = this.linkNum *-1;
			staticLinkNum  =true;
			socketPool = new SocketPool<TSocket>(linkNum, 0, maxParallel,idleTime);
		}
		
		if(this.linkNum < maxParallel){
			staticLinkNum = false;
		}
		
		TSocket tsocket = null;
		try {

			while (socketPool != null && socketPool.size() < linkNum) {
				tsocket = createPooledSocket();
			}
			stopped = false;
			/** 创建心跳独立用的socket */
			if(!socketShared){
				try{
					heartbeatSocket = createHeartbeatSocket(heartBeatTimeout,heartBeatTimeout);
				}catch(Exception e){
					Logger.appendError(e, "[independent]Heartbeat socket creation failed.");
					throw new TAException(e, "[independent]Heartbeat socket creation failed.");
				}
			}
		} catch (TAException e) {
			if(0==this.initType){
				finalize();
				socketPool = null;
			}	
			//VERSION为1时抛出原错误码
			if(1 == TACryptConst.VERSION && TACryptConst.SF_ERROR_CODE_LIST.contains(e.getErrorCode())){
				Logger.appendError(e,e.getMessage(),ErrorCodes.getInstance(e.getErrorCode()));
				throw e;
			}
			Logger.appendError(e,"CreateSocket Failed.",ErrorCodes.FRMERR_SOCKET );
			throw new TAException(e,ErrorCodes.FRMERR_SOCKET,"CreateSocket Failed.");
		} finally{			
			if(TSocket.provider!=null)
				Logger.appendDebug("Using provider <%s>", TSocket.provider.getInfo());
			if(tsocket!=null && tsocket.cipherSuites != null){
				Logger.appendDebug("SSLSocketFactory suites count=<%d>", tsocket.cipherSuites.length);
				for(String suite:tsocket.cipherSuites){
					Logger.appendDebug(suite);
				}
			}			
			if(socketPool!=null){
				if(1 == this.initType && socketPool.isEmpty()){
					socketPool.remainCount.set(this.linkNum);
				}
				if(heartbeatEnabled){
					startMonitor();
				}
			}			
		}
	}

	/**
	 * 设置消息头，内置报文生命周期结束后，消息头将被覆写或由finalize方法释放。
	 *  
	 * @param head  消息头 
	 * @throws TAException 消息头长度超限
	 */
	public void setMsgHeadText(String head) throws TAException
	{
		// A null head clears the head, setting msgHeadLength to 0.
		if(null==head){
			this.msgHead = new byte[0];
		}else{
			// getBytes uses the platform default charset, so the byte count of non-ASCII text can
			// differ between hosts.
			this.msgHead = head.getBytes();
		}	
		// The limit of 256 applies to bytes, not characters.
		if(this.msgHead.length > 256){
			Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER,"MsgHead ["+Forms.byteToHexString(this.msgHead)+"] is much too long, MaxLength is 256.");
			throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER,"MsgHead ["+Forms.byteToHexString(this.msgHead)+"] is much too long, MaxLength is 256.");
		}	
		this.msgHeadLength = (short)this.msgHead.length;
	}
	
	
	/**
	 * 设置消息尾，内置报文生命周期结束后，消息尾将被覆写或由finalize方法释放。
	 * 
	 * @param tail  消息尾
	 * @throws TAException 消息尾长度超限
	 */
	public void setMsgTailText(String tail) throws TAException
	{
		if(null==tail){
			this.msgTail = new byte[0];
		}else{
			this.msgTail = tail.getBytes();
		}	
		if(this.msgTail.length > 64){
			Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER,"msgTail ["+Forms.byteToHexString(this.msgTail)+"] is much too long, MaxLength is 64.");
			throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER,"msgTail ["+Forms.byteToHexString(this.msgTail)+"] is much too long, MaxLength is 64.");
		}
		this.msgTailLength = (short)this.msgTail.length;	
	}
	
	/**
	 * 产生随机MsgHead<br>
	 * 
	 * @param msgHeadLength
	 * @throws TAException
	 */
	public void setRandomMsgHead(int msgHeadLength) throws TAException{
		// The length limit here is 64, stricter than the 256 allowed for text heads.
		this.msgHead  = new byte[msgHeadLength];
	    SecureRandom random = Utils.getSecureRandomInstance(Communication.randomAlgorithm);
	    if(msgHeadLength > 64){
	    	Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER,"MsgHeadLength ["+msgHeadLength+"] is much too large, MaxLength is 64.");
			throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER,"MsgHeadLength ["+msgHeadLength+"] is much too large, MaxLength is 64.");
	    }
	    for(int i = 0; i < msgHeadLength;i++){
	    	// Each byte is one of the 64 alphabet characters, taken from abs(nextInt()) % 64. For
	    	// example -130 gives 2, which is 'C'. Math.abs(Integer.MIN_VALUE) stays negative, but
	    	// that value is divisible by 64, so the index is 0 and stays in range.
	    	this.msgHead[i] = (byte)ALPHABET[Math.abs(random.nextInt())%ALPHABET.length];
	    } 
	    this.msgHeadLength =(short)msgHeadLength;
	}
	
	
	/**
	 * 产生随机msgTail<br>
	 * 
	 * 
	 * @param msgTailLength
	 * @throws TAException 
	 */
	public void setRandomMsgTail(int msgTailLength) throws TAException{
		this.msgTail  = new byte[msgTailLength];
	    SecureRandom random = Utils.getSecureRandomInstance(Communication.randomAlgorithm);
	    if(msgTailLength > 64){
	    	Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER,"msgTailLength ["+msgTailLength+"] is much too large, MaxLength is 64.");
			throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER,"msgTailLength ["+msgTailLength+"] is much too large, MaxLength is 64.");
	    }
	    for(int i = 0; i < msgTailLength;i++){
	    	this.msgTail[i] = (byte)ALPHABET[Math.abs(random.nextInt())%ALPHABET.length];
	    } 
	    this.msgTailLength =(short)msgTailLength;
	}
	
	/**
	 * 设置编码体制<br>
	 * 
	 * 负数按0处理
	 * 
	 * @param encodeType
	 */
	public void setEncodeType(int encodeType){
		// Negative values become 0.
		if(encodeType < 0)
		{
			this.encodeType = 0;
		}
		else
		{
			// Values above Short.MAX_VALUE wrap in the cast; for example 40000 becomes -25536.
			this.encodeType = (short) encodeType;
		}
	}

	/**
	 * 释放超级密码机资源包括socket，重置变量。
	 */
	@Override
	public void finalize(){		
		// Setting stopped makes the monitor loop exit after its current wait. The thread is not
		// interrupted here.
		stopped = true;		
		TSocket tmpSocket = null;
		// Only sockets currently in the pool are closed, and close errors are ignored. Sockets
		// lent out at this moment remain open with their borrowers.
		while(null != socketPool && socketPool.size()!=0){
			try{
				tmpSocket = socketPool.remove(0);
				tmpSocket.close();	
			}catch(Exception e){
				
			}
		}
		// Closed only when the heartbeat socket is independent.
		if(!socketShared){
			if(null!=heartbeatSocket){
				heartbeatSocket.close();
				heartbeatSocket = null;
			}
		}
		// Host, logger, framing and TLS settings are all cleared, so the driver must be configured
		// and connected again before further use.
		serial = null;
		deviceType = null;
		host = null;		
		port = 0;
		connTimeout = 0;
		readTimeout =  0;
		linkNum = 0;
		hsmNo = "";
		msgHead = null ;
		msgTail = null;
		msgHeadLength =0;
		msgTailLength =0;
		heartbeatPacket = null;
		socketProtocol = null;
		cipherSuites = null;
		staticLinkNum=false;
		encodeType = 0;
		logger = null;	
		keyManagers = null;
		trustManagers = null;
		online       = true;
		heartbeatEnabled = true;
		socketShared = true;
		/** 心跳检测状态 */
		heartbeatState = 1;
		/** 上次心跳包状态 */
		stateTime = 0;
		/** 心跳包返回后是否有缓存需要及时清理 */
		cacheValid = true;
		
		try {
			// Any Throwable from Object.finalize is ignored so that the reset always completes.
			super.finalize();
		} catch (Throwable e) {
		}
	}

	/***********************************************************************
	 * 												抽象方法                                                   *
	 ***********************************************************************/
	/**
	 * 构造报文的头部长度<br>
	 * 
	 * 本方法不包含msgHead和msgTail<br>
	 * 
	 * 
	 * @param bodyLen 消息体的长度
	 * @return
	 */
	protected abstract byte[] calcLengthHead(int bodyLen);
	
	/**
	 * 获取并保存超级密码机Serial号到真实对象<br>
	 * 
	 * @throws TAException 查询异常
	 */
	protected void fetchSerial() throws TAException {
		// Uses a pooled socket through sendMessage. A null or empty answer stores an empty serial,
		// so getSerial does not query again.
		byte[] data = packageGetSerial();
		byte[] result = sendMessage(data);
		if(result==null ||result.length==0){
			serial = new String();
		}else{
			serial = parseGetSerial(result);
		}
		
		// A null from parseGetSerial leaves serial null, so the next getSerial call queries the
		// device again.
		if(serial ==null){
			Logger.appendDebug("Message %s", data);
			Logger.appendDebug("Response %s", result);
		}
	}
	/**
	 * 调用超级密码机设备获取流水号。<br>
	 * 
	 * @return 返回固件包标识。
	 */
	protected abstract  byte[] packageGetSerial();
	/**
	 * 分析设备返回的数据段，求出流水号。<br>
	 *
	 * @param recvbytes 设备返回的数据消息体
	 * @return 序列号 错误返回null
	 */
	protected abstract String parseGetSerial(byte[] recvbytes);
	/**
	 * 获取超级密码机序列号。<br>
	 *  
	 * @return 序列号。
	 */
	public String getSerial() {
		// Queries lazily on the first call. Errors are swallowed, and the caller then receives
		// null.
		if (serial == null) {
			try {
				fetchSerial();
			} catch (TAException e) {
				
			}
		}
		return serial;
	}
	/**
	 * 获取超级密码机型号。<br>
	 *  
	 * @return 型号。
	 */	
	public String getDeviceType() {
		return deviceType;
	}
	
	/**
	 * 心跳线程使用连接池中的socket检测
	 */
	private boolean doHeartbeat()
	{
		TSocket tempSocket = null;
		try{
			// A zero timeout makes acquireSocket ignore the online flag and give up after about
			// one millisecond on an empty pool, so a busy pool never delays the beat.
			tempSocket = acquireSocket(0);
			// The heartbeat timeout applies only during this check. Valid sockets are put back to
			// readTimeout below; invalid ones keep the heartbeat timeout.
			if(heartBeatTimeout != readTimeout){
				tempSocket.rawSocket.setSoTimeout(heartBeatTimeout);
			}
		}catch(Exception e){
			if(null != tempSocket){
				Logger.appendError(e, "getSocket failed.");
				tempSocket.setInvalid();
			}
		}
				
		// When no socket was free, the result of rebuilding missing sockets alone decides whether
		// the device counts as online.
		if(null == tempSocket){
			online = repairSockets();
			notifyOnline(online);
			return false;
		}	
		
		if(this.checkHeartbeat(tempSocket)){
			tempSocket.setValid();
		}else{
			tempSocket.setInvalid();
		}
		
		try{
			if(tempSocket.isValid()){
				tempSocket.rawSocket.setSoTimeout(readTimeout);
			}
		}catch(Exception e){
			Logger.appendError(e, "socket setSoTimeout failed.");
		}
		
		// The state comes from this one socket. The repair that follows runs after the socket is
		// returned, and its result is not used here.
		online= tempSocket.isValid();
		releaseSocket(tempSocket);	
		repairSockets();
		
		notifyOnline(online);
		
		return online;
	}
	
	private boolean checkHeartbeat(TSocket tempsocket)
	{
		// KMS devices get a freshly built packet on every beat.
		if(isKmsDevice()){
			heartbeatPacket = packageHeartbeat();
		}
		
		/*阿里云KMS使用集群查询作为心跳处理*/
		if(TACryptConst.IS_ALI_BASLIB_VERSION){
			// Under the IS_ALI_BASLIB_VERSION build flag the cluster-query heartbeat replaces both
			// branches below.
			return checkAliHeartbeat(tempsocket);
		}
		// A positive waitingTime selects the parseHeartbeatForGsKms path; zero uses the plain
		// parseHeartbeat path.
		if(this.waitingTime>0)
		{
			boolean beatSucc = false;
			if(null != heartbeatPacket&&heartbeatPacket.length != 0){
				if(tempsocket.isValid()){
					byte[] rspData = null;
					byte[] data = null;
					try {
						// Unlike the plain path, an exchange failure here does not return. rspData
						// stays null, cacheValid becomes false, and the beat fails below.
						data = packageSendMsg(heartbeatPacket);
						sendBytes(tempsocket, data);
						rspData = receiveMessage(tempsocket);
					} catch (Exception e1) {
						Logger.appendError(e1, "socket <%s> swap failed, cmd<%s>",
								tempsocket.toString(),Forms.byteToHexString(data));
					}

					boolean result = false;
					boolean isOffLine = false;
					try {
						if (null != rspData) {
							Map<String, Object> response = parseHeartbeatForGsKms(rspData);
							result = (Boolean)response.get("parseResult");
							isOffLine = (Boolean)response.get("isOffline");
							if(result){
								// After a failed beat, the next good beat first sends a clear-all
								// request. Failures of that request are only logged.
								if(!cacheValid){
									byte[] clearData = packageSendMsg(packageClearAll());
									try {
										sendBytes(tempsocket, clearData);
										rspData = receiveMessage(tempsocket);
									} catch (Exception e1) {
										Logger.appendError(e1, "clear cache request socket <%s> swap failed, cmd<%s>",
												tempsocket.toString(),Forms.byteToHexString(clearData));
									}
									
									try {
										if (null != rspData) {
											rspData = parseRspMsg(rspData);
										}
									} catch (Exception e) {
										Logger.appendError(e,
												"clear cache request socket <%s> is abnormal, response <%s>", tempsocket
														.toString(), Forms.byteToHexString(rspData));
									}
									if(!parseClearAll(rspData)){
										Logger.appendError("clear cache request socket <%s> response <%s> abnormal",tempsocket
												.toString(), Forms.byteToHexString(rspData));
									}
								}
								cacheValid = true;
								
								// heartbeatState moves 1 to 3 when an offline flag is seen, then 3
								// to 2 on the next good answer, taking onlineTime, then 2 to 1
								// once waitingTime ms have passed. With waitingTime 5000 it
								// returns to 1 five seconds after onlineTime. The state is only
								// recorded; the return value depends on result and isOffline
								// alone.
								if(isOffLine && heartbeatState==1){
									heartbeatState = 3;
								}else if (heartbeatState==3){
									heartbeatState = 2;
									stateTime = (Long)response.get("onlineTime");
								}else if (heartbeatState==2 && System.currentTimeMillis()-stateTime>=this.waitingTime){
									heartbeatState = 1;
									stateTime = 0;
								}
							
							}else{
								cacheValid = false;																						
							}
						}else{
							cacheValid = false;														 
						}
					} catch (Exception e) {
						Logger.appendError(e,
								"socket <%s> is abnormal, response of heartbeat<%s>", tempsocket
										.toString(), Forms.byteToHexString(rspData));
					}
					
					// A parse that succeeded but reports the device offline still fails the beat.
					if(result && !isOffLine){
						beatSucc = true;
					}else{
						beatSucc = false;
						Logger.appendError("socket <%s> response <%s> abnormal",tempsocket
								.toString(), Forms.byteToHexString(rspData));
					}	
				}else{	
					beatSucc = false;
				}
			}else{
				// With no heartbeat packet the beat succeeds without any I/O.
				beatSucc = true;	
					
			}	
			return beatSucc;
		}else{
			
			// The plain path fails on the first error: exchange, status parsing or parseHeartbeat.
			if(null != heartbeatPacket&&heartbeatPacket.length != 0){
				if(tempsocket.isValid()){
					byte[] rspData = null;
					byte[] data = null;
					try {
						data = packageSendMsg(heartbeatPacket);
						sendBytes(tempsocket, data);
						rspData = receiveMessage(tempsocket);
					} catch (Exception e1) {
						Logger.appendError(e1, "socket <%s> swap failed, cmd<%s>",
								tempsocket.toString(),Forms.byteToHexString(data));
						return false;
					}
					try {
						if (null != rspData) {
							rspData = parseRspMsg(rspData);
						}
					} catch (Exception e) {
						Logger.appendError(e,
								"socket <%s> is abnormal, response of heartbeat<%s>", tempsocket
										.toString(), Forms.byteToHexString(rspData));
						return false;
					}
					if(!parseHeartbeat(rspData)){
						Logger.appendError("socket <%s> response <%s> abnormal",tempsocket
								.toString(), Forms.byteToHexString(rspData));
						return false;
					}
					return true;
					
				}else{
					return false;
				}
			}else{
				return true;	
			}	
		}
	}
	
	/**
	 * 心跳独立socket创建
	 */
	private TSocket createHeartbeatSocket(int heartBeatTimeout,int readTimeout) throws TAException{
		// Opens a socket like newSocket but with the given timeouts. The socket is not registered
		// in the pool and gets no heartbeat or login here.
		TSocket socket = null;
		try{
			socket = new TSocket(socketProtocol, cipherSuites, host, port,
					heartBeatTimeout, readTimeout, keyManagers, trustManagers);
			if(null==localHost||localHost.isEmpty()){
				localHost = socket.rawSocket.getLocalAddress().getHostAddress();
			}
			return socket;
		}catch(TAException e){
			try{
				socket.close();
			}catch(Exception e1){
				
			}
			//连接失败时探测主机与端口是否可达
			if (e.getCause() instanceof IOException&&TACryptConst.VERSION == 1){
				boolean isReachHost = false;
				try{
					isReachHost = InetAddress.getByName(host).isReachable(heartBeatTimeout);
				}catch(UnknownHostException e1){
					Logger.appendError("[independent][ip = "+host+",port = "+port+"] Create socket failed and ping also failed.",e1);
					throw new TAException("[independent][ip = "+host+",port = "+port+"] Create socket failed and ping also failed.",e1);
				}catch(IOException e2){
					Logger.appendError("[independent][ip = "+host+",port = "+port+"] Create socket failed and ping also failed.",e2);
					throw new TAException("[independent][ip = "+host+",port = "+port+"] Create socket failed and ping also failed.",e2);
				}
				//ping通
				if(isReachHost){
					// A bare TCP connect with the same timeout separates a closed port from a
					// failure in the TLS or protocol layer above it.
					Socket tmpsocket = new Socket();
					try{
						tmpsocket.connect(new InetSocketAddress(host,port), heartBeatTimeout);
						tmpsocket.isConnected();
					}catch(IOException e2){
						Logger.appendError(ErrorCodes.FRMERR_SOCKET_SERVERPORT,"[independent]The specified host port [ip = "+host+",port = "+port+"]is unreachable.");
						throw new TAException(ErrorCodes.FRMERR_SOCKET_SERVERPORT,"[independent]The specified host port [ip = "+host+",port = "+port+"]is unreachable.");
					}finally{
						try {
							tmpsocket.close();
						} catch (Exception e1) {
						}
					}
					// The port accepts plain TCP, so the original failure came from the layer
					// above and is rethrown unchanged.
					throw e;
				}else{//未ping通
					Logger.appendError("[independent][ip = "+host+",port = "+port+"] Create socket failed and ping also failed.",e);
					throw new TAException("[independent][ip = "+host+",port = "+port+"] Create socket failed and ping also failed.",e);
				}
			}else{
				throw e;
			}	
		}							
	}
	
	private void heartbeatIndependent(){
		int failedCreations = 0;
		int checkedCreations = 0;
		// The pool is only topped up while the device already counts as online; in this mode
		// liveness comes from the separate heartbeat socket.
		if(isOnline()){
			repairSockets();
		}
		// A failing heartbeat socket is closed and dropped so that the loop below can replace it.
		if(null != heartbeatSocket){
			if(checkHeartbeat(heartbeatSocket)){
				heartbeatSocket.setValid();
			}else{
				heartbeatSocket.setInvalid();
			}
			if(!heartbeatSocket.isValid()){
				try{
					heartbeatSocket.close();
				}catch(Exception e){
					Logger.appendError(e, "[independent]socket close failed.");
				}
				heartbeatSocket = null;
			}
		}
		// There is at most one creation per tick: checkedCreations counts a created socket that was
		// checked, and failedCreations counts a failed creation.
		while((null == heartbeatSocket) && (failedCreations < 1 && checkedCreations < 1)){
			try{
				heartbeatSocket = createHeartbeatSocket(heartBeatTimeout,heartBeatTimeout);						
			}catch(Exception e){
				Logger.appendError(e, "[independent]Heartbeat socket creation retry failed.");
				if(null != heartbeatSocket){
					heartbeatSocket.close();					
				}
				failedCreations++;
				heartbeatSocket = null;
			}
			if(null != heartbeatSocket){
				if(this.checkHeartbeat(heartbeatSocket)){
					heartbeatSocket.setValid();
				}else{
					heartbeatSocket.setInvalid();
				}
				checkedCreations++;
				if(heartbeatSocket.isValid()){
					break;
				}else{
					try{
						heartbeatSocket.close();
					}catch(Exception e){
						Logger.appendError(e, "[independent]socket close failed.");
					}
					heartbeatSocket = null;
				}
			}
		}
		// Only the heartbeat socket decides online in this mode; pooled sockets affect nothing but
		// their own valid flag.
		if(null != heartbeatSocket && heartbeatSocket.isValid()){
			online = heartbeatSocket.isValid();
			notifyOnline(online);
		}else{
			online = false;
			notifyOnline(online);
			Logger.appendError("hsm ["+ getHost() +"] offLine.");
		}
	}
	
	private void heartbeatPooled(){
		TSocket tempSocket = null;
		try{
			// Checks one idle pooled socket so that broken connections are marked while no request
			// is using them. The online flag is not changed.
			tempSocket = acquireSocket(0);
		}catch(Exception e){
			if(null != tempSocket){
				Logger.appendError(e, "getSocket failed.");
				tempSocket.setInvalid();
			}
		}
		if(null != tempSocket){
			if(checkHeartbeat(tempSocket)){
				tempSocket.setValid();
			}else{
				tempSocket.setInvalid();
			}
			releaseSocket(tempSocket);
		}
	}
	/**
	 * 心跳包
	 * 
	 * 使用位置：<br>
	 * 1.心跳线程<br>
	 * 2.新建socket后<br>
	 * @return 心跳包数据
	 */
	protected abstract byte[] packageHeartbeat();
	/**
	 * 解析心跳包<br>
	 * 
	 * 返回值为是否为正确回复 <br>
	 * 
	 * @param recvData 心跳包应答数据
	 * @return boolean 解析是否成功 true 为是  false 为否
	 */
	protected abstract boolean parseHeartbeat(byte[] recvData);
	
	/**
	 * checkHeartbeat reads the Boolean keys "parseResult" and "isOffline" and, on the move from
	 * state 3 to 2, the Long "onlineTime". The default null makes each beat on that path fail
	 * through the caught exception.
	 */
	protected Map<String,Object> parseHeartbeatForGsKms(byte[] recvData){
		return null;
	}
	/**
	 * The request sent after a good beat follows a failed one; parseClearAll below judges its
	 * answer.
	 */
	protected byte[] packageClearAll(){
		return null;
	}
	/**
	 * The default false only causes the clear-all answer to be logged as abnormal; the beat itself
	 * is unaffected.
	 */
	protected boolean parseClearAll(byte[] recvData){
		return false;
	}
	/**
	 * 封装数据体，此方法会添加报文长度头、msgHead和msgTail。<br>
	 * 
	 * msgHead msgBody msgTail<br>
	 *  
	 * @param msgBody  要封装的数据体
	 * @return 封装好的数据
	 */
	protected byte[] packMessage(byte msgBody[]){
		// A null body yields null rather than a frame.
		if(msgBody==null){
			return null;
		}
		int offset = 0;
		// The length prefix describes only the body, so msgHead and msgTail are extra bytes
		// outside the counted length.
		byte head[] = calcLengthHead(msgBody.length);
		// For example, a 2-byte prefix, a 4-byte msgHead, a 10-byte body and no tail give a
		// 16-byte frame.
		byte data[] = new byte				
				[head.length+msgHeadLength 			
				+msgBody.length+msgTailLength];
		//head
		System.arraycopy(head, 0, data, offset,head.length);		
		// msgHead and msgTail must be non-null even when their lengths are 0, since
		// System.arraycopy throws NullPointerException on a null source.
		offset+=head.length;
		//msgHead
     	System.arraycopy(msgHead, 0, data, offset,msgHeadLength);
   		offset+=msgHeadLength;
		//body
		System.arraycopy(msgBody, 0, data, offset,msgBody.length);
		offset+=msgBody.length;	
		//msgTail
		System.arraycopy(msgTail, 0, data, offset,msgTailLength);
		offset+=msgTailLength;				
		return data;
	}
		

	/**
	 * 封装数据体，此方法会添加msgHead、msgTail和报文长度。
	 * 若要封装出自己协议的数据包，可以复写本方法自己添加报文长度
	 * 
	 * @param data 要封装的数据体
	 * @return 封装好的数据
	 */
	protected abstract byte[] packageSendMsg(byte[] data);
	/**
	 * 解析设备请求的应答结果<br>
	 *  错误状态码，不处理 则返回null
	 *
	 * @param data 设备返回的数据信息
	 * @return 错误返回null
	 */
	protected abstract byte[] parseRspMsg(byte[] data)throws TAException;
	/**
	 * 分析返回内容头部的长度<br>
	 * 
	 * 本方法不包含msgHead和msgTail<br>
	 * 
	 * @param head 返回的数据头
	 * @return 返回报文头部的长度
	 * @throws TAException 解析异常
	 */
	protected abstract int parseRspLength(byte[] head)throws TAException;	
	
	/**
	 * 发送字节 
	 * @param tempsocket
	 * @param data
	 * @throws IOException 发送异常
	 */
	private void sendBytes(TSocket tempsocket, byte[] data) throws IOException{
		// A null stream is turned into an IOException, so callers handle it like any other send
		// failure and sendMessage marks the socket invalid.
		OutputStream os = tempsocket.getOutputStream();
		if(os==null){
			throw new IOException("Faild to get OutputStream.");
		}
		os.write(data);
		os.flush();
	}

	/**
	 * 接收字节
	 * @param tempsocket
	 * @return
	 * @throws IOException 接收异常
	 */
	private byte[] receiveMessage(TSocket tempsocket) throws IOException, TAException {
		// For HTTP protocols the body after the HTTP head is returned with a 4-byte big-endian
		// length in front, so the parsers receive the same layout as from length-prefixed raw
		// sockets. Any error here, I/O included, surfaces as TAException.
		if(tempsocket.getProtocol().toUpperCase().contains(TSocket.PROTOCOL.HTTP.name.toUpperCase())){
			HttpMessageHandler hmh = tempsocket.httpHandlerFactory.create();
			try{		
				byte[] httpBytes = tempsocket.readHttpResponse(hmh);
				
				byte[] httpBytesWithoutHead = HttpBodyDecoder.removeHead(httpBytes);
				if(null==httpBytesWithoutHead){
					return null;
				}
				
				/** 填充4位数据用于记录长度 */
				byte[] resultBytes = new byte[4+httpBytesWithoutHead.length];
				// For example, a 300-byte body gives the prefix 00 00 01 2C.
				resultBytes[3] = (byte)(httpBytesWithoutHead.length & 255);
				resultBytes[2] = (byte)(httpBytesWithoutHead.length >> 8 & 255);
				resultBytes[1] = (byte)(httpBytesWithoutHead.length >> 16 & 255);
				resultBytes[0] = (byte)(httpBytesWithoutHead.length >> 24 & 255);
		    	
		    	/** 拷贝实际响应报文 */
		    	System.arraycopy(httpBytesWithoutHead, 0, resultBytes, 4, httpBytesWithoutHead.length);
		    	
				return resultBytes;
			}catch(Exception e){
				Logger.appendError(e.getMessage(), e);
				throw new TAException(e.getMessage(), e);
			}
		}
		
		// The raw protocol reads a prefix of headerLength bytes, then the body length that
		// parseRspLength derives from it.
		InputStream is = tempsocket.getInputStream();
		int offset = 0;
		int bytesRead = 0;
		/** 接收头部数据 */
		byte[] apduHead = new byte[headerLength];
		// read may return fewer bytes than asked, so the loop repeats until the prefix is
		// complete; -1 (end of stream) stops it early and is reported below.
		do{
			bytesRead = is.read(apduHead, offset, headerLength-offset);
			if(bytesRead<0){
				break;
			}
			offset += bytesRead;
		}while(offset<headerLength);
		if(offset!=headerLength){
			Logger.appendError("An exception occurred while reading the length of the cmd header.[%s]", tempsocket);
			throw new TAException("An exception occurred while reading the length of the cmd header.[%s]", tempsocket);
		}
		/** 根据头部数据计算实际报文长度 */
		int bodyLen = parseRspLength(apduHead);		
		// The total of prefix and body must fit in an int, and a negative length from the hook is
		// rejected.
		if(bodyLen < 0 || bodyLen > Integer.MAX_VALUE - headerLength){
			Logger.appendError("Invalid cmd body length "+bodyLen+" in response header.[%s]", tempsocket);
			throw new TAException("Invalid cmd body length "+bodyLen+" in response header.[%s]", tempsocket);
		}
		// The returned array keeps the prefix in front of the body, so parseRspMsg receives the
		// whole frame.
		int totalLen = bodyLen + headerLength;
		// The first buffer holds at most the prefix plus 8192 bytes, so a large claimed length
		// does not reserve its full size before any data arrives.
		byte[] resultBytes = new byte[Math.min(totalLen, headerLength + 8192)];
		System.arraycopy(apduHead, 0, resultBytes, 0,headerLength);
		
		/** 接收完整报文 */
		do{
			// The buffer doubles when full, capped at totalLen. With a 2-byte prefix and a
			// 20000-byte body it grows 8194, 16388, 20002.
			if(offset == resultBytes.length){
				resultBytes = Arrays.copyOf(resultBytes, (int)Math.min((long)totalLen, (long)resultBytes.length * 2));
			}
			bytesRead = is.read(resultBytes, offset, resultBytes.length-offset);
			if(bytesRead<0){
				break;
			}
			offset += bytesRead;
		}while(offset<totalLen);
		
		// A stream that ends before totalLen bytes have arrived gives a TAException that names the
		// expected body length.
		if(offset!=totalLen){
			Logger.appendError("An exception occurred while reading the length of the cmd body and read cmd len = "+bodyLen+".[%s]", tempsocket);
			throw new TAException("An exception occurred while reading the length of the cmd body and read cmd len = "+bodyLen+".[%s]", tempsocket);
		}
		// Only raw-protocol responses are counted; the HTTP branch returns before this point.
		if(Communication.IS_START_MONITOR && null != Communication.reportMonitorThread){
			Communication.reportMonitorThread.recordResponse();
		}
		return resultBytes;
	}
	
	/**
	 * 调用透传模式发送数据报文
	 * @param msgData
	 * @return
	 * @throws TAException 
	 */
	public byte[] sendMessage(byte[] msgData) throws TAException{
		// An empty request returns null without borrowing a socket.
		if(msgData==null||msgData.length==0){
			return null;
		}
		byte[] data = packageSendMsg(msgData);		
		// Waits up to readTimeout ms for a free socket, and gives up at once while the device is
		// offline.
		TSocket tempsocket = acquireSocket(this.readTimeout);		
		boolean released = false;
		try{
			sendBytes(tempsocket, data);
			
			byte[] recvData = receiveMessage(tempsocket);
			
			//接收完成后将socket归还连接池
			releaseSocket(tempsocket);
			released = true;
			/**IS_TENG_XUN_CLOUD_KMS时解析应答并返回错误码*/
			if(TACryptConst.IS_TENG_XUN_CLOUD_KMS){
				// Under IS_TENG_XUN_CLOUD_KMS the answer goes through
				// parseRspMsgAndReturnErrorCode. An answer reading "Undefined error", ignoring
				// case, becomes a TAException, and any other answer is returned as it is.
				byte[] rspDataAndReturnCode = parseRspMsgAndReturnErrorCode(recvData);
				/**应答为“Undefined error”时按异常处理*/
				if((null != rspDataAndReturnCode)&&("Undefined error".equalsIgnoreCase(new String(rspDataAndReturnCode)))){
					throw new TAException("Undefined error");
				}else{
					return rspDataAndReturnCode;
				}				
			}else{
				return parseRspMsg(recvData);
			}									
		}catch(IOException e){		
			// IOExceptions come only from sendBytes and receiveMessage, before the release, so
			// here the socket is still borrowed; it is marked invalid and returned.
			String errorMsg = String.format("Failed by {%s}-{%s}",e.getMessage(),tempsocket.toString());
			
			tempsocket.setInvalid();	
			releaseSocket(tempsocket);
			
			Logger.appendError(e,errorMsg);			
			Logger.appendError(e, "error cmd [" + Forms.byteToHexString(data) + "]");
			throw new TAException(e,ErrorCodes.FRMERR_SOCKET,errorMsg);
		}catch(TAException e2){
			String errorMsg = String.format("BufferSwap Failed by  {%s}-{%s}",e2.getMessage(),tempsocket.toString());
			
			// A socket given back before the answer was parsed is the pool's again.
			if(!released){
				tempsocket.setInvalid();		
				releaseSocket(tempsocket);
			}
			
			Logger.appendError(e2,errorMsg);
			Logger.appendError(e2, "error cmd [" + Forms.byteToHexString(data) + "]");
			throw new TAException(e2,errorMsg);
		}								
	}

	/**
	 * 使用指定的使用者的socket进行透传操作<br>
	 * 
	 * @param recipient socket使用者
	 * @param msgData   消息体
	 * @return 消息体
	 * @throws TAException
	 */
	public byte[] exchange(Socket recipient,byte[] msgData) throws TAException{
		// The caller's Socket is wrapped rather than a pooled one being borrowed. It is never
		// released or closed here, and a failure only marks the wrapper invalid.
		if(msgData==null||msgData.length==0){
			return null;
		}
		byte[] data = packageSendMsg(msgData);		
		TSocket tempsocket;		
		try {
			tempsocket = new TSocket(recipient);
		} catch (SocketException e1) {					
			Logger.appendError(e1,e1.getMessage(),ErrorCodes.FRMERR_SOCKET);
			throw new TAException(e1,ErrorCodes.FRMERR_SOCKET,e1.getMessage());
		}
				
		try{
			if("1.4.3.1".equals("TassHsmBaseLib-1.6.0.18".split("-")[1])){
				Logger.appendDebug("The send msg : [%s]", Forms.byteToHexString(data));
			}
			sendBytes(tempsocket, data);
			byte[] recvData = receiveMessage(tempsocket);
			if("1.4.3.1".equals("TassHsmBaseLib-1.6.0.18".split("-")[1])){
				Logger.appendDebug("The receive msg : [%s]", Forms.byteToHexString(recvData));
			}
			// No IS_TENG_XUN_CLOUD_KMS handling here; the answer always goes through parseRspMsg.
			return parseRspMsg(recvData);
		}catch(IOException e){
			String errorMsg = String.format("Failed by {%s}",tempsocket.toString());
			tempsocket.setInvalid();
			Logger.appendError(e,errorMsg);
			throw new TAException(e,ErrorCodes.FRMERR_SOCKET,errorMsg);
		}catch(TAException e2){
			String errorMsg = String.format("BufferSwap Failed by [%s]",tempsocket.toString());
			tempsocket.setInvalid();	
			Logger.appendError(e2,errorMsg);
			throw new TAException(e2,errorMsg);
		}		
	}
	/**
	 * 申请会话资源
	 * @return Session
	 */
	public Session openSession(){
		// Returns null instead of throwing when no socket becomes free. A session obtained here
		// must be given back through releaseSession.
		TSocket tempsocket = null;
		try {
			tempsocket = acquireSocket(this.readTimeout);
		} catch (TAException e) {
		}
		
		if(tempsocket==null){
			return null;
		}
		
		try {
			// If the Session constructor fails, the socket is returned marked invalid and the
			// caller receives null.
			return new Session(this,tempsocket);
		} catch (IOException e) {
			tempsocket.setInvalid();
			releaseSocket(tempsocket);
		}	
		return null;
	}

	/**
	 * 获取当前io连接
	 * @return 状态
	 * true 联通  false离线
	 */
	public boolean isOnline(){
		/** hostType为1时始终视为在线 */
		if(hostType == 1){
			return true;
		}
		return online;
	}
	
	/**
	 * 归还超级密码机资源，即释放回连接池。<br>
	 * 
	 * @param session 超级密码机会话对象
	 */
	public void releaseSession(Session session){
		// The socket goes back to the pool before the session is finalized.
		releaseSocket(session.socket);
		session.finalize();
	}
	
	/********************************************************************************************
	 * 																	内部实现                                          *
	 ********************************************************************************************/	
	protected Thread monitorThread = null;
	protected String label ="";
	
	private void startMonitor(){
		//心跳检测
		monitorThread = new Thread(this, "monitorThread-"+deviceType+"-"+hsmNo);
		//保存异常信息
		monitorThread.setUncaughtExceptionHandler(DeadThreadWacther.getInstance(logger));
		// A daemon thread does not keep the JVM alive. Each call creates and starts a new thread
		// running this object's run method and stores it in monitorThread; an uncaught error is
		// handed to DeadThreadWacther.
		monitorThread.setDaemon(true);
		monitorThread.start();
		
	}
	
	@Override
	public String  toString(){

		// The two formats differ only in idleTime, which appears only when staticLinkNum is false.
		// linkNum is printed negated when staticLinkNum is true, so a static 64 shows as -64.
		if(!staticLinkNum){	
			return String.format("Client[host=<%s>]," +
					"HSM[host=<%s:%d> linkNum=<%d> maxParallel=<%d> idleTime=<%d> connTimeout=<%d> readTimeout=<%d> ifHeart=<%b> monitorThread=<%s> ifSocketShared=<%s>" +
					" isPrimary=<%s> heartBeatTimeout=<%s> hostType=<%s>]",
					localHost, host,port,(staticLinkNum)?linkNum*-1:linkNum,maxParallel,idleTime*1000, 
					connTimeout, readTimeout,heartbeatEnabled,(monitorThread==null)?"null":monitorThread.getName(),String.valueOf(socketShared),
					String.valueOf(primary),String.valueOf(heartBeatTimeout),String.valueOf(hostType));
		}else{
			return String.format("Client[host=<%s>]," +
					"HSM[host=<%s:%d> linkNum=<%d> maxParallel=<%d> connTimeout=<%d> readTimeout=<%d> ifHeart=<%b> monitorThread=<%s> ifSocketShared=<%s>" +
					" isPrimary=<%s> heartBeatTimeout=<%s> hostType=<%s>]",
					localHost, host,port,(staticLinkNum)?linkNum*-1:linkNum,maxParallel, 
					connTimeout, readTimeout,heartbeatEnabled,(monitorThread==null)?"null":monitorThread.getName(),String.valueOf(socketShared),
					String.valueOf(primary),String.valueOf(heartBeatTimeout),String.valueOf(hostType));
		}
	}

	/**
	 * 指定了心跳参数情况下，若心跳线程不存在，则启动心跳线程
	 */
	protected void restartMonitor() {
		// Starts a thread only when none exists or the last one has ended; a running monitor is
		// left alone.
		if(heartbeatEnabled){
			if(monitorThread==null || !monitorThread.isAlive()){
				startMonitor();
				Logger.appendError("%s Restarted",monitorThread.getName());
			}
		}else{
			Logger.appendError("Device[%s] HeartBeat not setted", hsmNo);
		}		
	}
	
	/**
	 * 发送心跳包进行线程监控<br>
	 */
	@Override
	public void run() {	
		// Called only after startMonitor, which every connect method reaches only with a non-null
		// socketPool.
		Logger.appendError("HSM config info[%s UseCount=<%d>]", this.toString(),socketPool.useCount.get());
		try {			
			// Waiting on the thread object gives one interval of delay before the first beat, and
			// after each beat.
			synchronized ( monitorThread ) {
				monitorThread.wait(heartBeatInterval * 1000);
			}
		}catch(Exception e) {
			Logger.appendError(e, "Coutch exception Thread starting...");			
		}

		// An interrupt that arrives during wait is cleared when the InterruptedException is
		// caught, so leaving the loop then depends on stopped, which reconnect sets before
		// interrupting.
		while(!stopped && !monitorThread .isInterrupted()){
			try {
				synchronized ( monitorThread ) {
					monitorThread.wait(heartBeatInterval * 1000);
				}				
			}catch(Exception e) {
				Logger.appendError(e, "Coutch exception Thread waiting...");			
			}
			
			try{
				// Independent mode checks the heartbeat socket, then one pooled socket, the latter
				// only when the pool has sockets and none are lent out.
				if(!socketShared){
					heartbeatIndependent();
					if(null != socketPool && socketPool.size() > 0 && socketPool.useCount.get() <= 0){
						heartbeatPooled();
					}
				}else{
					// In shared mode any leftover independent socket is closed after the beat, for
					// example one kept after socketShared was switched.
					this.doHeartbeat();
					if(null != heartbeatSocket){
						heartbeatSocket.close();
						heartbeatSocket = null;
					}
				}	
			}catch(Exception e){
				Logger.appendError(e, "Coutch exception in heartBeat.");
			}				
 			
		}
		if(monitorThread.isInterrupted()){
			Logger.appendDebug("%s Existing by interrupt ...", monitorThread.getName());
			Logger.appendError("%s Existing by interrupt ...",monitorThread.getName());
		}else{
			Logger.appendDebug("%s Existing...", monitorThread.getName());
			Logger.appendError("%s Existing...",monitorThread.getName());
		}
	}	
		
	/**
	 * 释放socket到连接池
	 * @param tempsocket
	 */
	private void releaseSocket(TSocket tempsocket){
		if(null==tempsocket){
			return ;
		}
		
		// Timeouts are reset only when the socket's recorded values differ from the driver's, so
		// new values from setTimeouts reach pooled sockets as each is returned.
		try {
			//恢复连接超时与读写超时
			if(connTimeout != tempsocket.connTimeout || readTimeout != tempsocket.readTimeout){
				tempsocket.setTimeouts(connTimeout, readTimeout);
				tempsocket.rawSocket.setSoTimeout(readTimeout);
			}
		} catch (SocketException e) {
			Logger.appendError(e, "putSocket [setSoTimeout] error.");
		}
		// Invalid sockets are added back as well; acquireSocket checks isUsable when it takes them
		// out.
		socketPool.add(tempsocket);
	}

	/**
	 * 从连接池获取socket
	 * @param timeout
	 * @return
	 * @throws TAException
	 */
	private TSocket acquireSocket(int timeout) throws TAException {
		// The pause between polls is 1 ms for timeouts up to 100 and 10 ms above that, because
		// timeout / 10 is already at least 10 there.
		int waitingTime = 1;
		if (timeout > 100) {
			waitingTime = timeout / 10 > 10 ? 10 : timeout / 10;
		}
		TSocket tempsocket = null;
		if(socketPool != null){
			long t1 = System.currentTimeMillis();
			
			// A timeout of zero or less keeps polling while the device is offline; a positive
			// timeout makes an offline device end the wait at once.
			while(tempsocket==null && (timeout<=0 || isOnline()) ){
				try{	
					// An empty pool shows up as an ArrayIndexOutOfBoundsException from remove(0),
					// which the catch below treats as "try again". A socket that is not usable is
					// put back, and polling continues.
					tempsocket = socketPool.remove(0);	
					if(tempsocket!=null && !tempsocket.isUsable()){ 
						releaseSocket(tempsocket);  
						tempsocket = null;
					}					
				}catch(ArrayIndexOutOfBoundsException e){
					try {
						Thread.sleep(waitingTime);
					} catch (InterruptedException e1) {}
					tempsocket = null;
					
					// The elapsed time is only checked after an empty poll. A zero timeout, used
					// by the heartbeat, logs a warning; callers with a real timeout get an
					// error-level log.
					if(System.currentTimeMillis()-t1 > timeout){					
						if(timeout==0){
							Logger.appendWarn("Time out when waiting for free socket in HSM[%s UseCount=<%d>]", this.toString(),socketPool.useCount.get());
						}else{
							Logger.appendError("Time out when waiting for free socket in HSM[%s UseCount=<%d>]", this.toString(),socketPool.useCount.get());
						}	
						break;	
						
					}		
				}
			}
		}
		// Every way of ending without a socket, whether time running out or the device being
		// offline, gives FRMERR_SOCKET_TIMEOUT.
		if(tempsocket==null){
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_TIMEOUT,"Failed waiting for free socket in HSM<%s %s:%d>",hsmNo,host,port);
			throw new TAException(ErrorCodes.FRMERR_SOCKET_TIMEOUT,"Failed waiting for free socket in HSM<%s %s:%d>",hsmNo,host,port);
		}		
		return tempsocket;
	}
	
	/**
	 * 修复socket连接
	 */
	private synchronized boolean repairSockets(){		
		try{
			// remainCount comes from the pool. After each creation it is read again and reduced by
			// one locally, so the loop stops once the pool reports one or fewer missing. Any
			// failed creation ends the repair with false, and doHeartbeat uses that result as the
			// online flag.
			int remain = this.socketPool.remainCount.get();
			while (remain > 0) {
				Logger.appendError("[%s]Remain count=%d", this.getHost(), remain);
				createPooledSocket();
				remain = this.socketPool.remainCount.get();
				remain--;
			}
			
			return true;
		}catch(Exception e){
			Logger.appendError(e, "repairSockets Failed.");
			return false;
		}
		
	}
	
	protected byte[] packageGetAuthData(String user,String password) throws TAException{
		return null;
	}
	
	protected byte[] packageSendAuthData(String user,String password,byte[] randomData) throws TAException{
		return null;
	}
	protected byte[] parseResponseAuth(byte[] response) throws TAException{
		return null;
	}
	
	private void authFips(TSocket tempsocket) throws TAException{
		String user = this.fipsUserId;
		String password = this.fipsPinPwd;
		// With no user or password configured the login is skipped and the socket is accepted
		// without any exchange.
		if(null == user || null == password ||user.length() == 0 || password.length() == 0){
			return ;
		}
		try{
			// Only the listed device types know the login exchange; any other type fails with
			// "unsupported fips hsm mode".
			switch(this.deviceType){
			case "SJJ1507":
			case "GHSM":
			case "GVSM":
			case "1507":
			case "1988":
			case "SJJ1310":
			case "SJJ19151":
			case "EHSM":
			case "EVSM":
			case "1310":
			case "19151":{
				/**请求随机数，构造头部信息*/
				byte[] authDataWithoutHead = packageGetAuthData(user,password);
				// The first round trip fetches random data from the device, and
				// packageSendAuthData answers it in the second.
				byte[] authData = packageSendMsg(authDataWithoutHead);
				sendBytes(tempsocket, authData);
				/**接收随机数*/
				byte[] responseRandomWithoutHead = receiveMessage(tempsocket);
				byte[] randomResponseAuthBytes = parseResponseAuth(responseRandomWithoutHead);
				/**根据随机数计算结果构造头部信息发送给服务器*/
				byte[] sendAuthDataWithoutHead = packageSendAuthData(user,password,randomResponseAuthBytes);
				byte[] sendAuthData = packageSendMsg(sendAuthDataWithoutHead);
				sendBytes(tempsocket, sendAuthData);
				/**接收回包，回包应该里面除了头部，没有其他数据*/
				byte[] sendAuthDataRespWithoutHead = receiveMessage(tempsocket);
				// The login succeeds only when the parsed second answer is empty.
				byte[] authResult = parseResponseAuth(sendAuthDataRespWithoutHead);
				/**假定返回包中没有数据则认证成功*/
				if(authResult.length !=0){
					Logger.appendError("auth error, first auth msg["+Forms.byteToHexString(authData)+"],rev msg["+Forms.byteToHexString(responseRandomWithoutHead)+"];second auth msg["+Forms.byteToHexString(sendAuthData)+"],rev msg["+Forms.byteToHexString(sendAuthDataRespWithoutHead)+"].");
					throw new TAException("auth error, first auth msg["+Forms.byteToHexString(authData)+"],rev msg["+Forms.byteToHexString(responseRandomWithoutHead)+"];second auth msg["+Forms.byteToHexString(sendAuthData)+"],rev msg["+Forms.byteToHexString(sendAuthDataRespWithoutHead)+"].");
				}
				break;
			}
			
			default:{
				Logger.appendError("unsupported fips hsm mode.");
				throw new TAException("unsupported fips hsm mode.");
			}
			}
		}catch(Exception e){
			// Every failure, including the unsupported-type error, is rewrapped as "send auth data
			// failed." with the cause attached.
			Logger.appendError(e, "send auth data failed.");
			throw new TAException("send auth data failed.",e);
		}
	}
	
	/**
	 * 创建socket
	 * @return
	 * @throws TAException 
	 */
	private TSocket newSocket() throws TAException{
		TSocket socket = null;
		try{
			// Pool sockets use connTimeout and readTimeout, while the independent heartbeat socket
			// uses heartBeatTimeout.
			socket = new TSocket(socketProtocol, this.cipherSuites, host, port,
					connTimeout, readTimeout, keyManagers, trustManagers);
			if(null==localHost||localHost.isEmpty()){
				localHost = socket.rawSocket.getLocalAddress().getHostAddress();
			}
			return socket;
		}catch(TAException e){
			try{
				socket.close();
			}catch(Exception e1){
				
			}
			//连接失败时探测主机与端口是否可达
			if (e.getCause() instanceof IOException&&TACryptConst.VERSION == 1){
				// The same VERSION 1 diagnosis as createHeartbeatSocket, but bounded by
				// connTimeout.
				boolean isReachHost = false;
				try{
					isReachHost = InetAddress.getByName(host).isReachable(connTimeout);
				}catch(UnknownHostException e1){
					Logger.appendError("[ip = "+host+",port = "+port+"] Create socket failed and ping also failed.",e1);
					throw new TAException("[ip = "+host+",port = "+port+"] Create socket failed and ping also failed.",e1);
				}catch(IOException e2){
					Logger.appendError("[ip = "+host+",port = "+port+"] Create socket failed and ping also failed.",e2);
					throw new TAException("[ip = "+host+",port = "+port+"] Create socket failed and ping also failed.",e2);
				}
				//ping通
				if(isReachHost){
					Socket tmpsocket = new Socket();
					try{
						tmpsocket.connect(new InetSocketAddress(host,port), connTimeout);
						tmpsocket.isConnected();
					}catch(IOException e2){
						Logger.appendError(ErrorCodes.FRMERR_SOCKET_SERVERPORT,"The specified host port [ip = "+host+",port = "+port+"]is unreachable.");
						throw new TAException(ErrorCodes.FRMERR_SOCKET_SERVERPORT,"The specified host port [ip = "+host+",port = "+port+"]is unreachable.");
					}finally{
						try {
							tmpsocket.close();
						} catch (Exception e1) {
						}
					}
				    throw e;
								
				}else{//未ping通
					Logger.appendError("[ip = "+host+",port = "+port+"] Create socket failed and ping also failed.",e);
					throw new TAException("[ip = "+host+",port = "+port+"] Create socket failed and ping also failed.",e);
				}
			}else{
				throw e;
			}	
		}		
	}
	public String getHost()
	{
		return host;
	}
	public String getLocalHost()
	{
		return localHost;
	}

	public String getSignAppName()
	{
		return signAppName;
	}
	public String getSignSignKey()
	{
		return signSignKey;
	}
	public int  getPort(){
		return port;
	}
	public String getKmsAppId()
	{
		return kmsAppId;
	}
	public String getKmsAk()
	{
		return kmsAk;
	}
	public String getKmsSk()
	{
		return kmsSk;
	}
	public String getProtocolType(){
		return protocolType;
	}
	public String getKmsValidateType()
	{
		return kmsValidateType;
	}
	public String getKmsHmacAlgorithm()
	{
		return kmsHmacAlgorithm;
	}
	/**
	 * 设置心跳等待时间，仅接受正数
	 * 
	 */
	protected void setAllWaitingTimes(int waitingTime){
		// Zero or negative values are ignored, so once set positive, checkHeartbeat keeps using
		// the parseHeartbeatForGsKms path.
		if(waitingTime > 0 ){
			this.waitingTime =  waitingTime;
		}
	}
	
	/**
	 * 设置日志方式
	 */
	protected void setLogOutputMethod(int logOutputType){
		// Writes a static flag, so the choice applies to every driver in the process.
		if(1 == logOutputType){
			TACryptConst.LOG_OUTPUT_TYPE = 1;
		}else{
			TACryptConst.LOG_OUTPUT_TYPE = 0;
		}
	}	
	/**
	 * 设置KMS类型，为1时启用IS_TENG_XUN_CLOUD_KMS
	 */
	protected void setKMSType(int KmsType){
		// Only switches the static flag on; no value switches it back, and sendMessage in every
		// driver follows it.
		if(1==KmsType){
			TACryptConst.IS_TENG_XUN_CLOUD_KMS=true;
		}
	}
	/**
	 * 解析返回内容
	 * 并对返回包的错误码进行处理
	 * @param recvData
	 * @return
	 */
	protected byte[] parseRspMsgAndReturnErrorCode(byte[] recvData)throws TAException{
		return null;
	}
	/**
	 * 包IP地址上传报文
	 * @param ipAddress
	 * @param eID
	 * @return
	 * @throws TAException
	 */
	protected byte[] packageUploadClientIp(String ipAddress,String eID) throws TAException{
		return null;
	}
	/**
	 * 解析IP地址上传响应
	 * @param data
	 * @return
	 */
	protected boolean parseUploadClientIp(byte[] data){
		return false;
	}
	/**
	 * 按HMAC-SHA256生成鉴权加密字符串
	 * @param yunId
	 * @param eType
	 * @param timeStamp
	 * @param uuid
	 * @return
	 */
	protected String geneHMACForTXYUN(String yunId, String eType, String timeStamp,String uuid){
		return null;
	}
	/**
	 * 上传客户端IP，eID为0表示IPv4地址，1表示IPv6地址
	 * @param tempsocket
	 * @throws Exception 
	 */
	private void uploadClientIp(TSocket tempsocket) throws Exception{
		
		// The address family of the socket's local end picks eID: "0" for IPv4, "1" for IPv6, and
		// "0" for anything else.
		String eID="0";
		InetAddress localAddr = tempsocket.rawSocket.getLocalAddress();
			if (localAddr instanceof Inet4Address){
				eID = "0";
			} else if (localAddr instanceof Inet6Address){
				eID = "1";
			}
		byte[] uploadIp = packageUploadClientIp(localAddr.getHostAddress(),eID);
		// An empty upload packet, as from the default hook, aborts the socket creation.
		if(null==uploadIp || uploadIp.length==0){
			Logger.appendError("Invalid upload client ip data.");
			throw new TAException("Invalid bind upload ip data.");
		}
		byte[] data = packageSendMsg(uploadIp);
		sendBytes(tempsocket, data);
		byte[] recvData = receiveMessage(tempsocket);
		// The label "UploadClientIp" makes checkResponse use parseUploadClientIp.
		checkResponse(tempsocket, recvData, "UploadClientIp");
	}
	
	/**
	 * 配置是否使用新版加密机
	 * @param version
	 */
	protected void setVersion(int version)
	{
		// Only 1 is accepted, and it is stored in a static field, so it applies to every driver
		// and cannot be undone through this method.
		if(version == 1)
		{
			TACryptConst.VERSION = 1;
		}
	}
	
	/**
	 * 获取deviceID
	 * @return
	 */
	public int getDeviceId() {
		return deviceId;
	}
	/**
	 * 设置deviceID
	 * @param deviceId
	 */
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	/**
	 * 设置连接池配置<br>
	 * @param connTimeout
	 * @param readTimeout
	 */
	protected synchronized void setTimeouts(int connTimeout,int readTimeout){
		// Sockets already in the pool take the new values only when releaseSocket next sees them;
		// new sockets get them when they are created.
		this.connTimeout = connTimeout;
		this.readTimeout = readTimeout;
	}
	/**
	 * 设置连接池配置<br>
	 * @param linkNum
	 * @param maxParallel
	 * @param idleTime
	 */
	protected synchronized void setPoolConfig(int linkNum,int maxParallel, int idleTime){
		// Stored only; nothing is resized until reconnect builds a new pool.
		this.linkNum = linkNum;
		this.maxParallel = maxParallel;
		this.idleTime = idleTime;
	}
	/**
	 * 重新建立连接
	 * @throws TAException
	 */
	protected void reconnect() throws TAException{
		// This is the same as connectWithConfig but uses the current fields without reading
		// configuration. A linkNum of zero keeps the current pool object. A connected driver first
		// ends its monitor and closes its free sockets and its heartbeat socket.
		if(null != monitorThread && monitorThread.isAlive()){
			// join waits for the current beat to finish, so no heartbeat runs while the pool is
			// rebuilt.
			stopped = true;
			monitorThread.interrupt();
			try {
				monitorThread.join();
			} catch (InterruptedException e) {
			}
		}
		// Only sockets sitting in the pool are closed. A socket lent out now is added by its later
		// releaseSocket to whatever pool socketPool then refers to.
		while(null != socketPool && 0 != this.linkNum && socketPool.size() != 0){
			socketPool.remove(0).close();
		}
		if(null != heartbeatSocket){
			heartbeatSocket.close();
			heartbeatSocket = null;
		}
		// The same sign rule as connectWithConfig: -10 becomes 10 and sets staticLinkNum.
		if(this.linkNum  > 0){
			staticLinkNum = true;
			socketPool = new SocketPool<TSocket>(linkNum,0, maxParallel,idleTime);
		}else if(this.linkNum  < 0){
			this.linkNum = this.linkNum *-1;
			staticLinkNum  =true;
			socketPool = new SocketPool<TSocket>(linkNum, 0, maxParallel,idleTime);
		}
		
		if(this.linkNum < maxParallel){
			staticLinkNum = false;
		}
		
		TSocket tsocket = null;
		try {			
			// Each new socket is verified by createPooledSocket as in the other connect methods;
			// tsocket is kept only for the cipher-suite log.
			while (socketPool!=null && socketPool.size() < linkNum) {
				tsocket =createPooledSocket();	
			}
			stopped = false;
			/** 创建心跳独立用的socket */
			if(!socketShared){
				try{
					heartbeatSocket = createHeartbeatSocket(heartBeatTimeout,heartBeatTimeout);
				}catch(Exception e){
					Logger.appendError(e, "[independent]Heartbeat socket creation failed.");
					throw new TAException(e, "[independent]Heartbeat socket creation failed.");
				}
			}
		} catch (TAException e) {
			if(0==this.initType){
				finalize();
				socketPool = null;
			}	
			//VERSION为1时抛出原错误码
			if(1 == TACryptConst.VERSION && TACryptConst.SF_ERROR_CODE_LIST.contains(e.getErrorCode())){
				Logger.appendError(e,e.getMessage(),ErrorCodes.getInstance(e.getErrorCode()));
				throw e;
			}
			Logger.appendError(e,"CreateSocket Failed.",ErrorCodes.FRMERR_SOCKET );
			throw new TAException(e,ErrorCodes.FRMERR_SOCKET,"CreateSocket Failed.");
		} finally{			
			if(TSocket.provider!=null)
				Logger.appendDebug("Using provider <%s>", TSocket.provider.getInfo());
			if(tsocket!=null && tsocket.cipherSuites != null){
				Logger.appendDebug("SSLSocketFactory suites count=<%d>", tsocket.cipherSuites.length);
				for(String suite:tsocket.cipherSuites){
					Logger.appendDebug(suite);
				}
			}			
			// A new monitor thread starts here because the old one was stopped and joined above.
			if(socketPool!=null){
				if(1 == this.initType && socketPool.isEmpty()){
					socketPool.remainCount.set(this.linkNum);
				}
				if(heartbeatEnabled){
					startMonitor();
				}
			}			
		}
	}
}
