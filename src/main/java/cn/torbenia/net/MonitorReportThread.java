package cn.torbenia.net;

import cn.torbenia.logger.Logger;
import com.alibaba.fastjson.JSONObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reports to the monitor server (MONITOR domain) how many device answers came in since the last
 * report: every monitorReportingCycle milliseconds one POST of a JSON body signed with the AK/SK.
 * A report that fails is logged and its count is carried over to the next one.
 */
public class MonitorReportThread extends Thread {

	/** device answers not yet reported */
	private final AtomicLong count = new AtomicLong();
	private final int reportingCycle;
	private final int timeout;
	private final String url;
	private final String appId;
	private final String ak;
	private final String sk;
	private final String signAlgorithm;
	private volatile boolean running = true;

	/**
	 * @param monitorArgument the MONITOR domain as HsmPoolUpdater.loadHsmConfig reads it
	 */
	public MonitorReportThread(Map<String, Object> monitorArgument) {
		super("MonitorReportThread");
		setDaemon(true);
		reportingCycle = (Integer) monitorArgument.get("monitorReportingCycle");
		timeout = (Integer) monitorArgument.get("monitorTimeout");
		appId = (String) monitorArgument.get("monitorAppId");
		ak = (String) monitorArgument.get("monitorAK");
		sk = (String) monitorArgument.get("monitorSK");
		signAlgorithm = (String) monitorArgument.get("monitorSignAlgorithm");
		String scheme = "HTTPS".equalsIgnoreCase((String) monitorArgument.get("monitorSocketProtocol")) ? "https" : "http";
		url = scheme + "://" + monitorArgument.get("monitorHost") + ":" + monitorArgument.get("monitorPort") + "/";
	}

	/**
	 * Counts one answer of a device.
	 */
	public void recordResponse() {
		count.incrementAndGet();
	}

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(reportingCycle);
			} catch (InterruptedException e) {
				continue;
			}
			if (running)
				report();
		}
	}

	/**
	 * Ends the thread and reports what is left once more.
	 */
	public void stopReport() {
		running = false;
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		report();
	}

	/**
	 * Takes the count gathered so far and sends it; puts it back when sending fails.
	 */
	private void report() {
		long n = count.getAndSet(0);
		if (n <= 0)
			return;
		try {
			send(n);
		} catch (Exception e) {
			count.addAndGet(n);
			Logger.appendError(e, "Monitor report of %d answers to %s failed.", n, url);
		}
	}

	private void send(long n) throws Exception {
		long timestamp = System.currentTimeMillis();
		Mac mac = Mac.getInstance(signAlgorithm);
		mac.init(new SecretKeySpec(sk.getBytes(StandardCharsets.UTF_8), signAlgorithm));
		byte[] sign = mac.doFinal((appId + "&" + ak + "&" + n + "&" + timestamp).getBytes(StandardCharsets.UTF_8));
		JSONObject body = new JSONObject();
		body.put("appId", appId);
		body.put("ak", ak);
		body.put("count", n);
		body.put("timestamp", timestamp);
		body.put("signature", Base64.getEncoder().encodeToString(sign));

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("The monitor server answered HTTP " + status);
			try (InputStream in = conn.getInputStream()) {
				in.readAllBytes();
			}
		} finally {
			conn.disconnect();
		}
	}
}
