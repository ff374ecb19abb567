package cn.torbenia.net;

import cn.torbenia.configuration.Configuration;
import cn.torbenia.logger.Logger;

import java.io.File;

/**
 * 配置文件监控<br>
 * Every checkConfigTime milliseconds it looks at the config file of a Communication and, when the
 * file changed, reloads it the way BaseHardLib.updateConfigure does. It ends when a reload turns
 * GLOBAL ifCheckConfigModify off.
 */
public class ConfigWatcher extends Thread {

	private Communication comm;
	private volatile boolean stopped = false;
	private long lastModified;

	public void watch(Communication comm) {
		this.comm = comm;
		lastModified = new File(comm.configPath).lastModified();
		setName("ConfigWatcher");
		setDaemon(true);
		start();
	}

	public void stopWatch() {
		stopped = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!stopped && comm.fileBased) {
			try {
				Thread.sleep(comm.checkConfigTime);
			} catch (InterruptedException e) {
				break;
			}
			long modified = new File(comm.configPath).lastModified();
			if (modified == lastModified)
				continue;
			lastModified = modified;
			try {
				String logsw = comm.conf.getValue("LOGGER", "logsw", "");
				String logPath = comm.conf.getValue("LOGGER", "logPath", "");
				Configuration conf = Configuration.getInstance(comm.configPath);
				if (!logsw.equals(conf.getValue("LOGGER", "logsw", ""))
						|| !logPath.equals(conf.getValue("LOGGER", "logPath", "")))
					Logger.resetConfigure(conf);
				HsmPoolUpdater.updatePool(comm, conf, comm.model, null == comm.subPath ? "" : comm.subPath);
				Logger.appendWarn("Reloaded the changed config file <%s>.", comm.configPath);
			} catch (Exception e) {
				Logger.appendError(e, "Reload the config file <%s> failed.", comm.configPath);
			}
		}
		if (comm.configWatcher == this)
			comm.configWatcher = null;
	}
}
