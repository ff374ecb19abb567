package cn.torbenia.logger.log4j;

import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.SimpleMessage;

/**
 * Sends Logger's records to log4j 2, set up in code in an own LoggerContext (the global log4j
 * configuration is left alone): one rolling file per enabled level, e.g. taLog4jRecord_Error.log,
 * each taking only the records of its level and rolling by size into name.log.1 ... .backupNum.
 * Records look like the file records: "yyyy-MM-dd HH:mm:ss.SSS <thread> ERROR[code] class:method, text".
 */
public final class Log4jDispatcher
{
	private static final String pattern = "%d{yyyy-MM-dd HH:mm:ss.SSS} <%t> %level%msg%n";

	private static LoggerContext context = null;
	private static volatile org.apache.logging.log4j.Logger logger = null;

	private Log4jDispatcher()
	{
	}

	/**
	 * Starts log4j with config; when it already runs, the new config replaces the old one.
	 */
	public static synchronized void start(Log4jConfig config)
	{
		if (null != context)
		{
			restart(config);
			return;
		}
		LoggerContext ctx = new LoggerContext(config.name);
		ctx.start(build(config, ctx));
		context = ctx;
		logger = ctx.getLogger(config.name);
	}

	/**
	 * Applies a new config (levels, path, sizes); the files of the old one are closed.
	 */
	public static synchronized void restart(Log4jConfig config)
	{
		if (null == context)
		{
			start(config);
			return;
		}
		if (!context.getName().equals(config.name))
		{
			stop();
			start(config);
			return;
		}
		context.reconfigure(build(config, context));
		logger = context.getLogger(config.name);
	}

	/**
	 * Closes the files; records logged afterwards are dropped.
	 */
	public static synchronized void stop()
	{
		logger = null;
		if (null != context)
		{
			context.stop();
			context = null;
		}
	}

	/**
	 * @param code    error code, empty for none
	 * @param caller  the frame named in the record, or null
	 * @param t       written after the record when not null
	 * @param level   "ERROR", "WARN", "INFO" or "DEBUG"
	 */
	public static void log(String code, String message, StackTraceElement caller, Throwable t, String level)
	{
		org.apache.logging.log4j.Logger target = logger;
		if (null == target)
		{
			return;
		}
		Level lvl = Level.toLevel(level, Level.ERROR);
		if (!target.isEnabled(lvl))
		{
			return;
		}
		StringBuilder record = new StringBuilder(256);
		if (null != code && code.length() > 0)
		{
			record.append('[').append(code).append("] ");
		}
		else
		{
			record.append(' ');
		}
		if (null != caller)
		{
			record.append(caller.getClassName()).append(':').append(caller.getMethodName()).append(", ");
		}
		record.append(message);
		Message msg = new SimpleMessage(record.toString());
		target.log(lvl, msg, t);
	}

	private static Configuration build(Log4jConfig config, LoggerContext ctx)
	{
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		builder.setConfigurationName(config.name);
		builder.setStatusLevel(Level.ERROR);
		// The context is stopped by stop(); no JVM shutdown hook is registered for it.
		builder.setShutdownHook("disable");
		builder.setLoggerContext(ctx);

		RootLoggerComponentBuilder root = builder.newRootLogger(Level.DEBUG);
		for (String level : config.levels)
		{
			String upper = level.toUpperCase(Locale.ROOT);
			String appenderName = config.name + "_" + Character.toUpperCase(level.charAt(0)) + level.substring(1);
			String fileName = config.filePath + appenderName + ".log";

			AppenderComponentBuilder appender = builder.newAppender(appenderName, "RollingFile")
					.addAttribute("fileName", fileName)
					.addAttribute("filePattern", fileName + ".%i")
					.add(builder.newLayout("PatternLayout")
							.addAttribute("pattern", pattern)
							.addAttribute("charset", "UTF-8"))
					.addComponent(builder.newComponent("Policies")
							.addComponent(builder.newComponent("SizeBasedTriggeringPolicy")
									.addAttribute("size", String.valueOf(config.maxFileLength))))
					// fileIndex min: .1 is the newest backup, .backupNum the oldest, dropped next.
					.addComponent(builder.newComponent("DefaultRolloverStrategy")
							.addAttribute("min", 1)
							.addAttribute("max", config.backupNum)
							.addAttribute("fileIndex", "min"))
					// Each file takes only its own level.
					.add(builder.newFilter("LevelRangeFilter", Filter.Result.ACCEPT, Filter.Result.DENY)
							.addAttribute("minLevel", upper)
							.addAttribute("maxLevel", upper));
			builder.add(appender);
			root.add(builder.newAppenderRef(appenderName));
		}
		builder.add(root);
		return builder.build(false);
	}
}
