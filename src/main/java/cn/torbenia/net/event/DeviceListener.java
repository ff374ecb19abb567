package cn.torbenia.net.event;

/**
 * Told by a driver's heartbeat when its device goes offline or comes back.
 */
public interface DeviceListener {

	void deviceOnline(String host, int deviceId);

	void deviceOffline(String host, int deviceId);
}
