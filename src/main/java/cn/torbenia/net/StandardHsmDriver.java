package cn.torbenia.net;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The driver Communication.createDriver returns for every device model. A request is a 4-byte
 * big-endian length of the body, then msgHead, the body and msgTail; the answer comes framed the
 * same way. A body is a 2-character command followed by its data; an answer body is a
 * 2-character status ("00" success) followed by its data. Over the HTTP protocols msgHead, body
 * and msgTail travel as the body of an HTTP POST.
 * FIPS login: "AU" + user asks for a challenge; "AV" + HmacSHA256(key PIN, challenge) proves the
 * PIN. "IP" + eID + address uploads the client's address; "CA" clears the device's cache. The
 * heartbeat answer's data may carry the offline flag ('1' offline) and the epoch milliseconds
 * since which the device is online.
 */
public class StandardHsmDriver extends HsmDriver {

	private static final String STATUS_OK = "00";

	public StandardHsmDriver(String deviceType, Logger logger) {
		super(deviceType, logger, (short) 4);
		this.msgHead = new byte[0];
		this.msgTail = new byte[0];
	}

	@Override
	protected byte[] calcLengthHead(int bodyLen) {
		return new byte[] { (byte) (bodyLen >> 24), (byte) (bodyLen >> 16), (byte) (bodyLen >> 8), (byte) bodyLen };
	}

	@Override
	protected int parseRspLength(byte[] head) throws TAException {
		if (null == head || head.length != headerLength)
			throw new TAException("Invalid length head <%s>.", Forms.byteToHexString(head));
		int bodyLen = ((head[0] & 0xFF) << 24) | ((head[1] & 0xFF) << 16) | ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
		return bodyLen + msgHeadLength + msgTailLength;
	}

	@Override
	protected byte[] packageSendMsg(byte[] data) {
		if (null == socketProtocol || !socketProtocol.toUpperCase().contains(TSocket.PROTOCOL.HTTP.name)) {
			return packMessage(data);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int length = msgHeadLength + data.length + msgTailLength;
		String head = "POST / HTTP/1.1\r\nHost: " + getHost() + ":" + getPort()
				+ "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + length
				+ "\r\nConnection: keep-alive\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII), 0, head.length());
		out.write(msgHead, 0, msgHeadLength);
		out.write(data, 0, data.length);
		out.write(msgTail, 0, msgTailLength);
		return out.toByteArray();
	}

	/**
	 * The answer's data after the status; null when the device answers with an error status.
	 */
	@Override
	protected byte[] parseRspMsg(byte[] data) throws TAException {
		int bodyLen = (null == data) ? -1 : data.length - headerLength - msgHeadLength - msgTailLength;
		if (bodyLen < STATUS_OK.length()) {
			throw new TAException("Response <%s> too short.", Forms.byteToHexString(data));
		}
		int offset = headerLength + msgHeadLength;
		String status = new String(data, offset, STATUS_OK.length(), StandardCharsets.US_ASCII);
		if (!STATUS_OK.equals(status)) {
			Logger.appendError("Device <%s:%d> answered status <%s>.", getHost(), getPort(), status);
			return null;
		}
		byte[] result = new byte[bodyLen - STATUS_OK.length()];
		System.arraycopy(data, offset + STATUS_OK.length(), result, 0, result.length);
		return result;
	}

	@Override
	protected byte[] packageHeartbeat() {
		return "HB".getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	protected boolean parseHeartbeat(byte[] recvData) {
		return null != recvData;
	}

	@Override
	protected byte[] packageGetSerial() {
		return "SN".getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	protected String parseGetSerial(byte[] recvbytes) {
		return new String(recvbytes, StandardCharsets.US_ASCII);
	}

	@Override
	protected byte[] packageGetClusterList() {
		return "CL".getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	protected boolean parseGetClusterList(byte[] data) {
		return null != data;
	}

	/**
	 * The cluster list JSON; null when the device has none.
	 */
	@Override
	protected byte[] getClusterListInfo(byte[] data) {
		return (null == data || data.length == 0) ? null : data;
	}

	@Override
	protected byte[] packageGetAuthData(String user, String password) {
		return ("AU" + user).getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	protected byte[] packageSendAuthData(String user, String password, byte[] randomData) throws TAException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] proof = mac.doFinal(randomData);
			byte[] body = Arrays.copyOf("AV".getBytes(StandardCharsets.US_ASCII), 2 + proof.length);
			System.arraycopy(proof, 0, body, 2, proof.length);
			return body;
		} catch (GeneralSecurityException e) {
			throw new TAException("Compute the login proof failed.", e);
		}
	}

	/**
	 * The data of a login answer; an error status refuses the login.
	 */
	@Override
	protected byte[] parseResponseAuth(byte[] response) throws TAException {
		byte[] data = parseRspMsg(response);
		if (null == data)
			throw new TAException("Device <%s:%d> refused the login.", getHost(), getPort());
		return data;
	}

	@Override
	protected byte[] packageUploadClientIp(String ipAddress, String eID) {
		return ("IP" + eID + ipAddress).getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	protected boolean parseUploadClientIp(byte[] data) {
		return null != data;
	}

	@Override
	protected Map<String, Object> parseHeartbeatForGsKms(byte[] recvData) {
		Map<String, Object> map = new HashMap<String, Object>();
		byte[] data = null;
		try {
			data = parseRspMsg(recvData);
		} catch (TAException e) {
			Logger.appendError(e, "Heartbeat answer of <%s:%d> is abnormal.", getHost(), getPort());
		}
		boolean parsed = null != data && data.length > 1;
		map.put("parseResult", parsed);
		map.put("isOffline", parsed && data[0] == '1');
		map.put("onlineTime", parsed ? Long.parseLong(new String(data, 1, data.length - 1, StandardCharsets.US_ASCII)) : 0L);
		return map;
	}

	@Override
	protected byte[] packageClearAll() {
		return "CA".getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	protected boolean parseClearAll(byte[] recvData) {
		return null != recvData;
	}
}
