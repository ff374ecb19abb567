package cn.com.torbenia.security.jsse;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * STAND-IN for the GMSSL/TLCP JSSE provider (GB/T 38636 with SM2/SM3/SM4 suites and the double
 * sign/encryption certificates) that the library loads for the GMSSL and GMSSL_DOUBLE protocols.
 * No registry serves such a provider, so this plain java.security.Provider serves the two names the
 * library asks for and hands them on to the JDK: KeyManagerFactory "TX509" is the JDK's SunX509
 * factory, and SSLContext "GMSSL" is the JDK's TLS context. A connection made through it is
 * therefore ordinary TLS, not TLCP.
 */
public class TaGmJsseProvider extends Provider {

	private static final long serialVersionUID = 3106795514203581743L;

	public TaGmJsseProvider() {
		super("TaGmJsse", "1.0", "Stand-in GMSSL JSSE provider (TX509 key managers, GMSSL contexts on the JDK's TLS)");
		put("KeyManagerFactory.TX509", TX509KeyManagerFactory.class.getName());
		put("SSLContext.GMSSL", GmsslContext.class.getName());
	}

	/** KeyManagerFactory "TX509": the JDK's SunX509 key manager factory. */
	public static final class TX509KeyManagerFactory extends KeyManagerFactorySpi {

		private final KeyManagerFactory factory;

		public TX509KeyManagerFactory() throws NoSuchAlgorithmException {
			factory = KeyManagerFactory.getInstance("SunX509");
		}

		@Override
		protected void engineInit(KeyStore ks, char[] password)
				throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
			factory.init(ks, password);
		}

		@Override
		protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
			factory.init(spec);
		}

		@Override
		protected KeyManager[] engineGetKeyManagers() {
			return factory.getKeyManagers();
		}
	}

	/** SSLContext "GMSSL": the JDK's TLS context. */
	public static final class GmsslContext extends SSLContextSpi {

		private final SSLContext context;

		public GmsslContext() throws NoSuchAlgorithmException {
			context = SSLContext.getInstance("TLS");
		}

		@Override
		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
				throws KeyManagementException {
			context.init(km, tm, sr);
		}

		@Override
		protected SSLSocketFactory engineGetSocketFactory() {
			return context.getSocketFactory();
		}

		@Override
		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			return context.getServerSocketFactory();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine() {
			return context.createSSLEngine();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine(String host, int port) {
			return context.createSSLEngine(host, port);
		}

		@Override
		protected SSLSessionContext engineGetServerSessionContext() {
			return context.getServerSessionContext();
		}

		@Override
		protected SSLSessionContext engineGetClientSessionContext() {
			return context.getClientSessionContext();
		}

		@Override
		protected SSLParameters engineGetDefaultSSLParameters() {
			return context.getDefaultSSLParameters();
		}

		@Override
		protected SSLParameters engineGetSupportedSSLParameters() {
			return context.getSupportedSSLParameters();
		}
	}
}
