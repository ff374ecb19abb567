/*
 * Tests the static Logger against files in a temporary directory: the record format for each
 * level, size-based rolling with numbered backups, moving and stopping writers through
 * resetConfigure, and writing through log4j when logType=1. Each configuration is an INI file with
 * a [LOGGER] section made by config. Logger state is cleared before each test; after each test the
 * writers are closed and the state cleared again.
 */
package cn.torbenia.logger;

import cn.torbenia.configuration.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LoggerTest {

    /**
     * A timestamp with milliseconds, a non-empty field in angle brackets and a space: the prefix
     * every record line must start with.
     */
    private static final String DATED = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} <.+?> ";

    @TempDir
    Path dir;

    private Configuration config(String items) throws Exception {
        // A new file per call, so a second configuration in one test does not overwrite the first.
        Path ini = Files.createTempFile(dir, "logger", ".ini");
        Files.writeString(ini, "[LOGGER]\n" + items + "\n");
        return Configuration.getInstance(ini.toString());
    }

    private static List<String> lines(Path file) throws Exception {
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    // Logger.finalize() clears the shared static state, and the JVM calls it again when a dropped
    // instance is collected, which would clear the next one's: finalized instances stay reachable.
    private static final List<Logger> finalized = new ArrayList<>();

    private static void clear() {
        // The no-argument getInstance gives the current instance, which is finalized directly and
        // then kept in the list.
        Logger old = Logger.getInstance();
        finalized.add(old);
        old.finalize();
    }

    // Another class may have initialized the static Logger already; start from a clean one.
    @BeforeEach
    void reset() {
        clear();
    }

    // Closes the writers (and log4j) through the Logger's own API, then clears its state.
    @AfterEach
    void close() throws Exception {
        // An empty logsw names no level, so no writer stays in use.
        Logger.resetConfigure(config("logsw=\nlogPath=" + dir));
        clear();
    }

    @Test
    void writesDatedRecordsPerLevelAndRollsBySize() throws Exception {
        // Error, debug and warn are on; MaxFileLength=1 and BackupNum=2 set up the rolling checks
        // below.
        Logger log = Logger.getInstance(config("logsw=error,debug,warn\nlogPath=" + dir + "\nMaxFileLength=1\nBackupNum=2"));
        Logger.appendError(5, "code %s", "e1");
        // The trailing % has no argument and is printed as is: "instance 9%".
        log.error("instance %d%", 9);
        // A byte array argument is printed in hex: bytes 1 and 0xAB give [HEX:01AB].
        Logger.appendDebug("debug %s", new byte[] {1, (byte) 0xAB});
        log.debug("instance debug");
        Logger.appendWarn("warn");

        // Records name the calling class and method, then a comma and a space, before the message.
        String caller = getClass().getName() + ":writesDatedRecordsPerLevelAndRollsBySize, ";
        List<String> error = lines(dir.resolve("taRecord_Error.log"));
        // Static and instance calls of one level write to the same file: two error records.
        assertEquals(2, error.size());
        // The code argument 5 appears in brackets after the level.
        assertTrue(error.get(0).matches(DATED + "ERROR\\[5\\] " + caller + "code e1"), error.get(0));
        assertTrue(error.get(1).matches(DATED + "ERROR " + caller + "instance 9%"), error.get(1));
        List<String> debug = lines(dir.resolve("taRecord_Debug.log"));
        assertTrue(debug.get(0).matches(DATED + "DEBUG  " + caller + "debug \\[HEX:01AB\\]"), debug.get(0));
        assertTrue(debug.get(1).endsWith("instance debug"));
        assertTrue(lines(dir.resolve("taRecord_Warn.log")).get(0).matches(DATED + "WARN " + caller + "warn"));

        // MaxFileLength is in KiB: 1 rolls past 1024 bytes, keeping BackupNum=2 backups.
        for (int i = 0; i < 40; i++)
            Logger.appendError("record %d", i);
        // After 40 more records the current file is at most 1024 bytes and ends with the newest
        // one, and exactly the backups .1 and .2 exist.
        assertTrue(Files.size(dir.resolve("taRecord_Error.log")) <= 1024);
        assertTrue(lines(dir.resolve("taRecord_Error.log")).get(lines(dir.resolve("taRecord_Error.log")).size() - 1).endsWith("record 39"));
        assertTrue(Files.exists(dir.resolve("taRecord_Error.log.1")));
        assertTrue(Files.exists(dir.resolve("taRecord_Error.log.2")));
        assertFalse(Files.exists(dir.resolve("taRecord_Error.log.3")));
        // Rolling the error file leaves the debug file at its two records.
        assertEquals(2, lines(dir.resolve("taRecord_Debug.log")).size());
    }

    @Test
    void resetConfigureMovesAndStopsWriters() throws Exception {
        Path a = dir.resolve("a"), b = dir.resolve("b");
        Logger.getInstance(config("logsw=error,debug\nlogPath=" + a));
        Logger.resetConfigure(config("logsw=error,warn\nlogPath=" + b));
        Logger.appendError("moved");
        Logger.appendDebug("stopped");
        Logger.appendWarn("started");

        // The files under a were created at start, but after the move nothing more goes to them.
        assertEquals(0, Files.size(a.resolve("taRecord_Error.log")));
        assertEquals(0, Files.size(a.resolve("taRecord_Debug.log")));
        // Debug is not in the new logsw, so no debug file is made under b.
        assertFalse(Files.exists(b.resolve("taRecord_Debug.log")));
        assertTrue(lines(b.resolve("taRecord_Error.log")).stream().anyMatch(l -> l.endsWith(", moved")));
        assertTrue(lines(b.resolve("taRecord_Warn.log")).stream().anyMatch(l -> l.endsWith(", started")));

        // An empty logPath means the classpath root, as in initialize.
        Path root = Path.of(Logger.class.getResource("/").toURI()).resolve("taRecord_Error.log");
        try {
            Logger.resetConfigure(config("logsw=error\nlogPath="));
            Logger.appendError("at the root");
            assertTrue(lines(root).stream().anyMatch(l -> l.endsWith(", at the root")));
        } finally {
            Files.deleteIfExists(root);
        }
    }

    @Test
    void logTypeOneWritesThroughLog4jIntoRollingFiles() throws Exception {
        // logType=1 makes log4j write files named taLog4jRecord_ per level, with the same size and
        // backup limits.
        Logger log = Logger.getInstance(config("logType=1\nlogsw=error,warn\nlogPath=" + dir + "\nMaxFileLength=1\nBackupNum=2"));
        log.error(7, "via %s", "log4j");
        Logger.appendWarn("warned");
        Logger.appendDebug("debug is off");

        Path errorFile = dir.resolve("taLog4jRecord_Error.log");
        String caller = getClass().getName() + ":logTypeOneWritesThroughLog4jIntoRollingFiles, ";
        List<String> error = lines(errorFile);
        // Exactly one error record, with code 7 in brackets, in the same format as the Logger's
        // own files.
        assertEquals(1, error.size());
        assertTrue(error.get(0).matches(DATED + "ERROR\\[7\\] " + caller + "via log4j"), error.get(0));
        assertTrue(lines(dir.resolve("taLog4jRecord_Warn.log")).get(0).matches(DATED + "WARN " + caller + "warned"));
        // Debug is not switched on, so log4j creates no debug file.
        assertFalse(Files.exists(dir.resolve("taLog4jRecord_Debug.log")));

        for (int i = 0; i < 40; i++)
            Logger.appendError("record %d", i);
        // Forty records roll past 1 KiB; two backups are kept, no third, and the current file ends
        // with the newest record.
        assertTrue(Files.exists(dir.resolve("taLog4jRecord_Error.log.1")));
        assertTrue(Files.exists(dir.resolve("taLog4jRecord_Error.log.2")));
        assertFalse(Files.exists(dir.resolve("taLog4jRecord_Error.log.3")));
        assertTrue(lines(errorFile).get(lines(errorFile).size() - 1).endsWith("record 39"));
    }
}
