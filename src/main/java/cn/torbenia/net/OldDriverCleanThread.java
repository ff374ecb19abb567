package cn.torbenia.net;

import cn.torbenia.logger.Logger;

import java.util.List;

/**
 * Closes, once the longest read timeout has passed, the sockets that released drivers got back
 * from callers that were still using them at the release.
 */
public class OldDriverCleanThread extends Thread {

	public List<HsmDriver> drivers;
	/** milliseconds to wait before closing */
	public int waitTime;

	public OldDriverCleanThread() {
		super("OldDriverCleanThread");
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			Thread.sleep(waitTime);
		} catch (InterruptedException e) {
		}
		for (HsmDriver driver : drivers) {
			while (null != driver.socketPool && driver.socketPool.size() > 0) {
				try {
					driver.socketPool.remove(0).close();
				} catch (Exception e) {
					Logger.appendError(e, "Close old socket failed.");
				}
			}
		}
	}
}
