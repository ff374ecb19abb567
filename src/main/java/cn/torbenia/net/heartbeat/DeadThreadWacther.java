package cn.torbenia.net.heartbeat;

import cn.torbenia.logger.Logger;

/**
 * Records why a heartbeat thread died.
 */
public class DeadThreadWacther implements Thread.UncaughtExceptionHandler {

	private static DeadThreadWacther instance;

	private Logger logger;

	private DeadThreadWacther(Logger logger) {
		this.logger = logger;
	}

	/**
	 * One watcher for all threads; a non-null logger given later replaces the one it logs to.
	 */
	public static synchronized DeadThreadWacther getInstance(Logger logger) {
		if (null == instance)
			instance = new DeadThreadWacther(logger);
		else if (null != logger)
			instance.logger = logger;
		return instance;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		if (null != logger)
			logger.error(e, "Thread <%s> died.", t.getName());
		else
			Logger.appendError(e, "Thread <%s> died.", t.getName());
	}
}
