/*
 * Checks encryption of config files. Actions saved with encryption on are unreadable as plain text
 * yet load back, a wrong or missing password is refused, and plain-text files stay readable. The
 * config and home folders point into a temp folder, so the user's own files stay untouched.
 */
package de.lorvarex.app.config;

import de.lorvarex.app.model.NodeAction;
import de.lorvarex.app.service.ActionPersistenceService;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConfigSecurityTest {
    private static final Path CFG;

    static {
        try {
            CFG = Files.createTempDirectory("configsec");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("opcua.config.dir", CFG.toString());
        System.setProperty("user.home", CFG.resolve("home").toString());
    }

    /**
     * Copies the defaults, changing only the encryption switch and its password.
     */
    private static Settings encryption(boolean on, String password) {
        Settings d = Settings.defaults();
        return new Settings(d.endpoint(), d.host(), d.httpEnabled(), d.httpPort(), d.httpsEnabled(), d.httpsPort(),
                d.keystorePath(), d.keystorePassword(), d.keystoreType(), d.scriptLoggingEnabled(), d.scriptLogLevel(),
                d.scriptLogDirectory(), on, password, d.restAuthEnabled(), d.restAuthUser(), d.restAuthPasswordHash());
    }

    @Test
    void encryptedActionsRoundTripAndWrongPasswordRefused() throws Exception {
        // The saved settings decide how ActionPersistenceService encrypts and decrypts.
        new SettingsService().save(encryption(true, "richtig"));
        ActionPersistenceService persistence = new ActionPersistenceService();
        NodeAction a = new NodeAction("ns=2;s=A", "geheimeAktion", NodeAction.TriggerType.ON_TRUE, "log.info('x')");
        persistence.saveActions(Map.of("ns=2;s=A", List.of(a)));

        Path file = Path.of(persistence.getFilePath());
        String stored = Files.readString(file);
        assertTrue(ConfigSecurity.looksEncrypted(file));
        assertFalse(stored.contains("geheimeAktion"), stored);
        // Round trip using the password from the saved settings.
        assertEquals("geheimeAktion", persistence.loadActions().get("ns=2;s=A").get(0).getActionName());

        // the property wins over the password in settings
        System.setProperty("opcua.config.password", "falsch");
        try {
            assertThrows(IOException.class, () -> ConfigSecurity.readText(file, encryption(true, "richtig")));
            // loadActions reports the failure as an empty map rather than throwing.
            assertTrue(persistence.loadActions().isEmpty());
        } finally {
            // Cleared in finally, so the later checks fall back to the settings password.
            System.clearProperty("opcua.config.password");
        }
        // An encrypted file is refused when encryption is switched off.
        assertThrows(IOException.class, () -> ConfigSecurity.readText(file, encryption(false, "")));
        assertEquals(1, persistence.loadActions().size());

        // switching encryption off writes plain text again
        new SettingsService().save(encryption(false, "richtig"));
        persistence.saveActions(Map.of("ns=2;s=A", List.of(a)));
        assertFalse(ConfigSecurity.looksEncrypted(file));
        assertTrue(Files.readString(file).contains("geheimeAktion"));
    }

    @Test
    void plainTextReadAsIsAndMissingPasswordRefusedOnWrite() throws Exception {
        Path plain = CFG.resolve("plain.json");
        Files.writeString(plain, "[ {\"data\": 1} ]");
        // Plain text comes back as it is, even with encryption on and no password.
        assertEquals("[ {\"data\": 1} ]", ConfigSecurity.readText(plain, encryption(true, "")));
        // A blank password refuses the write, and no file is created.
        assertThrows(IOException.class, () -> ConfigSecurity.writeText(CFG.resolve("x.json"), "{}", encryption(true, " ")));
        assertFalse(Files.exists(CFG.resolve("x.json")));
    }
}
