/*
 * Loads and saves the application settings as an indented JSON object at a fixed config path. On
 * each load it first copies a settings.json from the working directory into that path if none
 * exists there yet. load reads the file as a loose map, accepts older key spellings, fills absent
 * keys from Settings.defaults(), and hashes a plaintext REST password when no hash is stored. save
 * writes the newer key names, so a file it wrote is read directly on the next load. The private
 * converters turn loosely typed JSON values into strings, booleans and ints.
 */
package de.lorvarex.app.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SettingsService {
    private static final Path FILE = AppPaths.configFile("settings.json");
    /**
     * Resolved once, when the class is loaded, against the working directory at that moment.
     */
    private static final Path LEGACY_CWD_FILE = Path.of("settings.json").toAbsolutePath().normalize();

    private final ObjectMapper om = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    public Path getFile() {
        return FILE;
    }

    public Settings load() {
        AppPaths.ensureConfigDirectory();
        // Migration must run before the existence check below, so a legacy file copied here is
        // read in this same call.
        migrateLegacySettingsIfNeeded();
        if (!Files.exists(FILE)) return Settings.defaults();
        try {
            // Parse as raw Map so older formats can still be read
            Map<String, Object> m = om.readValue(Files.readString(FILE), Map.class);
            Settings defaults = Settings.defaults();
            
            // "Endpoint" wins over "endpoint", which wins over the default; the inner getOrDefault
            // is evaluated first either way.
            String endpoint = (String) m.getOrDefault("Endpoint", m.getOrDefault("endpoint", defaults.endpoint()));
            // An absent or null httpEnabled counts as true.
            boolean httpEnabled = m.containsKey("httpEnabled") ? bool(m.get("httpEnabled"), true) : true;
            
            // Migration logic for port
            int httpPort = intValue(m.get("httpPort"), defaults.httpPort());
            if (!m.containsKey("httpPort")) {
                // Try to take the port from an old httpUrl / Host / host value
                Object oldUrl = m.getOrDefault("httpUrl", m.getOrDefault("Host", m.get("host")));
                try {
                    String url = (oldUrl == null) ? "" : String.valueOf(oldUrl);
                    if (url.contains(":")) {
                        String portStr = url.substring(url.lastIndexOf(":") + 1).replace("/", "");
                        httpPort = Integer.parseInt(portStr);
                    }
                } catch (Exception ignored) {}
            }
            
            // Any stored host string is ignored; host is always rebuilt from the resolved port.
            String host = "http://localhost:" + httpPort;

            boolean httpsEnabled = bool(m.getOrDefault("httpsEnabled", defaults.httpsEnabled()), defaults.httpsEnabled());
            int httpsPort = intValue(m.get("httpsPort"), defaults.httpsPort());
            String keystorePath = string(m.getOrDefault("keystorePath", defaults.keystorePath()));
            String keystorePassword = string(m.getOrDefault("keystorePassword", defaults.keystorePassword()));
            String keystoreType = string(m.getOrDefault("keystoreType", defaults.keystoreType()));
            
            boolean loggingEnabled = bool(m.getOrDefault("scriptLoggingEnabled", defaults.scriptLoggingEnabled()), defaults.scriptLoggingEnabled());
            String logLevel = string(m.getOrDefault("scriptLogLevel", defaults.scriptLogLevel()));
            String logDir = string(m.getOrDefault("scriptLogDirectory", defaults.scriptLogDirectory()));
            // Blank log directories, and any path containing ".opcua-gui", fall back to the
            // default directory.
            if (logDir == null || logDir.isBlank() || logDir.contains(".opcua-gui")) {
                logDir = defaults.scriptLogDirectory();
            }
            
            boolean configEncryptionEnabled = bool(m.getOrDefault("configEncryptionEnabled", defaults.configEncryptionEnabled()), defaults.configEncryptionEnabled());
            String configEncryptionPassword = string(m.getOrDefault("configEncryptionPassword", defaults.configEncryptionPassword()));

            boolean restAuthEnabled = bool(m.getOrDefault("restAuthEnabled", defaults.restAuthEnabled()), defaults.restAuthEnabled());
            String restAuthUser = string(m.getOrDefault("restAuthUser", defaults.restAuthUser()));
            String restAuthPasswordHash = string(m.getOrDefault("restAuthPasswordHash", defaults.restAuthPasswordHash()));
            String plainRestPassword = string(m.get("restAuthPassword"));
            // A plaintext restAuthPassword is used only when no hash is stored. save never writes
            // the plaintext, so the next save keeps only the hash.
            if ((restAuthPasswordHash == null || restAuthPasswordHash.isBlank()) && plainRestPassword != null && !plainRestPassword.isBlank()) {
                restAuthPasswordHash = ConfigSecurity.hashPassword(plainRestPassword);
            }

            // A blank or missing user becomes "admin", and a null hash becomes an empty string.
            return new Settings(
                endpoint,
                host,
                httpEnabled,
                httpPort,
                httpsEnabled,
                httpsPort,
                keystorePath,
                keystorePassword,
                keystoreType,
                loggingEnabled,
                logLevel,
                logDir,
                configEncryptionEnabled,
                configEncryptionPassword,
                restAuthEnabled,
                restAuthUser != null && !restAuthUser.isBlank() ? restAuthUser : "admin",
                restAuthPasswordHash == null ? "" : restAuthPasswordHash
            );
        } catch (Exception e) {
            // Any failure in parsing or conversion is printed and yields defaults, so callers
            // cannot tell a broken file from a missing one.
            System.err.println("Error loading settings from " + FILE + ": " + e.getMessage());
            e.printStackTrace();
            return Settings.defaults();
        }
    }

    /**
     * The LinkedHashMap keeps the keys in this fixed order in the file. Writing httpPort means a
     * later load skips the URL port migration. configDirectory is written for reference but load
     * never reads it. The existing file is overwritten.
     */
    public void save(Settings s) throws IOException {
        AppPaths.ensureConfigDirectory();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Endpoint", s.endpoint());
        m.put("httpEnabled", s.httpEnabled());
        m.put("httpPort", s.httpPort());
        m.put("httpsEnabled", s.httpsEnabled());
        m.put("httpsPort", s.httpsPort());
        m.put("keystorePath", s.keystorePath());
        m.put("keystorePassword", s.keystorePassword());
        m.put("keystoreType", s.keystoreType());
        m.put("scriptLoggingEnabled", s.scriptLoggingEnabled());
        m.put("scriptLogLevel", s.scriptLogLevel());
        m.put("scriptLogDirectory", s.scriptLogDirectory());
        m.put("configDirectory", AppPaths.configDirectory().toString());
        m.put("configEncryptionEnabled", s.configEncryptionEnabled());
        m.put("configEncryptionPassword", s.configEncryptionPassword());
        m.put("restAuthEnabled", s.restAuthEnabled());
        m.put("restAuthUser", s.restAuthUser());
        m.put("restAuthPasswordHash", s.restAuthPasswordHash());
        // Do not persist restAuthPassword (plaintext)
        Files.writeString(FILE, om.writeValueAsString(m));
    }

    /**
     * Runs only while the config file is absent. The equals check avoids copying a file onto
     * itself when the working directory is the config directory. Any failure is printed and
     * loading continues.
     */
    private void migrateLegacySettingsIfNeeded() {
        try {
            if (Files.exists(FILE)) return;
            if (Files.exists(LEGACY_CWD_FILE) && !LEGACY_CWD_FILE.equals(FILE)) {
                Files.createDirectories(FILE.getParent());
                Files.copy(LEGACY_CWD_FILE, FILE);
                System.out.println("[Config] Migrated settings.json to " + FILE);
            }
        } catch (Exception e) {
            System.err.println("[Config] Legacy settings migration skipped: " + e.getMessage());
        }
    }

    private String string(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Non-Boolean values go through Boolean.parseBoolean, so "TRUE" gives true while "yes" or "1"
     * give false rather than the fallback.
     */
    private boolean bool(Object v, boolean fallback) {
        if (v == null) return fallback;
        if (v instanceof Boolean b) return b;
        return Boolean.parseBoolean(String.valueOf(v));
    }

    /**
     * Numbers are truncated (8080.9 gives 8080), text is parsed, and unparsable text returns the
     * fallback.
     */
    private int intValue(Object v, int fallback) {
        if (v == null) return fallback;
        if (v instanceof Number n) return n.intValue();
        try {
            return Integer.parseInt(String.valueOf(v));
        } catch (Exception e) {
            return fallback;
        }
    }
}
