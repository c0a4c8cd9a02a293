/*
 * Loads and saves one system init script record as JSON in a fixed config file, read and written
 * through ConfigSecurity with the current Settings. The constructor creates the config directory
 * and copies a legacy file before any load. load never throws: a missing file or an IO failure
 * yields a new SystemInitScript. save stamps the update time before writing.
 */
package de.lorvarex.app.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.lorvarex.app.config.AppPaths;
import de.lorvarex.app.config.ConfigSecurity;
import de.lorvarex.app.config.Settings;
import de.lorvarex.app.config.SettingsService;
import de.lorvarex.app.model.SystemInitScript;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class SystemInitScriptService {
    /**
     * Both paths are resolved once, when the class is initialized.
     */
    private static final Path FILE = AppPaths.configFile("system-init-script.json");
    private static final Path LEGACY_FILE = AppPaths.legacyUserConfigDirectory().resolve("system-init-script.json");
    private final ObjectMapper mapper;
    private final SettingsService settingsService = new SettingsService();

    public SystemInitScriptService() {
        this.mapper = new ObjectMapper();
        this.mapper.enable(SerializationFeature.INDENT_OUTPUT);
        AppPaths.ensureConfigDirectory();
        // Migration runs at construction, so the first load already sees a copied legacy file.
        migrateLegacyIfNeeded();
    }

    public SystemInitScript load() {
        if (!Files.exists(FILE)) {
            return new SystemInitScript();
        }
        try {
            Settings settings = settingsService.load();
            String json = ConfigSecurity.readText(FILE, settings);
            SystemInitScript config = mapper.readValue(json, SystemInitScript.class);
            // A null script becomes an empty string, so callers need not check for null.
            if (config.getScript() == null) {
                config.setScript("");
            }
            return config;
        } catch (IOException e) {
            System.err.println("[SystemInit] Failed to load " + FILE + ": " + e.getMessage());
            return new SystemInitScript();
        }
    }

    public void save(SystemInitScript config) throws IOException {
        // A null argument is saved as a new record.
        if (config == null) config = new SystemInitScript();
        // The timestamp is set on the caller's object before it is serialized.
        config.setUpdatedAt(System.currentTimeMillis());
        Settings settings = settingsService.load();
        ConfigSecurity.writeText(FILE, mapper.writeValueAsString(config), settings);
    }

    public String getFilePath() {
        return FILE.toString();
    }

    private void migrateLegacyIfNeeded() {
        try {
            // The legacy file is copied only when the target is missing; failures are logged and
            // ignored.
            if (Files.exists(FILE) || !Files.exists(LEGACY_FILE)) {
                return;
            }
            Files.createDirectories(FILE.getParent());
            Files.copy(LEGACY_FILE, FILE);
            System.out.println("[SystemInit] Migrated legacy config to " + FILE);
        } catch (Exception e) {
            System.err.println("[SystemInit] Legacy migration skipped: " + e.getMessage());
        }
    }
}
