package cn.torbenia.kits;

import cn.torbenia.logger.Logger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Certificate file helpers.
 */
public class CertUtils {

	/**
	 * The X.509 certificates of a PEM or DER file (one or a chain); null when the file cannot be
	 * read or parsed.
	 */
	public static X509Certificate[] getCertChain(String path) {
		try (InputStream in = new FileInputStream(path)) {
			Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
			return certs.toArray(new X509Certificate[0]);
		} catch (Exception e) {
			Logger.appendError(e, "Failed to read certificates from <%s>.", path);
			return null;
		}
	}
}
