package cn.torbenia.common.hsm;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import cn.torbenia.net.Session;

import java.util.ArrayList;

import javax.naming.ConfigurationException;

/**
 * Abstract contract for a device library. It holds shared setup, reload and session pooling, plus
 * the key, hash, signature, cipher and device-management operations each driver must implement.
 */
public abstract class HardDefine {
	/**
	 * 用于PBOC加密的Padding方式
	 */
	public static final String PADDING_PBOCENC = "PBOCEncPadding".toUpperCase();
	/**
	 * 用于PBOC签名的Padding方式
	 */
	public static final String PADDING_PBOCMAC = "PBOCMacPadding".toUpperCase();
	/**
	 * ISO9797 Method2
	 */
	public static final String PADDING_ISO9797_2 = "ISO9797PaddingMethod2"
			.toUpperCase();
	/**
	 * ISO9797 Method1
	 */
	public static final String PADDING_ISO9797_1 = "ISO9797PaddingMethod1"
			.toUpperCase();
	/**
	 * ANSIX923的Padding方式
	 */
	public static final String PADDING_ANSIX923 = "ANSIX923Padding"
			.toUpperCase();
	/**
	 * PKCS5的Padding方式
	 */
	public static final String PADDING_PKCS5 = "PKCS5Padding".toUpperCase();
	/**
	 * Public and not final, so any code can change these group values at runtime. Both start at
	 * 0xFFF.
	 */
	public static int MU_group = 0xFFF;
	public static int MQ_group = 0xFFF;
	/**
	 * ECB模式
	 */
	public static final int SYMM_ENCMODE_ECB = 0x00;
	/**
	 * CBC模式
	 */
	public static final int SYMM_ENCMODE_CBC = 0x10; // 加密模式
	/**
	 * 散列算法的定义类<br>
	 * TA_SM3, TA_SHA1, TA_SHA256 散列<br>
	 * TA_HMAC_SM3, TA_HMAC_SHA1, TA_HMAC_SHA256 hmac方式<br>
	 * TA_SM4_CBC_MAC sm4_cbc_mac<br>
	 * TA_NOTRANSFORM 不做变换<br>
	 */
	protected enum TransformAlg {
		/**
		 * Each code is carried in value, not in the ordinal. 7 and 8 are unused and TA_NOTRANSFORM
		 * is 9, so the mapping to the device must use value and never ordinal().
		 */
		TA_SM3(0), 
		TA_SHA1(1), 
		TA_SHA256(2), 
		TA_HMAC_SM3(3), 
		TA_HMAC_SHA1(4), 
		TA_HMAC_SHA256(5), 
		TA_SM4_CBC_MAC(6),
		TA_NOTRANSFORM(9);
		TransformAlg(int i) {
			this.value = i;
		}
		/**
		 * Checks a raw int against the defined codes. For example, has(9) is true and has(7) is
		 * false.
		 */
		static boolean has(int value){
			for (TransformAlg i : TransformAlg.values()) {
				if(value == i.value)
					return true;
			}
			return false;
		}
		int value;
	}
	
	protected String driverModel;
	

	protected Communication comm;
	/**
	 * 库中使用的日志对象
	 */
	public Logger log;
	/**
	 * 配置文件对象
	 */
	protected Configuration conf;
	
	/**
	 * Non-static and empty, so every subclass instance is tied to an enclosing HardDefine object.
	 */
	public abstract class SessionKey{
	}
	
	/**
	 * this.log is never assigned in this method. It must already be set, or TAException is thrown
	 * after the first logger setup. The logger is then initialized a second time and must report
	 * success.
	 */
	public void initialize(Configuration conf) throws TAException{
		this.conf = conf;
		Logger.initialize(this.conf);
		if(null == this.log)
			throw new TAException("Failed to Create Logger Object.");

		if(!Logger.initialize(this.conf))
			throw new TAException("Failed to initialize Logger module.");
		Logger.appendProperties("TassHsmBaseLib-1.6.0.18");
		
		// driverModel is read by the Communication constructor, so it is set first.
		setDriverModel();
		
		// A ConfigurationException here fails initialize, so comm is never left null after it.
		try {
			this.comm = new Communication(driverModel, this.conf);
		} catch (ConfigurationException e) {
			throw new TAException(e, "Communication Failed.");
		}
	}
	
	/**
	 * Replaces conf and builds a new Communication that is given the current log. It returns false
	 * when the file cannot be loaded, and throws TAException with FRMERR_SOCKET_CREATE when the
	 * Communication cannot be created.
	 */
	public synchronized boolean updateConfigure(String confPath) throws TAException{
		try {
			this.conf = Configuration.getInstance(confPath);
		} catch (ConfigurationException e) {
			Logger.appendError(e, "Failed to load config info.");
			return false;
		}
		// The result of logger setup is not checked here, unlike in initialize.
		Logger.initialize(this.conf);
		
		try {
			// driverModel is reused as set by the earlier initialize; setDriverModel is not called
			// again.
			this.comm = new Communication(driverModel, this.conf, this.log);
		} catch (ConfigurationException e) {
			Logger.appendError(e.getCause(), "", ErrorCodes.FRMERR_SOCKET_CREATE);
			throw new TAException(e.getCause(), ErrorCodes.FRMERR_SOCKET_CREATE,"");
		}
		return true;
	}		

	public Logger getLogInstance(){
		return this.log;
	}
	
	/**
	 * True only when a public method with exactly these parameter types exists on the runtime
	 * class, inherited ones included. A SecurityException also yields false.
	 */
	public boolean hasMethod(String name,Class<?>... parameterTypes){
			try {
				this.getClass().getMethod(name,parameterTypes);
			} catch (SecurityException e) {
				return false;
			} catch (NoSuchMethodException e) {
				return false;
			}
			return true;
	}
	/**
	 * 申请Session
	 * @return
	 * @throws TAException
	 */
	public Session openSession() throws TAException{
		// Delegates to the pool held in comm, so initialize or updateConfigure must have built
		// comm first.
		return this.comm.openSession();
	}
	/**
	 * 归还Session至池子中
	 * @param unuseSess
	 */
	public void closeSession(Session unuseSess){
		// Hands the session back to the pool of the current comm. After updateConfigure replaces
		// comm, that is the new pool.
		this.comm.closeSession(unuseSess);
	}

	protected abstract void setDriverModel();
	
	@Override
	public void finalize(){
		if(null != this.comm)
			this.comm.finalize();	
		if(null != this.log)
			this.log.finalize();
	}

	/**
	 * 获得管理者权限
	 * @param iCCPin 管理者PIN码
	 * @throws TAException 
	 */
	public abstract void getManagerRight(String iCCPin) throws TAException;
	/**
	 * 释放管理者权限
	 * @throws TAException 
	 */
	public abstract void releaseManaerRight() throws TAException ;
	/**
	 * hash初始化调用
	 * @param alg 需要使用的算法
	 * @param Key HMAC算法使用的密钥
	 * @param rTpk 
	 * @throws TAException 
	 */
	public abstract byte[] hashInit(int alg, byte[] Key, byte[] rTpk) throws TAException ;
	/**
	 * hash更新调用
	 * @param hashObj hash归属句柄
	 * @param data 被hash数据
	 * @throws TAException 
	 */
	public abstract byte[] hashUpdate(byte[] hashObj, byte[] data) throws TAException;
	/**
	 * hash结束调用
	 * @param hashObj hash归属句柄
	 * @throws TAException 
	 */
	public abstract byte[] hashFinal(byte[] hashObj) throws TAException ;
	

	/**
	 * 获得SM2算法的公钥。
	 * @param sequence 公钥索引
	 * @return byte 公钥值
	 * @throws TAException 
	 */
	public abstract byte[] getSM2PublicKey(int sequence) throws TAException;

	/**
	 * 获得RSA算法的公钥。
	 * @param sequence 公钥索引号
	 * @return byte 公钥值
	 * @throws TAException 
	 */
	public abstract byte[] getRsaPublicKey(int sequence) throws TAException;

	/**
	 * 产生RSA密钥对<br>
	 * 
	 * @param index 密钥索引
	 * @param usage 密钥用途
	 * @param lentoget 获取长度
	 * @param keyName 密钥类别名
	 * @return ArrayList<byte[]> 密钥对<br>
	 * @throws TAException 
	 */
	public abstract ArrayList<byte[]> genRSAKeyPair(int index, int usage, int lentoget,
			int tosavealgid, int updateflag, String keyName) throws TAException;

	/**
	 * 内部密钥枚举<br>
	 * 
	 * @return 密钥索引<br>
	 * @throws TAException 
	 */
	public abstract Object[] enumInternalKeys() throws TAException;



	/**
	 * 生成SM2的密钥对<br>
	 * 
	 * @param index 密钥索引值
	 * @param usage 密钥用途
	 * @param keyName 密钥类别名
	 * @return ArrayList<byte[]> 密钥对
	 * @throws TAException
	 */
	public abstract ArrayList<byte[]> generateSm2KeyPair(int index, int usage, String keyName) throws TAException;

	/**
	 * 获取密钥<br>
	 * 
	 * @param index 密钥索引<br>
	 * @param keyUsage 获取密钥的类型<br>
	 * @return ArrayList<byte[]> 密钥<br>
	 * @throws TAException 
	 */
	public abstract ArrayList<byte[]> getKey(int index, int keyUsage) throws TAException;

	/**
	 * 导入密钥<br>
	 * 
	 * @param keyIndex 导入的密钥索引<br>
	 * @param keyUsage 密钥类别<br>
	 * @param keys 待导入的密钥<br>
	 * @return 是否导入成功<br>
	 * @throws TAException 
	 */
	public abstract boolean importKey(int keyIndex, int keyUsage, ArrayList<byte[]> keys) throws TAException;



	/**
	 * 生成RSA签名<br>
	 * 
	 * @param key  密钥对象<br>
	 * @param paddingAlg 填充位<br>
	 * @param len  待签数据长度<br>
	 * @param indata 待签数据<br>
	 * @return 签名数据<br>
	 * @throws TAException 
	 */
	public abstract byte[] rsaGenerateSignature(Object key, int paddingAlg, int len, byte[] indata) throws TAException;
	
	/**
	 * 生成RSA签名<br>
	 * @param index 密钥索引<br>
	 * @param lentoget 密钥长度<br>
	 * @param paddingAlg 填充位<br>
	 * @param datasrc  待签数据<br>
	 * @param finalSeqRdata 随机盐值<br>
	 * @param saltLen 随机盐值长度<br>
	 * @param key 密钥对象 <br>
	 * @return 签名数据<br>
	 * @throws TAException
	 */
	public abstract byte[] rsaGenerateSignature(int index, int lentoget, int paddingAlg, byte[] datasrc,
			byte[] finalSeqRdata, char saltLen,Object key) throws TAException;

	
	/**
	 * 验证RSA签名<br>
	 * 
	 * @param key  密钥对象<br>
	 * @param padding 签名padding方式<br>
	 * @param len 待验签数据长度<br>
	 * @param indata 待验签数据<br>
	 * @param signeddata 签名数据<br>
	 * @return boolean 签名匹配时返回true，否则返回false<br>
	 * @throws TAException
	 */
	public abstract boolean rsaVerifySignature(Object key, int padding, int len, byte[] indata, byte[] signeddata) throws TAException;
	
	/**
	 * 验证RSA签名<br>
	 * 
	 * @param index 密钥索引<br>
	 * @param lentoget 密钥长度<br>
	 * @param padding 填充位<br>
	 * @param datasrc 待验签数据<br>
	 * @param Key 密钥对象<br>
	 * @return boolean 签名匹配时返回true，否则返回false<br>
	 * @throws TAException 
	 */
	public abstract boolean rsaVerifySignature(int index, int lentoget, int padding, 
			byte[] datasrc,byte[] finalSeqRdata, byte[] finalSeqInData, char finalSeqLength, Object Key) throws TAException;
	
	/**
	 * 在设备外生成SM2密钥对<br>
	 * 
	 * @return ArrayList<byte[]> 公钥  和 私钥密文<br>
	 * @throws TAException
	 */
	public abstract ArrayList<byte[]> genOutSM2KeyPair() throws TAException;

	/**
	 * 在设备外生成RSA密钥对<br>
	 * 
	 * @param algid 算法类型<br>
	 * @param algparam 算法参数<br>
	 * @return ArrayList<byte[]> 公钥 和 密文<br>
	 * @throws TAException
	 */
	public abstract ArrayList<byte[]> genOutRSAKeyPair(int algid,int algparam) throws TAException;

	/**
	 * 生成椭圆曲线密钥的签名<br>
	 * 
	 * @param algorithm 算法
	 * @param inData  待签名数据
	 * @param Key 密钥对象
	 * @param hashAlgorithm
	 * @return 签名数据<br>
	 * @throws TAException
	 */
	public abstract byte[] genEccSignature(int algorithm, byte[] inData, Object Key, int hashAlgorithm) throws TAException;

	/**
	 * 验证椭圆曲线密钥的签名<br>
	 *
	 * @param algorithm 椭圆曲线密钥类型
	 * @param inLength  待验证的数据长度<br>
	 * @param signeddata 签名数据<br>
	 * @param inData 待验证的数据<br>
	 * @param pkey 密钥对象
	 * @return 签名匹配时返回true，否则返回false<br>
	 * @throws TAException
	 */
	public abstract boolean verifyEccSignature(int algorithm, int inLength, byte[] signeddata, byte[] inData,Object pkey) throws TAException;

	/**
	 * 生成SM2签名<br>
	 * 
	 * @param data 签名数据输入缓冲区<br>
	 * @param signeddata 签名数据输出缓冲区<br>
	 * @throws TAException
	 */
	public abstract byte[] genSM2Signature(byte[] data, byte[] signeddata, int signeddata_length,byte[] KeyInfo,byte[] workingkey,int algid) throws TAException;

	/**
	 * 验证SM2签名<br>
	 * 
	 * @param data 签名数据输入缓冲区<br>
	 * @param signeddata 签名数据<br>
	 * @return 校验结果<br>
	 * @throws TAException
	 */

	public abstract int verifySM2Signature(byte[] data, int datalen,byte[] signeddata, byte[] KeyInfo,int Keyindex,byte[] enKey) throws TAException;



	/**
	 * 生成对称算法密钥<br>
	 * 
	 * @param algid 算法类型<br>
	 * @param algparam  算法参数<br>
	 * @param keyName 密钥类别<br>
	 * @return Object 密钥<br>
	 * @throws TAException
	 */
	public abstract Object generateSymmKey(int algid, int algparam, String keyName) throws TAException;

	/**
	 * 使用对称密钥加密<br>
	 * 
	 * @param key 加密使用的密钥对象<br>
	 * @param padding 填充标识<br>
	 * @param data 加密的数据<br>
	 * @return byte 加密后的密文<br>
	 * @throws TAException
	 */
	public abstract byte[] symmEncrypt(Object key, String padding, byte[] data, byte[] xorrand) throws TAException;

	/**
	 * 使用对称密钥解密<br>
	 * 
	 * @param key 解密使用的密钥对象<br>
	 * @param padding 填充标识<br>
	 * @param data 解密的数据<br>
	 * @return byte 解密后的明文<br>
	 * @throws TAException
	 */
	public abstract byte[] symmDecrypt(Object key, String padding, byte[] data, byte[] xorrand) throws TAException;

	/**
	 * 非对称公钥加密<br>
	 * 
	 * @param key 密钥对象<br>
	 * @param padding_data 填充数据 <br>
	 * @param source 源数据<br>
	 * @return byte 密文<br>
	 * @throws TAException
	 */
	public abstract byte[] asymmEncrypt(Object key, String padding_data, byte[] source) throws TAException;

	/**
	 * 非对称私钥解密<br>
	 * 
	 * @param key 密钥对象<br>
	 * @param padding_data 填充数据<br>
	 * @param source 密文<br>
	 * @return byte 明文<br>
	 * @throws TAException
	 */
	public abstract byte[] asymmDecrypt(Object key, String padding_data, byte[] source) throws TAException;

	/**
	 * 产生随机数。<br>
	 * 
	 * @param len 生成的随机数长度<br>
	 * @return byte[] 随机数<br>
	 * @throws TAException
	 */
	public abstract byte[] generateRandom(int len) throws TAException;

	/**
	 * 删除指定索引密钥
	 * @param index 密钥索引
	 * @param type 密钥类型
	 * @return true 删除成功
	 * @throws TAException
	 */
	public abstract boolean removeKey(int index, int type) throws TAException;

	/**
	 * 还原出厂设置
	 * @return true 还原出厂成功
	 * @throws TAException
	 */
	public abstract boolean ResumeFactory() throws TAException;

	/**
	 * 设备引导<br>
	 * 
	 * @param pOldPassword 口令<br>
	 * @return 返回true或false<br>
	 * @throws TAException 
	 */
	public abstract boolean makeBootUp(String pOldPassword) throws TAException;

	/**
	 * 设置管理员<br>
	 * 
	 * @param dt<br>
	 * @return true|false<br>
	 * @throws TAException 
	 */
	public abstract boolean makeAdministrators(String dt) throws TAException;

	/**
	 * 管理员设置完毕<br>
	 * 
	 * @return true|false<br>
	 * @throws TAException 
	 */

	public abstract boolean makeAdministratorsFinish() throws TAException;

	/**
	 * 口令修改<br>
	 * <br>
	 * @param pOldPassword 口令原字符串<br>
	 * @param pNewPassword 新口令字符串<br>
	 * @return true|false<br>
	 * @throws TAException 
	 */
	public abstract boolean modifyPassword(String pOldPassword, String pNewPassword) throws TAException;

	/**
	 * RSA对散列结果签名<br>
	 * 
	 * @param key         要签名的RSA密钥对象
	 * @param HashSg_alg  hash算法<br>
	 * @param hashsrc     要签名的数据散列<br>
	 * @return 签名数据<br>
	 * @throws TAException 
	 */
	public abstract byte[] rsaSignWithHashResult(Object key,int HashSg_alg,byte[] hashsrc) throws TAException;

	/**
	 * RSA对散列结果验签<br>
	 * 
	 * @param key RSA密钥对象<br>
	 * @param HashSg_alg hash算法<br>
	 * @param hashsrc  待校验的hash数据<br>
	 * @param signeddata  签名数据<br>
	 * @return 传入的hash数据是否与签名数据相符<br>
	 * @throws TAException 
	 */
	public abstract boolean rsaVerifyWithHashResult(Object key,int HashSg_alg,byte[] hashsrc,byte[] signeddata) throws TAException;

}
