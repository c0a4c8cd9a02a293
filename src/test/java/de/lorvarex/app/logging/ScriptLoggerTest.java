/*
 * Exercises ScriptLogger against real files in a temporary directory: level filtering, switching
 * the level and the enabled flag at runtime, and size-based rotation into numbered gzip backups.
 * The static block creates the directory and points opcua.config.dir at a subfolder before any
 * logger exists. Each test writes into its own subdirectory and closes the logger before reading,
 * so every line it expects has reached the file.
 */
package de.lorvarex.app.logging;

import de.lorvarex.app.logging.ScriptLogger.Level;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.*;

class ScriptLoggerTest {
    private static final Path TMP;

    static {
        try {
            TMP = Files.createTempDirectory("scriptlog");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("opcua.config.dir", TMP.resolve("config").toString());
    }

    /**
     * Decompresses a whole backup into one string using the platform charset, which is enough for
     * the ASCII-only lines these tests write.
     */
    private static String gz(Path file) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void levelFilterAndEnabling() throws Exception {
        Path dir = TMP.resolve("level");
        ScriptLogger log = new ScriptLogger(dir.toString(), true, Level.WARN);
        log.debug("d1");
        log.info("i1");
        log.warn("w1 %d", 5);
        // A message with no arguments must come out verbatim, because a lone trailing percent sign
        // would make String.format throw.
        log.error("e1 100%");
        log.setLevel(Level.OFF);
        log.error("e2");
        log.setLevel(Level.DEBUG);
        log.debug("d2");
        log.close();
        String text = Files.readString(dir.resolve("javascript.log"));
        assertTrue(text.contains("[WARN] w1 5") && text.contains("[ERROR] e1 100%") && text.contains("[DEBUG] d2"), text);
        // The startup "initialized" line is absent too, which shows that it is logged at a level
        // the WARN threshold filters out.
        assertFalse(text.contains("d1") || text.contains("i1") || text.contains("e2") || text.contains("initialized"), text);

        Path offDir = TMP.resolve("off");
        ScriptLogger off = new ScriptLogger(offDir.toString(), false, Level.DEBUG);
        off.error("x");
        // While disabled the logger creates no directory at all; the log file only appears after
        // setEnabled(true).
        assertFalse(Files.exists(offDir));
        off.setEnabled(true);
        off.info("y");
        off.close();
        assertTrue(Files.readString(offDir.resolve("javascript.log")).contains("[INFO] y"));
    }

    @Test
    void rotatesAt10MbIntoGzBackups() throws Exception {
        Path dir = TMP.resolve("rot");
        ScriptLogger log = new ScriptLogger(dir.toString(), true, Level.INFO);
        String chunk = "x".repeat(100_000);
        // 105 lines of ~100 KB pass 10 MB, so 215 lines rotate twice
        for (int i = 0; i < 215; i++) {
            log.info(chunk + "#" + i + "#");
        }
        log.close();
        String newest = gz(dir.resolve("javascript.log.1.gz"));
        String older = gz(dir.resolve("javascript.log.2.gz"));
        // Two rotations make exactly two backups, and .1 holds the newest one because older
        // backups move up a number on each rotation.
        assertFalse(Files.exists(dir.resolve("javascript.log.3.gz")));
        // The first backup holds the startup line and entries #0# to #104#, which together pass 10
        // MB.
        assertTrue(older.contains("JavaScript logger initialized") && older.contains("#0#") && older.contains("#104#"));
        // Starting with "[" shows that a backup begins on an entry boundary; the "Log rotated"
        // marker opens each new file.
        assertTrue(newest.startsWith("[") && newest.contains("Log rotated") && newest.contains("#105#") && newest.contains("#209#"));
        assertFalse(newest.contains("#104#"));
        String current = Files.readString(dir.resolve("javascript.log"));
        assertTrue(current.contains("Log rotated") && current.contains("#214#") && !current.contains("#209#"));
        // Only entries #210# to #214# remain in the live file, about 500 KB in all, well below the
        // 1 MB bound.
        assertTrue(Files.size(dir.resolve("javascript.log")) < 1_000_000);
    }
}
