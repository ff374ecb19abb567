package cn.torbenia.net.ali;

import java.util.ArrayList;
import java.util.List;

/**
 * Spreads a total number of links over the nodes of all cluster lists, as evenly as it goes: the
 * first nodes get one more when the total does not divide.
 */
public class LinkAllocator {

	/**
	 * One array per list, one count per node of that list.
	 */
	public static List<long[]> allocate(int totalLinkNum, List<HsmNodeList> nodeLists) {
		int nodes = 0;
		for (HsmNodeList list : nodeLists) {
			nodes += list.getNodeList().size();
		}
		List<long[]> result = new ArrayList<long[]>();
		int n = 0;
		for (HsmNodeList list : nodeLists) {
			long[] links = new long[list.getNodeList().size()];
			for (int i = 0; i < links.length; i++, n++) {
				links[i] = totalLinkNum / nodes + (n < totalLinkNum % nodes ? 1 : 0);
			}
			result.add(links);
		}
		return result;
	}
}
