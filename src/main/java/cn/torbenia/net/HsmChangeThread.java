package cn.torbenia.net;

import cn.torbenia.configuration.Configuration;
import cn.torbenia.kits.Utils;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.ali.HsmNode;
import cn.torbenia.net.ali.HsmNodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 集群变化检测线程<br>
 * Every heartBeatInterval seconds it asks the cluster list again (the MASTER hosts first, so a
 * master that was down is picked up again) and reloads the Communication when the link count or
 * the nodes changed.
 */
public class HsmChangeThread extends Thread {

	/** the Communication whose drivers follow the cluster list */
	Communication communication;
	private volatile Map<String, Object> config;
	/** the MASTER hosts while the list comes from the SLAVER hosts, else null */
	private volatile String masterHosts;
	private volatile boolean stopped = false;

	public HsmChangeThread() {
		super("HsmChangeThread");
		setDaemon(true);
	}

	public void setConfig(Map<String, Object> config) {
		this.config = config;
	}

	public void setMasterHosts(String masterHosts) {
		this.masterHosts = masterHosts;
	}

	void stopThread() {
		stopped = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!stopped) {
			try {
				Thread.sleep(Math.max(1, (int) config.get("heartBeatInterval")) * 1000L);
				Map<String, Object> resolved = communication.resolveConfig(config);
				if (null != masterHosts && (boolean) resolved.get("isUseMaster")) {
					Logger.appendWarn("The [MASTER] hosts <%s> give the cluster list again.", masterHosts);
					masterHosts = null;
				}
				HsmNodeList nodes = new HsmNodeList();
				List<HsmNode> all = new ArrayList<HsmNode>();
				for (HsmNodeList list : (List<HsmNodeList>) resolved.get("hsmInfo"))
					all.addAll(list.getNodeList());
				nodes.setNodeList(all);
				List<String> ips = new ArrayList<String>(communication.ipList);
				Collections.sort(ips);
				if (!(config.get("totalLinkNum") + "-" + Utils.createLinkString(nodes))
						.equals(communication.totalLinkNum + "-" + String.join("-", ips))) {
					HsmPoolUpdater.updatePool(communication, (Configuration) config.get("conf"), communication.model,
							communication.subPath);
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				Logger.appendError(e, "Check the cluster list failed.");
			}
		}
	}
}
