/*
 * Appends timestamped, level-filtered lines to javascript.log in a given directory and rotates the
 * file into gzip backups once its counted size reaches 10 MB. One ReentrantLock guards writing,
 * rotation, enable toggling and closing. Reentrancy matters because log is called again from
 * inside locked sections such as rotation. Rotation drops .5.gz, shifts .1.gz to .4.gz up one
 * slot, compresses the current file into .1.gz and reopens an empty file. logScriptExecution
 * records script runs at INFO or ERROR by outcome, and getRecentLogs reads back the tail of the
 * current file.
 */
package de.lorvarex.app.logging;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

public class ScriptLogger {
    
    /**
     * A message is written when its value is at least the current level's value; with the level
     * set to OFF, all four message levels fall below that threshold.
     */
    public enum Level {
        DEBUG(0),
        INFO(1),
        WARN(2),
        ERROR(3),
        OFF(4);
        
        private final int value;
        
        Level(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
    }
    
    private final String logDirectory;
    private final String logFileName;
    private final long maxFileSize;
    private final int maxBackupFiles;
    private Level currentLevel;
    private boolean enabled;
    private PrintWriter writer;
    /**
     * Counts characters of written lines rather than encoded bytes, seeded from the file's real
     * size when it is opened; it only drives the rotation check.
     */
    private long currentFileSize;
    private final ReentrantLock lock;
    private final DateTimeFormatter formatter;
    
    public ScriptLogger(String logDirectory, boolean enabled, Level level) {
        this.logDirectory = logDirectory;
        this.logFileName = "javascript.log";
        this.maxFileSize = 10 * 1024 * 1024; // 10 MB
        this.maxBackupFiles = 5;
        this.currentLevel = level;
        this.enabled = enabled;
        this.lock = new ReentrantLock();
        this.formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        
        // A logger created disabled opens nothing until setEnabled(true).
        if (enabled) {
            initializeLogger();
        }
    }
    
    private void initializeLogger() {
        try {
            // Create log directory if it doesn't exist
            Path logDir = Paths.get(logDirectory);
            if (!Files.exists(logDir)) {
                Files.createDirectories(logDir);
            }
            
            // Get current file size
            Path logFile = Paths.get(logDirectory, logFileName);
            if (Files.exists(logFile)) {
                currentFileSize = Files.size(logFile);
            } else {
                currentFileSize = 0;
            }
            
            // Open writer
            writer = new PrintWriter(new BufferedWriter(new FileWriter(logFile.toFile(), true)), true);
            // Written only from the constructor path. When called through setEnabled, enabled is
            // still false here, so shouldLog drops this line.
            log(Level.INFO, "JavaScript logger initialized");
            
        } catch (IOException e) {
            System.err.println("[ScriptLogger] Failed to initialize: " + e.getMessage());
            // The writer stays null, which setEnabled checks to detect the failure.
            enabled = false;
        }
    }
    
    public void setEnabled(boolean enabled) {
        lock.lock();
        try {
            // Only real transitions open or close the file; setting the same value again just
            // reassigns the flag.
            if (enabled && !this.enabled) {
                initializeLogger();
                // A failed start leaves no writer, and the logger stays disabled.
                if (writer == null) return;
            } else if (!enabled && this.enabled) {
                closeLogger();
            }
            this.enabled = enabled;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Not locked; the new threshold applies from the next shouldLog check.
     */
    public void setLevel(Level level) {
        this.currentLevel = level;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public Level getLevel() {
        return currentLevel;
    }
    
    public void debug(String message, Object... args) {
        log(Level.DEBUG, message, args);
    }
    
    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }
    
    public void warn(String message, Object... args) {
        log(Level.WARN, message, args);
    }
    
    public void error(String message, Object... args) {
        log(Level.ERROR, message, args);
    }
    
    /**
     * The header line and the stack trace are written under separate lock holds, so lines from
     * other threads can fall between them. The trace is also not added to currentFileSize.
     */
    public void error(String message, Throwable throwable) {
        if (!shouldLog(Level.ERROR)) {
            return;
        }
        
        log(Level.ERROR, message);
        lock.lock();
        try {
            if (writer != null) {
                throwable.printStackTrace(writer);
                writer.flush();
            }
        } finally {
            lock.unlock();
        }
    }
    
    private void log(Level level, String message, Object... args) {
        if (!shouldLog(level)) {
            return;
        }
        
        // Formatting happens only with arguments, so a bare message containing "%" is written
        // unchanged.
        String formattedMessage = args.length > 0 ? String.format(message, args) : message;
        String logLine = String.format("[%s] [%s] %s%n",
            LocalDateTime.now().format(formatter),
            level.name(),
            formattedMessage
        );
        
        lock.lock();
        try {
            if (writer != null) {
                writer.print(logLine);
                writer.flush();
                
                // Rotation is checked after the write, so the file can pass 10 MB by up to one
                // line.
                currentFileSize += logLine.length();
                
                // Check if rotation is needed
                if (currentFileSize >= maxFileSize) {
                    // Reentrant locking lets rotateLog's own log call reacquire the lock held
                    // here.
                    rotateLog();
                }
            }
            
            // Also print to console for debug and error levels
            if (level == Level.DEBUG || level == Level.ERROR) {
                // The console echo does not depend on the writer, so DEBUG and ERROR lines still
                // print when no file is open.
                System.out.print(logLine);
            }
        } finally {
            lock.unlock();
        }
    }
    
    private boolean shouldLog(Level level) {
        return enabled && level.getValue() >= currentLevel.getValue();
    }
    
    private void rotateLog() {
        try {
            // Closing first flushes buffered text, so the compressed copy holds every written
            // line.
            closeLogger();
            
            Path currentLog = Paths.get(logDirectory, logFileName);
            
            // Delete oldest backup if max files reached
            Path oldestBackup = Paths.get(logDirectory, logFileName + "." + maxBackupFiles + ".gz");
            if (Files.exists(oldestBackup)) {
                Files.delete(oldestBackup);
            }
            
            // Rename existing backups
            for (int i = maxBackupFiles - 1; i >= 1; i--) {
                Path from = Paths.get(logDirectory, logFileName + "." + i + ".gz");
                Path to = Paths.get(logDirectory, logFileName + "." + (i + 1) + ".gz");
                if (Files.exists(from)) {
                    Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            
            // Compress current log to .gz
            Path backupLog = Paths.get(logDirectory, logFileName + ".1.gz");
            // With maxBackupFiles 5, the shift above has already freed .1.gz for this copy.
            compressFile(currentLog, backupLog);
            
            // Delete original log
            Files.delete(currentLog);
            
            // Create new log file
            currentFileSize = 0;
            // If an IOException happens before this point, writer stays null and later lines reach
            // only the console echo until rotation or re-enabling succeeds.
            writer = new PrintWriter(new BufferedWriter(
                new FileWriter(currentLog.toFile(), true)), true);
            
            log(Level.INFO, "Log rotated - new file created");
            
        } catch (IOException e) {
            System.err.println("[ScriptLogger] Failed to rotate log: " + e.getMessage());
        }
    }
    
    private void compressFile(Path source, Path target) throws IOException {
        try (FileInputStream fis = new FileInputStream(source.toFile());
             FileOutputStream fos = new FileOutputStream(target.toFile());
             GZIPOutputStream gzipOS = new GZIPOutputStream(fos)) {
            
            // try-with-resources closes the GZIP stream before its file stream, so the gzip
            // trailer is written before the file is closed.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                gzipOS.write(buffer, 0, len);
            }
        }
    }
    
    private void closeLogger() {
        // Nulling the writer makes repeated closes harmless and stops log from writing to the
        // file.
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }
    
    /**
     * Leaves enabled unchanged, so later DEBUG and ERROR calls still print to the console.
     */
    public void close() {
        lock.lock();
        try {
            closeLogger();
        } finally {
            lock.unlock();
        }
    }
    
    public void logScriptExecution(String actionName, String nodeId, String trigger, String value, boolean success, String result) {
        // Level filtering happens in log, so ERROR results are still dropped when the threshold is
        // OFF.
        if (!enabled) {
            return;
        }
        
        Level level = success ? Level.INFO : Level.ERROR;
        log(level, "Script: %s | Node: %s | Trigger: %s | Value: %s | Success: %s | Result: %s",
            actionName, nodeId, trigger, value, success, result);
    }
    
    public String getRecentLogs(int lines) {
        Path logFile = Paths.get(logDirectory, logFileName);
        if (!Files.exists(logFile)) {
            return "No logs available";
        }
        
        try {
            List<String> allLines = Files.readAllLines(logFile);
            // Only the current file is read, not the backups. With 100 lines and a request for 20,
            // start is 80; a request larger than the file returns every line.
            int start = Math.max(0, allLines.size() - lines);
            List<String> recentLines = allLines.subList(start, allLines.size());
            return String.join("\n", recentLines);
        } catch (IOException e) {
            return "Error reading logs: " + e.getMessage();
        }
    }
}
