/*
 * Provides one process-wide logger whose static state decides where each record goes: to
 * Log4jDispatcher when the configured log type is 1, otherwise to per-level LogFileWriter objects
 * held in a LogAppenders. initialize, reached through the first getInstance call, and
 * resetConfigure read the LOGGER domain of a Configuration for size, backup count, path, log type
 * and enabled levels, then set up whichever backend applies. Every error, warn, debug and append
 * method checks that backend on each call. Log4j mode hands over the formatted text and a caller
 * frame found by findCaller, while file mode builds a dated line naming the thread, level and
 * calling class and method. Every format string passes through getFormatMsg, which escapes stray
 * '%' signs and rewrites some %s arguments before String.format.
 */
package cn.torbenia.logger;

import cn.torbenia.common.inf.ErrorCodesInf;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.log4j.Log4jConfig;
import cn.torbenia.logger.log4j.Log4jDispatcher;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.UnknownFormatConversionException;

import javax.naming.ConfigurationException;

/**
 * Instances hold no fields of their own; the instance methods use the same static state as the
 * static append methods, so records from both go to the same backend.
 */
public class Logger
{
	/**
	 * The single instance handed out by getInstance; finalize clears it only when the finalized
	 * object is this one.
	 */
	private static Logger log = null;
	private static boolean isInitialized = false;

	private static final String datePattern = "yyyy-MM-dd HH:mm:ss.SSS ";

	/**
	 * Per-level writers for file mode; null before initialize and after finalize, and rebuilt by
	 * resetConfigure when needed. A null writer inside it means that level is off, and calls for
	 * it return without writing.
	 */
	private static LogAppenders logsw = null;

	// Configuration keywords
	public static final String cfgDomain         = "LOGGER";
	/**
	 * Read as an int and multiplied by 1024, so a configured 2048 becomes a limit of 2,097,152.
	 */
	public static final String cfgItemMaxFileLength = "MaxFileLength";
	public static final String cfgItemLogPath    = "logPath";
	/**
	 * Enabled levels are tested with existValue against the keywords below plus the literal
	 * "info", which only the log4j path reads.
	 */
	public static final String cfgItemLogSW      = "logsw";
	public static final String cfgItemBackupNum	= "BackupNum";

	// Keywords for logsw values
	private static final String cfgKeyWordError = "error";
	private static final String cfgKeyWordDebug = "debug";
	private static final String cfgKeyWordWarn  = "warn";

	/**
	 * 10*16*1024*1024 = 167,772,160, the same result as configuring MaxFileLength as 163,840.
	 */
	private static final int defaultMaxFileLength = 10*16*1024*1024;
	private static final int defaultBackupFileNum = 6;

	/**
	 * Current settings, written by initialize and resetConfigure under the class lock and passed
	 * to each writer or to Log4jConfig when that backend is built.
	 */
	private static int	maxFileLength = defaultMaxFileLength;
	private static int	backupFileNum = defaultBackupFileNum;
	private static String	filePath = "";

	private static final String fileError = "taRecord_Error.log";
	private static final String fileDebug = "taRecord_Debug.log";
	private static final String fileWarn  = "taRecord_Warn.log";

	// INFO Logger doesn't use FileWriter
	public static final String fileInfo = "taRecord_Info.log";

	public static final String cfgItemLogType = "logType";

	protected static final int DefaultUnConfLogType = 0;

	protected static final int logType_log4j = 1;

	/**
	 * Compared only against logType_log4j: 1 selects log4j and any other value selects the file
	 * writers. Every logging call reads it to pick its path.
	 */
	protected static int logType = DefaultUnConfLogType;	//0 - default not configured log

	public static synchronized boolean initialize(Configuration config)
	{
		// Later calls change nothing; resetConfigure is the way to apply a new configuration.
		if (isInitialized) return isInitialized;

		// A fresh LogAppenders also clears filePath, so that without a configured path the
		// directory below is derived again instead of a leftover value being kept.
		if ( null == logsw ) {
			logsw = new LogAppenders();
			filePath = null;
		}

		if(null == config)
		{
			maxFileLength = defaultMaxFileLength;
			// With no configuration no writer is created below and log4j is not started, so every
			// level stays off until resetConfigure runs.
			logType = DefaultUnConfLogType;
		}
		else
		{
			try
			{
				// A ConfigurationException from this lookup falls back to the default, whereas
				// BackupNum below uses the lookup that takes a default value.
				maxFileLength = config.getValueInt(cfgDomain, cfgItemMaxFileLength) * 1024;
			}
			catch (ConfigurationException cexp)
			{
				maxFileLength = defaultMaxFileLength;
			}
			backupFileNum = config.getValueInt(cfgDomain, cfgItemBackupNum, defaultBackupFileNum);

			// config should install the log path, otherwise log will be
			// output to the classpath root directory.
			try
			{
				filePath = config.getValue(cfgDomain, cfgItemLogPath);
			}
			catch (ConfigurationException cexp)
			{
				filePath = null;
			}
		}

		// With no configured path the classpath root is used, URL-decoded so escapes such as %20
		// become spaces; if resolving it fails in any way, "./" is used.
		if (null == filePath || filePath.equals(""))
		{
			try
			{
				filePath = URLDecoder.decode(Logger.class.getResource("/").getPath(), "UTF-8");
			}
			catch(Exception expt)
			{
				filePath = "./";
			}
		}
		// Normalised to forward slashes with a trailing slash, e.g. "C:\logs" becomes "C:/logs/",
		// so file names can be appended directly.
		filePath = filePath.replace("\\","/");

		// add "/" to the end of file path;
		if(filePath.lastIndexOf("/") < filePath.length() - 1)
		{
			filePath += "/";
		}

		/* decide where record logs, log4j or stand alone Logger? */
		if (null != config)
		{
			// Only a configuration can select log4j; without one logType keeps the value set
			// above, so config is non-null inside the log4j branch.
			logType = config.getValueInt(cfgDomain, cfgItemLogType, DefaultUnConfLogType);
		}
		/* the detail logsw configure elements are followed in the else condition to be dealt with */

		//get log level
		if (logType == logType_log4j) {

			// Builds a comma-separated level list for Log4jConfig in a fixed order; the trailing
			// comma stays when info is off, so error and warn enabled gives "error,warn,".
			StringBuilder logSw = new StringBuilder();
			if ( config.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordError) )
			{
				logSw.append("error").append(",");
			}

			if ( config.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordDebug) )
			{
				logSw.append("debug").append(",");
			}

			if ( config.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordWarn) )
			{
				logSw.append("warn").append(",");
			}

			if ( config.existValue(cfgDomain, cfgItemLogSW, "info") )
			{
				logSw.append("info");
			}

			// log4j is started only when at least one level is on and size and backup count are
			// positive; otherwise nothing is started, yet log4j-mode calls still go to
			// Log4jDispatcher.
			if ( logSw.toString().length() > 0 && null != filePath && filePath.length() != 0 && maxFileLength > 0 && backupFileNum > 0)	//use log4j
			{
				Log4jDispatcher.start(new Log4jConfig(logSw.toString(), filePath, backupFileNum, maxFileLength, logType, "taLog4jRecord"));
			}
		}
		else if (null != config)
		{
			// File mode creates writers only for error, debug and warn; info has none, so no
			// file-mode method writes info records.
			if ( config.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordError) )
			{
				logsw.errorWriter = LogFileWriter.create(cfgKeyWordError, filePath + fileError, maxFileLength, backupFileNum);
			}

			if ( config.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordDebug) )
			{
				logsw.debugWriter = LogFileWriter.create(cfgKeyWordDebug, filePath + fileDebug, maxFileLength, backupFileNum);
			}

			if ( config.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordWarn) )
			{
				logsw.warnWriter = LogFileWriter.create(cfgKeyWordWarn, filePath + fileWarn, maxFileLength, backupFileNum);
			}
		}

		isInitialized = true;

		return isInitialized;
	}

	public static synchronized Logger getInstance(Configuration config)
	{
		// Only the first call creates the instance and runs initialize with its config; a config
		// passed later is ignored.
		if (log == null)
		{
			log = new Logger();
			initialize(config);
			return log;
		}
		else
		{
			return log;
		}
	}

	public static synchronized Logger getInstance()
	{
		// Passing null means defaults only, so if this is the first call every level stays off.
		return getInstance(null);
	}

	/**
	 * Writes the system properties to each enabled file level. Since no args are given, every lone
	 * '%' in the text is escaped by getFormatMsg.
	 */
	public static void noteProperties()
	{
		Properties props = System.getProperties();
		Logger.appendError(props.toString());
		Logger.appendDebug(props.toString());
		Logger.appendWarn(props.toString());
	}

	/**
	 * Applies a configuration at any time, even before initialize; config must not be null, since
	 * every lookup dereferences it. Settings are derived as in initialize, then the backend is
	 * switched and each per-level writer is kept, replaced or dropped.
	 */
	public static synchronized void resetConfigure(Configuration config)
	{
		// get new value
		int newMaxFileLen;
		try
		{
			newMaxFileLen = config.getValueInt(cfgDomain, cfgItemMaxFileLength) * 1024;
		}
		catch (ConfigurationException cexp)
		{
			newMaxFileLen = defaultMaxFileLength;
		}
		int newBkFileNum = config.getValueInt(cfgDomain, cfgItemBackupNum, defaultBackupFileNum);

		String newFilePath = null;
		// config should install the log path, otherwise log will be
		// output to the classpath root directory.
		try
		{
			newFilePath = config.getValue(cfgDomain, cfgItemLogPath);
		}
		catch (ConfigurationException cexp)
		{
			newFilePath = null;
		}

		if (null == newFilePath || newFilePath.equals(""))
		{
			try
			{
				newFilePath = URLDecoder.decode(Logger.class.getResource("/").getPath(), "UTF-8");
			}
			catch(Exception expt)
			{
				newFilePath = "./";
			}
		}
		newFilePath = newFilePath.replace("\\","/");

		// add "/" to the end of file path;
		if(newFilePath.lastIndexOf("/") < newFilePath.length() - 1)
		{
			newFilePath += "/";
		}
		
		// Compared before filePath is overwritten; a changed path forces every open writer to be
		// reopened in the new directory.
		boolean filePathChanged = !filePath.equals(newFilePath);

		maxFileLength = newMaxFileLen;
		backupFileNum = newBkFileNum;
		filePath = newFilePath;

		// if the log type changes away from log4j, stop log4j first.
		int newLogType = config.getValueInt(cfgDomain, cfgItemLogType, DefaultUnConfLogType);

		// log4j is stopped while logType still holds the old value, the only place the previous
		// type is known.
		if (logType == logType_log4j && newLogType != logType_log4j) {
			Log4jDispatcher.stop();
		}
		// finalize leaves logsw null, so it is rebuilt before any writer field is touched.
		if ( null  == logsw) {
			logsw = new LogAppenders();
		}
		logType = newLogType;

		if (logType == logType_log4j) {	//using log4j
			// The file writers are not used under log4j.
			logsw.close();
			// Same level list as initialize, but restart is used so a running dispatcher takes the
			// new settings.
			StringBuilder logSw = new StringBuilder();
			if ( config.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordError) )
			{
				logSw.append("error").append(",");
			}

			if ( config.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordDebug) )
			{
				logSw.append("debug").append(",");
			}

			if ( config.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordWarn) )
			{
				logSw.append("warn").append(",");
			}

			if ( config.existValue(cfgDomain, cfgItemLogSW, "info") )
			{
				logSw.append("info");
			}

			if ( logSw.toString().length() > 0 && null != filePath && filePath.length() != 0 && maxFileLength > 0 && backupFileNum > 0)	//use log4j
			{
				Log4jDispatcher.restart(new Log4jConfig(logSw.toString(), filePath, backupFileNum, maxFileLength, logType, "taLog4jRecord"));
			}
		} else {
			// get new sw values
			boolean isErrorNew = config.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordError);
			// A writer is dropped when its level is turned off or the path moved; the field is
			// cleared before finalize so a later reader sees the level as off rather than a closed
			// writer. A writer kept for an unchanged level and path keeps the length and backup
			// count it was created with.
			if ( ((isErrorNew == false) || filePathChanged) && (logsw.errorWriter != null ))
			{
				LogFileWriter delObj = logsw.errorWriter;
				logsw.errorWriter = null;
				delObj.finalize();
			}
			// Creates a writer only when the level is on and none is left, so an unchanged level
			// keeps writing to the same file.
			if (isErrorNew  && logsw.errorWriter == null )
			{
				logsw.errorWriter = LogFileWriter.create(cfgKeyWordError, filePath + fileError, maxFileLength, backupFileNum);
			}

			boolean isDebugNew = config.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordDebug);
			if ( ((isDebugNew == false) || filePathChanged) && (logsw.debugWriter != null))
			{
				LogFileWriter delObj = logsw.debugWriter;
				logsw.debugWriter = null;
				delObj.finalize();
			}
			if (isDebugNew &&  logsw.debugWriter == null)
			{
				logsw.debugWriter = LogFileWriter.create(cfgKeyWordDebug, filePath + fileDebug, maxFileLength, backupFileNum);
			}

			boolean isWarnNew = config.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordWarn);
			if ( ((isWarnNew == false) || filePathChanged) && (logsw.warnWriter != null))
			{
				LogFileWriter delObj = logsw.warnWriter;
				logsw.warnWriter = null;
				delObj.finalize();
			}
			if (isWarnNew && (logsw.warnWriter == null) )
			{
				logsw.warnWriter = LogFileWriter.create(cfgKeyWordWarn, filePath + fileWarn, maxFileLength, backupFileNum);
			}
		}

        // Records the system properties in the enabled levels after every reconfiguration, through
        // whichever backend is now active.
        noteProperties();

	}

	public synchronized void updateConfigure(Configuration config)
	{
		resetConfigure(config);
	}

	@Override
	public void finalize()
	{
		// The garbage collector also finalizes an instance already replaced; that leaves the current state alone.
		if (this != log) return;
		// Clearing the singleton and the flag lets the next getInstance create and initialize a
		// new logger.
		log = null;
		isInitialized = false;
		if (null != logsw) logsw.close();
		logsw = null;
		if (logType == logType_log4j) {
			Log4jDispatcher.stop();
		}
	}

	public void error(int errorCode, String format, Object... args)
	{

		if (logType == logType_log4j) {
			// In log4j mode the code is passed as text and the caller is found by findCaller,
			// whatever the call depth.
			Log4jDispatcher.log(String.valueOf(errorCode), getFormatMsg(format, args), findCaller(), null, "ERROR");
			return;
		}else if (logsw == null || logsw.errorWriter == null)
		{
			return;
		}

		// The Throwable is built inside this method, so frame 0 is this method and frame 1 its
		// caller, whose class and method the record names.
		StackTraceElement[] ste = new Throwable().getStackTrace();

		String message;
		if(null != ste && ste.length >= 2)
		{
			// After the date the record reads, for example, "<main> ERROR[7] app.Job:run, failed"
			// followed by \r\n.
			message = messageFormat("ERROR[" + errorCode + "] " , ste[1].getClassName(),ste[1].getMethodName() , format, args);
		}
		else
		{
			message = messageFormat("ERROR[" + errorCode + "] " , "unknown","unknown",format , args);
		}

		logsw.errorWriter.write(message);
	}

	public static void appendError(int errorCode, String format, Object... args)
	{

		if (logType == logType_log4j) {
			Log4jDispatcher.log(String.valueOf(errorCode), getFormatMsg(format, args), findCaller(), null, "ERROR");
			return;
		}else if (logsw == null || logsw.errorWriter == null)
		{
			return;
		}
		// Same steps as the instance error method; frame 1 is the code that called appendError.
		StackTraceElement[] ste = new Throwable().getStackTrace();

		String message;
		if(null != ste && ste.length >= 2)
		{
			message = messageFormat("ERROR[" + errorCode + "] " , ste[1].getClassName(),ste[1].getMethodName() , format, args);
		}
		else
		{
			message = messageFormat("ERROR[" + errorCode + "] " , "unknown","unknown",format , args);
		}

		logsw.errorWriter.write(message);
	}
	public void error(ErrorCodesInf errorcodes, String format, Object... args)
	{
		if (logType == logType_log4j) {
			// The code travels as errorcodes.toString(), both to log4j and in the bracketed prefix
			// of the file record.
			Log4jDispatcher.log(errorcodes.toString(), getFormatMsg(format, args), findCaller(), null, "ERROR");
			return;
		}else if (logsw == null || logsw.errorWriter == null)
		{
			return;
		}
		StackTraceElement[] ste = new Throwable().getStackTrace();

		String message;
		if(null != ste && ste.length >= 2)
		{
			message = messageFormat("ERROR[" + errorcodes.toString() + "] " , ste[1].getClassName(),ste[1].getMethodName() , format, args);
		}
		else
		{
			message = messageFormat("ERROR[" + errorcodes.toString() + "] " , "unknown","unknown",format , args);
		}

		logsw.errorWriter.write(message);
	}

	public static void appendError(ErrorCodesInf errorcodes, String format, Object... args)
	{
		if (logType == logType_log4j) {
			Log4jDispatcher.log(errorcodes.toString(), getFormatMsg(format, args), findCaller(), null, "ERROR");
			return;
		}else if (logsw == null || logsw.errorWriter == null)
		{
			return;
		}
		StackTraceElement[] ste = new Throwable().getStackTrace();

		String message;
		if(null != ste && ste.length >= 2)
		{
			message = messageFormat("ERROR[" + errorcodes.toString() + "] " , ste[1].getClassName(),ste[1].getMethodName() , format, args);
		}
		else
		{
			message = messageFormat("ERROR[" + errorcodes.toString() + "] " , "unknown", "unknown" , format, args);
		}

		logsw.errorWriter.write(message);
	}



	public void error(String format, Object... args)
	{

		if (logType == logType_log4j) {
			// Without a code, the log4j record gets an empty code string and the file record the
			// plain "ERROR " prefix.
			Log4jDispatcher.log("", getFormatMsg(format, args), findCaller(), null, "ERROR");
			return;
		}else if (logsw == null || logsw.errorWriter == null)
		{
			return;
		}

		StackTraceElement[] ste = new Throwable().getStackTrace();

		String message;
		if(null != ste && ste.length >= 2)
		{
			message = messageFormat("ERROR ",ste[1].getClassName(),ste[1].getMethodName(),format,args);
		}
		else
		{
			message = messageFormat("ERROR ", "unknown", "unknown", format, args);
		}
		logsw.errorWriter.write(message);
	}


	public static void appendError(String format, Object... args) {
		if (logType == logType_log4j) {
			Log4jDispatcher.log("", getFormatMsg(format, args), findCaller(), null, "ERROR");
			return;
		}else if (logsw == null || logsw.errorWriter == null)
		{
			return;
		}
		StackTraceElement[] ste = new Throwable().getStackTrace();

		String message;
		if(null != ste && ste.length >= 2)
		{
			message = messageFormat("ERROR ",ste[1].getClassName(),ste[1].getMethodName(),format,args);
		}
		else
		{
			message = messageFormat("ERROR ", "unknown", "unknown", format, args);
		}
		logsw.errorWriter.write(message);
	}

	public static void appendWarn(String format, Object... args) {
		if (logType == logType_log4j) {
			// Warn records go only to warnWriter in file mode and as WARN to log4j.
			Log4jDispatcher.log("", getFormatMsg(format, args), findCaller(), null, "WARN");
			return;
		}else if (logsw == null || logsw.warnWriter == null)
		{
			return;
		}
		StackTraceElement[] ste = new Throwable().getStackTrace();

		String message;
		if(null != ste && ste.length >= 2)
		{
			message = messageFormat("WARN ",ste[1].getClassName(),ste[1].getMethodName(),format,args);
		}
		else
		{
			message = messageFormat("WARN ", "unknown", "unknown", format, args);
		}
		logsw.warnWriter.write(message);		
	}
	
	public static void appendProperties(String format, Object... args) {
		if (logType == logType_log4j) {
			// The same text is sent four times, once per level, so it appears wherever any of
			// those levels is enabled.
			Log4jDispatcher.log("", getFormatMsg(format, args), findCaller(), null, "ERROR");
			Log4jDispatcher.log("", getFormatMsg(format, args), findCaller(), null, "WARN");
			Log4jDispatcher.log("", getFormatMsg(format, args), findCaller(), null, "INFO");
			Log4jDispatcher.log("", getFormatMsg(format, args), findCaller(), null, "DEBUG");
			return;
		}
		// Empty level, class and method give a header like "<main> :, " after the date; no stack
		// lookup is done.
		String message = messageFormat("", "", "", format, args);
		
		// Written to each open file writer; info has none.
		if (logsw != null && logsw.errorWriter != null) {
			logsw.errorWriter.write(message);
		}
		
		if (logsw != null && logsw.debugWriter != null) {
			logsw.debugWriter.write(message);
		}

		if (logsw != null && logsw.warnWriter != null) {
			logsw.warnWriter.write(message);
		}
		

	}

	public void error(Throwable exp, String format, Object... args)
	{

		if (logType == logType_log4j) {
			Log4jDispatcher.log("", getFormatMsg(format, args), findCaller(), exp, "ERROR");
			return;
		}else if (logsw == null || logsw.errorWriter == null)
		{
			return;
		}
		StackTraceElement[] ste = new Throwable().getStackTrace();

		String message = "";
		if(null != ste && ste.length >= 2)
		{
			message = messageFormat("ERROR ",ste[1].getClassName(),ste[1].getMethodName(), format, args);
		}
		else
		{
			message = messageFormat("ERROR ", "unknown","unknown", format, args);
		}
		// The stack trace follows the formatted line, which already ends in \r\n, and gets a
		// trailing \n.
		message += getStackTrace(exp) + "\n";
		logsw.errorWriter.write(message);
	}


	public static void appendError(Throwable exp, String format, Object... args)
	{

		if (logType == logType_log4j) {
			Log4jDispatcher.log("", getFormatMsg(format, args), findCaller(), exp, "ERROR");
			return;
		}else if (logsw == null || logsw.errorWriter == null)
		{
			return;
		}
		StackTraceElement[] ste = new Throwable().getStackTrace();

		String message = "";
		if(null != ste && ste.length >= 2)
		{
			message = messageFormat("ERROR ",ste[1].getClassName(),ste[1].getMethodName(), format, args);
		}
		else
		{
			message = messageFormat("ERROR ", "unknown","unknown", format, args);
		}
		message += getStackTrace(exp) + "\n";
		logsw.errorWriter.write(message);
	}

	public static void appendError(Throwable exp,ErrorCodesInf errorcodes, String format, Object... args)
	{

		if (logType == logType_log4j) {
			Log4jDispatcher.log(errorcodes.toString(), getFormatMsg(format, args), findCaller(), exp, "ERROR");
			return;
		}else if (logsw == null || logsw.errorWriter == null)
		{
			return;
		}
		StackTraceElement[] ste = new Throwable().getStackTrace();

		// the message line and the stack trace are written as two separate records
		String message = "";
		if(null != ste && ste.length >= 2)
		{
			logsw.errorWriter.write(messageFormat("ERROR[" + errorcodes.toString() + "] " ,ste[1].getClassName(),ste[1].getMethodName(), format, args));
		}
		else
		{
			logsw.errorWriter.write(messageFormat("ERROR[" + errorcodes.toString() + "] " , "unknown","unknown", format, args));
		}
		// message is still empty here, so this second record is only the stack trace and a
		// newline, without date, thread or level.
		message += getStackTrace(exp) + "\n";
		logsw.errorWriter.write(message);
	}


	//获取异常的堆栈信息
	private static String getStackTrace(Throwable throwable)
	{
		// printStackTrace into an in-memory writer yields the same text it would print to the
		// console, cause chain included.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		return sw.getBuffer().toString();
	}


	public void debug(String format, Object... args)
	{

		if (logType == logType_log4j) {
			Log4jDispatcher.log("", getFormatMsg(format, args), findCaller(), null, "DEBUG");
			return;
		}else if (logsw == null || logsw.debugWriter == null)
		{
			return;
		}

		StackTraceElement[] ste = new Throwable().getStackTrace();

		String message;
		if(null != ste && ste.length >= 2)
		{
			// Debug uses "DEBUG  " with two spaces.
			message = messageFormat("DEBUG  ", ste[1].getClassName(),ste[1].getMethodName() ,format,args);
		}
		else
		{
			message = messageFormat("DEBUG  ", "unknown", "unknown",format,args);
		}

		logsw.debugWriter.write(message);
	}


	public static void appendDebug(String format, Object... args)
	{
		if (logType == logType_log4j) {
			Log4jDispatcher.log("", getFormatMsg(format, args), findCaller(), null, "DEBUG");
			return;
		}else if (logsw == null || logsw.debugWriter == null)
		{
			return;
		}
		StackTraceElement[] ste = new Throwable().getStackTrace();

		String message;
		if(null != ste && ste.length >= 2)
		{
			message = messageFormat("DEBUG  ", ste[1].getClassName(),ste[1].getMethodName() ,format,args);
		}
		else
		{
			message = messageFormat("DEBUG  ", "unknown", "unknown",format,args);
		}

		logsw.debugWriter.write(message);
	}



	/**
	 * Builds the file-mode line: timestamp from getDate (ending in a space), thread name in angle
	 * brackets, level prefix, class:method, ", " and the getFormatMsg text.
	 */
	private static String messageFormat(String logLevel,String className,String methodName,String format,Object... args)
	{
		StringBuilder message = new StringBuilder(256);
		message.append(getDate());
		message.append("<").append(Thread.currentThread().getName()).append("> ").append(logLevel).append(className)
			.append(":").append(methodName).append(", ");
		message.append(getFormatMsg(format, args));
		return message.toString();
	}


	private static String getFormatMsg(String format,Object... args)
	{
		StringBuffer pattern = new StringBuffer(256);
		int i=0;
		while((i = pattern.indexOf("%",i)) >= 0)
		{
			if(pattern.charAt(i+1) == '%')
			{
				i+=2;
				continue;
			}
			else
			{
				pattern.insert(i, '%');
				i+=2;
			}
		}

		pattern.append(format);

		// escape surplus '%' and replace byte arrays / sign request ids in %s arguments
		int k=0;
		// Walks each '%' so String.format does not fail on stray percent signs: "%%" is skipped, a
		// '%' with no argument left or at the very end is doubled, and any other '%' counts as one
		// conversion taking the next argument. Example: "%s done 100%" with one argument takes
		// "job" for %s, doubles the last '%', and formats to "job done 100%".
		i=0;
		while((i = pattern.indexOf("%", i)) >= 0)
		{
			if(pattern.length()> i+1 && pattern.charAt(i+1) == '%')
			{
				i+=2;
			}
			else
			{
				// A lone '%' at the very end has no conversion and is escaped too.
				if(k>=args.length || pattern.length() <= i+1)
				{
					pattern.insert(i, '%');
					i+=2;
				}
				else
				{
					switch(pattern.charAt(i+1))
					{
					case 's':
					{
						// A byte[] argument for %s becomes "[HEX:" plus Forms.byteToHexString
						// output plus "]"; the replacement is stored in args, the array
						// String.format reads and, when an explicit array was passed, the caller's
						// own array.
						if(args[k] instanceof byte[])
						{
							args[k] = "[HEX:" + Forms.byteToHexString((byte[])args[k]) + "]";
						}

						if(args[k] instanceof java.lang.String)
						{
							// A string starting with "tassSignPre##" is split on '|' and only its
							// second field is shown, e.g. "tassSignPre##a|r42|b" prints as
							// "<requestId = r42>"; with no '|' it is left as is.
							if(((String)args[k]).startsWith("tassSignPre##"))
							{
								String[] tempStr = ((String)args[k]).split("\\|");
								if(tempStr.length >=2)
								{
									args[k]  = "<requestId = " + tempStr[1] + ">";
								}
							}
						}
					}
					// The 's' case has no break and falls through here, so every conversion, %s
					// included, consumes one argument and moves past its '%'.
					default:
						k++;
						i++;
						break;
					}
				}
			}
		}

		// File records get a CRLF line end; log4j messages get none.
		if (logType != logType_log4j)
		{
			pattern.append("\r\n");
		}

		String record;
		try
		{
			// A conversion letter Formatter does not know, such as %q, makes the escaped pattern
			// itself the record, doubled percent signs included and arguments not applied.
			record = String.format(pattern.toString(), args);
		}
		catch(UnknownFormatConversionException e)
		{
			record = pattern.toString();
		}

		return record;

	}

    /**
     * Shared formatter; its pattern ends in a space that separates the time from the thread name.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
	static String getDate()
	{
		Date dt = new Date();
		// SimpleDateFormat is not thread-safe and all threads share this one.
		synchronized (dateFormat) {
			return dateFormat.format(dt);
		}
	}

    private static StackTraceElement findCaller() {
        // Scans from the innermost frame and returns the first one outside Logger, Log4jDispatcher
        // and the log4j library, so the reported caller is application code at any call depth; a
        // call made through noteProperties skips noteProperties too. Returns null when no such
        // frame exists.
        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        if (null == stackTrace || stackTrace.length < 2) {
            return null;
        }
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().equals(Logger.class.getName())) {
                continue;
            }
            if (element.getClassName().equals(Log4jDispatcher.class.getName())) {
                continue;
            }
            if (element.getClassName().startsWith("org.apache.logging.log4j")) {
                continue;
            }
            return element;
        }

        return null;
    }

}
