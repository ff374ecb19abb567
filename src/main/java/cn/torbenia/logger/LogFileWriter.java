package cn.torbenia.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Appends the records of one log level to one file. When a record would take the file past
 * maxFileLength bytes, the file rolls over: file.1 becomes file.2 and so on up to file.backupNum
 * (the oldest, dropped), the file itself becomes file.1 and a new empty file is started.
 */
public class LogFileWriter
{
	private final String level;
	private final File file;
	private final int maxFileLength;
	private final int backupNum;

	private OutputStream out = null;
	private long length = 0;

	private LogFileWriter(String level, File file, int maxFileLength, int backupNum)
	{
		this.level = level;
		this.file = file;
		this.maxFileLength = maxFileLength;
		this.backupNum = backupNum;
	}

	/**
	 * Opens (appending) or creates the file and its directory. Returns null when the file cannot
	 * be opened, which leaves the level off.
	 */
	public static LogFileWriter create(String level, String filePath, int maxFileLength, int backupNum)
	{
		LogFileWriter writer = new LogFileWriter(level, new File(filePath), maxFileLength, backupNum);
		try
		{
			writer.open();
		}
		catch (IOException e)
		{
			System.err.println("Failed to open " + level + " log file <" + filePath + ">: " + e.getMessage());
			return null;
		}
		return writer;
	}

	private void open() throws IOException
	{
		File dir = file.getAbsoluteFile().getParentFile();
		if (null != dir && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
		{
			throw new IOException("cannot create directory <" + dir + ">");
		}
		out = new FileOutputStream(file, true);
		length = file.length();
	}

	/**
	 * Appends the record as it is (Logger ends its records itself). A writer already closed by
	 * finalize drops the record.
	 */
	public synchronized void write(String message)
	{
		if (null == out || null == message)
		{
			return;
		}
		byte[] record = message.getBytes(StandardCharsets.UTF_8);
		try
		{
			// A record longer than maxFileLength on its own still goes into a fresh file.
			if (maxFileLength > 0 && length > 0 && length + record.length > maxFileLength)
			{
				rollOver();
			}
			out.write(record);
			out.flush();
			length += record.length;
		}
		catch (IOException e)
		{
			System.err.println("Failed to write " + level + " log file <" + file + ">: " + e.getMessage());
		}
	}

	private void rollOver() throws IOException
	{
		out.close();
		out = null;
		String name = file.getPath();
		if (backupNum > 0)
		{
			new File(name + "." + backupNum).delete();
			for (int i = backupNum - 1; i >= 1; i--)
			{
				File older = new File(name + "." + i);
				if (older.exists())
				{
					older.renameTo(new File(name + "." + (i + 1)));
				}
			}
			file.renameTo(new File(name + ".1"));
		}
		// Without backups, or when the rename failed, the file starts again empty.
		out = new FileOutputStream(file, false);
		length = 0;
	}

	/**
	 * Closes the file; later writes are dropped.
	 */
	@Override
	public synchronized void finalize()
	{
		if (null == out)
		{
			return;
		}
		try
		{
			out.close();
		}
		catch (IOException e)
		{
			// nothing more can be done with the file
		}
		out = null;
	}
}
