/*
 * Holds the nodes of one cluster list in a mutable list that starts empty, and prints as that
 * list's own string form.
 */
package cn.torbenia.net.ali;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes one cluster list names.
 */
public class HsmNodeList {

	private List<HsmNode> nodeList = new ArrayList<HsmNode>();

	public List<HsmNode> getNodeList() {
		return nodeList;
	}

	public void setNodeList(List<HsmNode> nodeList) {
		this.nodeList = nodeList;
	}

	@Override
	public String toString() {
		return nodeList.toString();
	}
}
