package cn.torbenia.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The sockets of one device. The list holds the free sockets; useCount counts the ones handed
 * out, and remainCount the ones lost (closed as invalid) that the driver's repair must build
 * again. linkNum is the number the pool keeps.
 */
public class SocketPool<T extends TSocket> implements Iterable<T> {

	private final LinkedList<T> free = new LinkedList<T>();
	/** sockets taken out and not given back yet */
	public final AtomicInteger useCount;
	/** sockets to rebuild */
	public final AtomicInteger remainCount = new AtomicInteger(0);

	private int linkNum;
	private int maxParallel;
	private int idleTime;

	public SocketPool(int linkNum, int useCount, int maxParallel, int idleTime) {
		this.linkNum = linkNum;
		this.useCount = new AtomicInteger(useCount);
		this.maxParallel = maxParallel;
		this.idleTime = idleTime;
	}

	/** free sockets */
	public synchronized int size() {
		return free.size();
	}

	public synchronized boolean isEmpty() {
		return free.isEmpty();
	}

	/**
	 * Takes a free socket; ArrayIndexOutOfBoundsException when none is free.
	 */
	public synchronized T remove(int index) {
		if (index < 0 || index >= free.size())
			throw new ArrayIndexOutOfBoundsException("No free socket at " + index + ", free " + free.size());
		T socket = free.remove(index);
		useCount.incrementAndGet();
		return socket;
	}

	/**
	 * Adds a newly created socket; false when the pool already holds linkNum sockets. A socket
	 * registered while some are to be rebuilt counts as one of them.
	 */
	public synchronized boolean register(T socket) {
		if (free.size() + useCount.get() >= linkNum)
			return false;
		free.add(socket);
		if (remainCount.get() > 0)
			remainCount.decrementAndGet();
		return true;
	}

	/**
	 * Gives back a socket that was taken out. An invalid socket is closed and counted for
	 * rebuilding; a surplus one (the pool was shrunk) is closed. Both return false.
	 */
	public synchronized boolean add(T socket) {
		if (useCount.get() > 0)
			useCount.decrementAndGet();
		if (!socket.isValid()) {
			socket.close();
			if (free.size() + useCount.get() + remainCount.get() < linkNum)
				remainCount.incrementAndGet();
			return false;
		}
		if (free.size() + useCount.get() >= linkNum) {
			socket.close();
			return false;
		}
		free.add(socket);
		return true;
	}

	/**
	 * A larger linkNum is rebuilt by the driver's repair, through remainCount; a smaller one
	 * closes free sockets at once and the busy surplus as it comes back.
	 */
	public synchronized void updatePoolConfig(int linkNum, int maxParallel, int idleTime) {
		if (linkNum > this.linkNum) {
			remainCount.addAndGet(linkNum - this.linkNum);
		} else {
			int drop = Math.min(this.linkNum - linkNum, remainCount.get());
			remainCount.addAndGet(-drop);
			while (!free.isEmpty() && free.size() + useCount.get() + remainCount.get() > linkNum) {
				free.removeLast().close();
			}
		}
		this.linkNum = linkNum;
		this.maxParallel = maxParallel;
		this.idleTime = idleTime;
	}

	/** iterates over a snapshot of the free sockets */
	@Override
	public synchronized Iterator<T> iterator() {
		return new ArrayList<T>(free).iterator();
	}

	@Override
	public synchronized String toString() {
		return "SocketPool[free=" + free.size() + " used=" + useCount.get() + " remain=" + remainCount.get()
				+ " linkNum=" + linkNum + " maxParallel=" + maxParallel + " idleTime=" + idleTime + "]";
	}
}
