/*
 * Holds every configuration value as an immutable record: the OPC UA endpoint, HTTP and HTTPS
 * listeners, keystore, script logging, config encryption and REST authentication.
 */
package de.lorvarex.app.config;

import de.lorvarex.app.logging.ScriptLogger;

/**
 * Application settings - includes OPC UA and REST API configuration.
 */
public record Settings(
        String endpoint,
        String host,
        boolean httpEnabled,
        int httpPort,
        boolean httpsEnabled,
        int httpsPort,
        String keystorePath,
        String keystorePassword,
        String keystoreType,
        boolean scriptLoggingEnabled,
        String scriptLogLevel,
        String scriptLogDirectory,
        boolean configEncryptionEnabled,
        String configEncryptionPassword,
        boolean restAuthEnabled,
        String restAuthUser,
        String restAuthPasswordHash
) {
    /**
     * The defaults enable HTTP on 8081 and disable HTTPS, config encryption and REST auth. Script
     * logs go to a logs path inside the config directory.
     */
    public Settings() {
        this("opc.tcp://opcuaserver.com:48010", "http://localhost:8081", true, 8081,
             false, 8443, "", "", "JKS",
             true, "INFO", AppPaths.configFile("logs").toString(),
             false, "", false, "admin", "");
    }

    /**
     * The first argument is not used; every field not passed in takes the same value as in the
     * no-argument defaults.
     */
    public Settings(String listener, String endpoint, String host) {
        this(endpoint, host, true, 8081, false, 8443, "", "", "JKS",
             true, "INFO", AppPaths.configFile("logs").toString(),
             false, "", false, "admin", "");
    }

    public static Settings defaults() {
        return new Settings();
    }

    /**
     * Get log level as enum
     */
    public ScriptLogger.Level getLogLevel() {
        try {
            // Matching ignores case. A null or unknown level throws inside the try and falls back
            // to INFO.
            return ScriptLogger.Level.valueOf(scriptLogLevel.toUpperCase());
        } catch (Exception e) {
            return ScriptLogger.Level.INFO;
        }
    }

    public boolean hasRestPassword() {
        // REST auth counts as having a password only when a non-blank hash is stored.
        return restAuthPasswordHash != null && !restAuthPasswordHash.isBlank();
    }
}
