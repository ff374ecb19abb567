package cn.torbenia.logger;

/**
 * Holds the per-level log file writers.
 */
public class LogAppenders {
	/**
	 * A null writer turns its level off, and appends to it are skipped.
	 */
	LogFileWriter errorWriter = null;
	LogFileWriter debugWriter = null;
	LogFileWriter infoWriter = null;
	LogFileWriter warnWriter = null;

	/**
	 * Closes every writer and turns its level off.
	 */
	void close() {
		for (LogFileWriter writer : new LogFileWriter[] {errorWriter, debugWriter, infoWriter, warnWriter})
			if (writer != null) writer.finalize();
		errorWriter = debugWriter = infoWriter = warnWriter = null;
	}
}
