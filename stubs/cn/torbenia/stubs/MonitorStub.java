package cn.torbenia.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the monitor server that the MONITOR domain points at (MonitorReportThread reports
 * to it). It takes the POSTed JSON reports over HTTP, checks appId and ak and recomputes the
 * signature with its own SK: a good report is kept and answered 200 {"code":0}, a bad one 403.
 */
public class MonitorStub {

	private final String host;
	private final String appId;
	private final String ak;
	private final String sk;
	private final String signAlgorithm;
	private final List<JSONObject> reports = new ArrayList<JSONObject>();
	private final AtomicInteger rejected = new AtomicInteger();
	private int port;
	private HttpServer server;

	/**
	 * @param port 0 takes a free port (see getPort after start)
	 */
	public MonitorStub(String host, int port, String appId, String ak, String sk, String signAlgorithm) {
		this.host = host;
		this.port = port;
		this.appId = appId;
		this.ak = ak;
		this.sk = sk;
		this.signAlgorithm = signAlgorithm;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::handle);
		server.start();
		port = server.getAddress().getPort();
	}

	public void stop() {
		if (null != server)
			server.stop(0);
		server = null;
	}

	public int getPort() {
		return port;
	}

	/** the accepted reports so far */
	public List<JSONObject> reports() {
		synchronized (reports) {
			return new ArrayList<JSONObject>(reports);
		}
	}

	/** how many reports were turned away */
	public int rejected() {
		return rejected.get();
	}

	private void handle(HttpExchange exchange) throws IOException {
		boolean good = false;
		try {
			JSONObject report = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			good = "POST".equals(exchange.getRequestMethod()) && null != report
				&& appId.equals(report.getString("appId")) && ak.equals(report.getString("ak"))
				&& sign(report).equals(report.getString("signature"));
			if (good) {
				synchronized (reports) {
					reports.add(report);
				}
			}
		} catch (Exception e) {
			good = false;
		}
		if (!good)
			rejected.incrementAndGet();
		byte[] answer = (good ? "{\"code\":0}" : "{\"code\":403}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(good ? 200 : 403, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private String sign(JSONObject report) throws Exception {
		Mac mac = Mac.getInstance(signAlgorithm);
		mac.init(new SecretKeySpec(sk.getBytes(StandardCharsets.UTF_8), signAlgorithm));
		String text = appId + "&" + ak + "&" + report.getLong("count") + "&" + report.getLong("timestamp");
		return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
