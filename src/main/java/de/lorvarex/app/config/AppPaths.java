package de.lorvarex.app.config;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Central path resolver for desktop/jar runtime data.
 *
 * <p>The application folder is resolved from the JAR that contains this class.
 * By default, configuration files are stored in the <code>config</code> subfolder of the application folder.
 * For development, set <code>-Dopcua.app.dir=.</code> to use the current project folder,
 * or <code>-Dopcua.config.dir=...</code> to use a custom configuration folder.</p>
 */
public final class AppPaths {

    private AppPaths() {
    }

    /**
     * Resolution order: the opcua.app.dir property, then the folder holding the JAR, then the
     * working directory for a target/classes build, then the code location itself. Any error falls
     * back to user.dir.
     */
    public static Path applicationDirectory() {
        String override = System.getProperty("opcua.app.dir");
        if (override != null && !override.isBlank()) {
            return Path.of(override).toAbsolutePath().normalize();
        }

        try {
            URI uri = AppPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path location = Path.of(uri).toAbsolutePath().normalize();

            // A regular file here is the JAR, so its parent is the application folder.
            if (Files.isRegularFile(location)) {
                return location.getParent();
            }

            // Backslashes are normalized so that Windows paths match the checks.
            String loc = location.toString().replace('\\', '/');
            if (loc.endsWith("/target/classes") || loc.contains("/target/classes/")) {
                return Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
            }

            return Files.isDirectory(location) ? location : location.getParent();
        } catch (Exception ignored) {
            return Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
        }
    }

    public static Path configDirectory() {
        String override = System.getProperty("opcua.config.dir");
        Path dir = (override == null || override.isBlank())
                ? applicationDirectory().resolve("config")
                : Path.of(override);
        return dir.toAbsolutePath().normalize();
    }

    public static Path configFile(String fileName) {
        return configDirectory().resolve(fileName).toAbsolutePath().normalize();
    }

    /**
     * This only builds the path; nothing is created here.
     */
    public static Path legacyUserConfigDirectory() {
        return Path.of(System.getProperty("user.home"), ".opcua-gui").toAbsolutePath().normalize();
    }

    public static void ensureConfigDirectory() {
        try {
            Files.createDirectories(configDirectory());
        } catch (Exception e) {
            throw new IllegalStateException("Config-Verzeichnis konnte nicht erstellt werden: " + configDirectory(), e);
        }
    }

    public static String describe() {
        return configDirectory().toString();
    }
}
