package cn.torbenia.configuration;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.ConfigurationException;

/**
 * An INI file: "[DOMAIN]" lines open a domain, "key=value" lines fill it, and lines starting with
 * '#' or ';' are comments. Every getInstance reads the file again, so a reload sees its changes.
 */
public class Configuration {

	private Map<String, Map<String, String>> domains = new LinkedHashMap<String, Map<String, String>>();

	private Configuration() {
	}

	/**
	 * Loads the file at path; a missing or unreadable file throws ConfigurationException.
	 */
	public static Configuration getInstance(String path) throws ConfigurationException {
		Configuration conf = new Configuration();
		if (null == path)
			throw new ConfigurationException("No configuration file given.");
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			Map<String, String> domain = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
					continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					domain = new LinkedHashMap<String, String>();
					conf.domains.put(line.substring(1, line.length() - 1).trim(), domain);
				} else if (null != domain && line.indexOf('=') > 0) {
					int eq = line.indexOf('=');
					domain.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (IOException e) {
			ConfigurationException ce = new ConfigurationException("Failed to load configuration file <" + path + ">.");
			ce.setRootCause(e);
			throw ce;
		}
		return conf;
	}

	/**
	 * Null when the domain is absent; ConfigurationException when the domain exists and the key
	 * does not.
	 */
	public String getValue(String domain, String key) throws ConfigurationException {
		Map<String, String> items = domains.get(domain);
		if (null == items)
			return null;
		String value = items.get(key);
		if (null == value)
			throw new ConfigurationException("No item <" + key + "> in domain [" + domain + "].");
		return value;
	}

	/**
	 * The value, or def when the domain or the key is absent.
	 */
	public String getValue(String domain, String key, String def) {
		Map<String, String> items = domains.get(domain);
		if (null == items || null == items.get(key))
			return def;
		return items.get(key);
	}

	/**
	 * Throws ConfigurationException whenever the value is missing or not a number.
	 */
	public int getValueInt(String domain, String key) throws ConfigurationException {
		String value = getValue(domain, key);
		if (null == value)
			throw new ConfigurationException("No domain [" + domain + "] for item <" + key + ">.");
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Item <" + key + "> in domain [" + domain + "] is not a number.");
		}
	}

	/**
	 * def when the value is missing or not a number.
	 */
	public int getValueInt(String domain, String key, int def) {
		try {
			return getValueInt(domain, key);
		} catch (ConfigurationException e) {
			return def;
		}
	}

	/**
	 * True when value is one of the comma-separated values of the key, e.g. "debug" in
	 * "logsw=error,debug,warn".
	 */
	public boolean existValue(String domain, String key, String value) {
		String values = getValue(domain, key, null);
		if (null == values)
			return false;
		for (String v : values.split(",")) {
			if (v.trim().equals(value))
				return true;
		}
		return false;
	}

	@Override
	public void finalize() {
		domains.clear();
	}
}
