package cn.torbenia.net.other;

import cn.torbenia.net.HsmDriver;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The drivers of one named group (a GROUP domain, or MASTER/STANDBY in primary/standby mode),
 * taken in turn.
 */
public class DriverGroup {

	private final HsmDriver[] drivers;
	private final AtomicInteger index;

	/** name: the group's name, which the caller keeps as its key */
	public DriverGroup(String name, HsmDriver[] drivers, int index) {
		this.drivers = drivers;
		this.index = new AtomicInteger(index);
	}

	public HsmDriver[] getDrivers() {
		return drivers;
	}

	/** the position to start the next turn from */
	public int nextIndex() {
		return Math.floorMod(index.getAndIncrement(), Math.max(drivers.length, 1));
	}
}
