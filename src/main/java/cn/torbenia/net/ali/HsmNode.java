package cn.torbenia.net.ali;

/**
 * One node of a device cluster list: its address and its role (1 the master node).
 */
public class HsmNode {

	private String ip;
	private int role;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	@Override
	public String toString() {
		return "{ip=" + ip + ",role=" + role + "}";
	}
}
