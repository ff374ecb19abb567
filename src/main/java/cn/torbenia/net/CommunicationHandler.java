package cn.torbenia.net;

import cn.torbenia.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DNS复查<br>
 * Every checkDnsTime milliseconds it resolves the configured host names of a Communication again
 * and reloads it from its configuration when an address changed. It ends when a reload leaves no
 * name to check.
 */
public class CommunicationHandler extends Thread {

	private Communication comm;
	private volatile boolean stopped = false;

	public void attach(Communication comm) {
		this.comm = comm;
		setName("CommunicationHandler");
		setDaemon(true);
		start();
	}

	public void detach() {
		stopped = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!stopped && comm.handlerEnabled) {
			try {
				Thread.sleep(comm.checkDnsTime);
			} catch (InterruptedException e) {
				break;
			}
			try {
				List<String> ips = resolve();
				List<String> old = new ArrayList<String>(comm.ipList);
				Collections.sort(ips);
				Collections.sort(old);
				if (!ips.equals(old)) {
					Logger.appendWarn("The addresses of <%s> changed from <%s> to <%s>.", comm.dnsList, old, ips);
					HsmPoolUpdater.updatePool(comm, comm.conf, comm.model, null == comm.subPath ? "" : comm.subPath);
				}
			} catch (Exception e) {
				Logger.appendError(e, "Check the addresses of <%s> failed.", comm.dnsList);
			}
		}
		if (comm.commHandler == this)
			comm.commHandler = null;
	}

	/**
	 * The addresses of the names, in the form loadHsmConfig gives ("group-address" for the names
	 * of GROUP domains; workType 1 groups HOST domains, whose names stay plain).
	 */
	private List<String> resolve() throws UnknownHostException {
		List<String> ips = new ArrayList<String>();
		boolean groupDomains = comm.conf.getValue("GROUP1", "name", "").length() > 0;
		for (String name : comm.dnsList) {
			String prefix = "";
			if (groupDomains && name.indexOf('-') > 0) {
				prefix = name.substring(0, name.indexOf('-') + 1);
				name = name.substring(prefix.length());
			}
			for (InetAddress address : InetAddress.getAllByName(name)) {
				ips.add(prefix + (comm.ifParseDns ? address.getHostAddress() : address.getHostName()));
				if (!comm.ifParseDns)
					break;
			}
		}
		return ips;
	}
}
