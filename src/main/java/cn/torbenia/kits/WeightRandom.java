package cn.torbenia.kits;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Picks a device number by weight. Entries are kept keyed by their running weight total, so the
 * last key is the sum of all weights; an entry of weight 0 or less is never picked.
 */
public class WeightRandom {

	private final TreeMap<Integer, String> hostNoAndWeight = new TreeMap<Integer, String>();
	private final Map<String, Integer> weightMap = new LinkedHashMap<String, Integer>();
	private final SecureRandom random = new SecureRandom();
	private int total = 0;

	public static WeightRandom create() {
		return new WeightRandom(new LinkedHashMap<String, Integer>());
	}

	public WeightRandom(Map<String, Integer> weights) {
		for (Map.Entry<String, Integer> entry : weights.entrySet()) {
			add(entry.getKey(), entry.getValue());
		}
	}

	public synchronized void add(String hostNo, int weight) {
		weightMap.put(hostNo, weight);
		if (weight > 0) {
			total += weight;
			hostNoAndWeight.put(total, hostNo);
		}
	}

	/** running weight total -> device number */
	public synchronized Map<Integer, String> getHostNoAndWeight() {
		return new TreeMap<Integer, String>(hostNoAndWeight);
	}

	/** device number -> its weight, in the order added */
	public synchronized Map<String, Integer> getWeightMap() {
		return new LinkedHashMap<String, Integer>(weightMap);
	}

	/**
	 * A device number drawn with a chance of its weight over the total; null when no entry has a
	 * weight.
	 */
	public synchronized String random() {
		if (total <= 0)
			return null;
		return hostNoAndWeight.ceilingEntry(random.nextInt(total) + 1).getValue();
	}
}
