package cn.torbenia.logger.log4j;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * What Log4jDispatcher sets up: the enabled levels, the directory of the files, their size and
 * backup count, and the name the files and the log4j context are named after.
 */
public class Log4jConfig
{
	private static final String[] knownLevels = {"error", "debug", "warn", "info"};

	/** Enabled levels in lower case, in the order logSw names them. */
	final Set<String> levels = new LinkedHashSet<String>();
	final String filePath;
	final int backupNum;
	final int maxFileLength;
	final String name;

	/**
	 * @param logSw         enabled levels, comma-separated, e.g. "error,debug,warn," (a trailing or
	 *                      doubled comma is ignored, as are unknown words)
	 * @param filePath      directory of the files, ending with '/'
	 * @param backupNum     backups kept per file (name.log.1 newest ... name.log.backupNum)
	 * @param maxFileLength bytes a file may hold before it rolls over
	 * @param logType       the Logger's log type; the dispatcher is used only for 1 (log4j)
	 * @param name          prefix of the files (name_Error.log, ...) and name of the log4j context
	 */
	public Log4jConfig(String logSw, String filePath, int backupNum, int maxFileLength, int logType, String name)
	{
		if (null != logSw)
		{
			for (String item : logSw.split(","))
			{
				String level = item.trim().toLowerCase(Locale.ROOT);
				for (String known : knownLevels)
				{
					if (known.equals(level))
					{
						levels.add(level);
					}
				}
			}
		}
		this.filePath = (null == filePath || filePath.endsWith("/")) ? filePath : filePath + "/";
		this.backupNum = backupNum;
		this.maxFileLength = maxFileLength;
		this.name = name;
	}
}
