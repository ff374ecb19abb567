package cn.torbenia.kits;

import cn.torbenia.net.ali.HsmNode;
import cn.torbenia.net.ali.HsmNodeList;

import java.io.File;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Small helpers shared by the drivers and the pool updater.
 */
public class Utils {

	/**
	 * A SecureRandom of the named algorithm; the platform default when the name is empty or not
	 * served.
	 */
	public static SecureRandom getSecureRandomInstance(String algorithm) {
		if (null != algorithm && algorithm.length() > 0) {
			try {
				return SecureRandom.getInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
			}
		}
		return new SecureRandom();
	}

	/**
	 * The node addresses of a cluster list, sorted and joined by '-': the same form the pool
	 * updater builds from the ip list of the current drivers.
	 */
	public static String createLinkString(HsmNodeList nodeList) {
		List<String> ips = new ArrayList<String>();
		if (null != nodeList && null != nodeList.getNodeList()) {
			for (HsmNode node : nodeList.getNodeList()) {
				ips.add(node.getIp());
			}
		}
		Collections.sort(ips);
		return String.join("-", ips);
	}

	/**
	 * An empty path stays empty. A path that names an existing file, or an absolute one, is made
	 * absolute as it is; otherwise it is looked up from the classpath root.
	 */
	public static String getAbsolutePath(String path) {
		if (null == path || path.trim().length() == 0)
			return path;
		File file = new File(path);
		if (file.isAbsolute() || file.exists())
			return file.getAbsolutePath();
		URL url = Utils.class.getResource("/" + path);
		if (null != url)
			return new File(url.getPath()).getAbsolutePath();
		return file.getAbsolutePath();
	}
}
