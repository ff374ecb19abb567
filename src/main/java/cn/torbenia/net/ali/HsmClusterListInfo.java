package cn.torbenia.net.ali;

/**
 * The cluster as the primary's heartbeat last saw it, handed to Communication.clusterListener.
 */
public class HsmClusterListInfo {

	private String currentMasterHost;
	private HsmNodeList hsmNodeList;
	/** the node addresses in the form Utils.createLinkString gives */
	private String srcHsmData;

	public String getCurrentMasterHost() {
		return currentMasterHost;
	}

	public void setCurrentMasterHost(String currentMasterHost) {
		this.currentMasterHost = currentMasterHost;
	}

	public HsmNodeList getHsmNodeList() {
		return hsmNodeList;
	}

	public void setHsmNodeList(HsmNodeList hsmNodeList) {
		this.hsmNodeList = hsmNodeList;
	}

	public String getSrcHsmData() {
		return srcHsmData;
	}

	public void setSrcHsmData(String srcHsmData) {
		this.srcHsmData = srcHsmData;
	}
}
