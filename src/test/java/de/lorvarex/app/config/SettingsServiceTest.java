/*
 * Checks how SettingsService loads settings: defaults for a missing or broken file, migration of
 * old and alternative keys, hashing of a plain REST password, and the copy of a legacy settings
 * file from the working directory. The helper writes raw JSON into the settings file and then
 * loads it, so each case sees exactly that text. The legacy case runs main in a child JVM with its
 * own working directory.
 */
package de.lorvarex.app.config;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class SettingsServiceTest {
    private static final Path CFG;

    static {
        try {
            CFG = Files.createTempDirectory("settings");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("opcua.config.dir", CFG.toString());
    }

    private final SettingsService service = new SettingsService();

    private Settings load(String json) throws Exception {
        Files.writeString(service.getFile(), json);
        return service.load();
    }

    @Test
    void missingOrBrokenFileGivesDefaults() throws Exception {
        Files.deleteIfExists(service.getFile());
        assertEquals(Settings.defaults(), service.load());
        // Loading falls back to defaults without creating the file.
        assertFalse(Files.exists(service.getFile()));
        // Truncated JSON also gives defaults.
        assertEquals(Settings.defaults(), load("{ \"httpPort\": 9000, "));
    }

    @Test
    void oldKeysAreMigrated() throws Exception {
        // Old form: lower-case endpoint, httpUrl, a log folder under .opcua-gui, a boolean as text
        // and a blank user.
        Settings s = load("{\"endpoint\":\"opc.tcp://localhost:4840\",\"httpUrl\":\"http://localhost:9090/\","
                + "\"scriptLogDirectory\":\"/home/x/.opcua-gui/logs\",\"httpEnabled\":\"false\",\"restAuthUser\":\" \"}");
        assertEquals("opc.tcp://localhost:4840", s.endpoint());
        // Port and host come from httpUrl, with its trailing slash dropped.
        assertEquals(9090, s.httpPort());
        assertEquals("http://localhost:9090", s.host());
        // A log folder under .opcua-gui is replaced by the default one.
        assertEquals(Settings.defaults().scriptLogDirectory(), s.scriptLogDirectory());
        assertFalse(s.httpEnabled());
        // A blank user becomes admin.
        assertEquals("admin", s.restAuthUser());

        // Endpoint wins over endpoint when both are present.
        assertEquals("opc.tcp://a:1", load("{\"Endpoint\":\"opc.tcp://a:1\",\"endpoint\":\"opc.tcp://b:2\"}").endpoint());
        assertEquals(7070, load("{\"Host\":\"http://localhost:7070\"}").httpPort());
        // A host without a scheme still yields its port; a non-numeric port falls back to 8081.
        assertEquals(6060, load("{\"host\":\"localhost:6060\"}").httpPort());
        assertEquals(8081, load("{\"host\":\"localhost:abc\"}").httpPort());
        Settings kept = load("{\"httpPort\":8082,\"httpUrl\":\"http://localhost:9999\"}");
        // An explicit httpPort wins over httpUrl, and host is rebuilt from it.
        assertEquals(8082, kept.httpPort());
        assertEquals("http://localhost:8082", kept.host());
    }

    @Test
    void plainRestPasswordBecomesHashAndIsNotWrittenBack() throws Exception {
        Settings s = load("{\"restAuthEnabled\":true,\"restAuthPassword\":\"geheim\"}");
        // salted: not the plain SHA-256, and the same password hashed again gives another hash
        assertNotEquals(ConfigSecurity.sha256("geheim"), s.restAuthPasswordHash());
        assertNotEquals(load("{\"restAuthPassword\":\"geheim\"}").restAuthPasswordHash(), s.restAuthPasswordHash());
        assertTrue(ConfigSecurity.matchesPassword("geheim", s.restAuthPasswordHash()));
        // Matching is case-sensitive.
        assertFalse(ConfigSecurity.matchesPassword("Geheim", s.restAuthPasswordHash()));
        // a SHA-256 hash stored before still matches
        assertTrue(ConfigSecurity.matchesPassword("geheim", ConfigSecurity.sha256("geheim")));

        service.save(s);
        String written = Files.readString(service.getFile());
        // Only the hash is saved, and reloading gives equal settings.
        assertFalse(written.contains("geheim") || written.contains("\"restAuthPassword\""), written);
        assertEquals(s, service.load());

        // a stored hash wins over a plain password
        assertEquals("H", load("{\"restAuthPasswordHash\":\"H\",\"restAuthPassword\":\"geheim\"}").restAuthPasswordHash());
    }

    /** Child JVM entry: loads settings with the config folder args[0] and the child's working directory. */
    public static void main(String[] args) {
        // The property is set before SettingsService is created, so load uses the folder from
        // args[0].
        System.setProperty("opcua.config.dir", args[0]);
        System.out.print(new SettingsService().load().httpPort());
    }

    @Test
    void legacySettingsInWorkingDirectoryAreCopied() throws Exception {
        // the legacy path is fixed against the working directory at class load, so a child JVM runs there
        Path cwd = Files.createTempDirectory("legacy-cwd");
        // cfg does not exist yet, so the only settings file to be found is the legacy one in cwd.
        Path cfg = cwd.resolve("cfg");
        Files.writeString(cwd.resolve("settings.json"), "{\"httpPort\": 9123}");
        // The child runs with cwd as its working directory; errors go to the parent's stderr and
        // stdout carries the printed port.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), getClass().getName(), cfg.toString())
                .directory(cwd.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // endsWith allows for other output printed before the port.
        assertTrue(new String(p.getInputStream().readAllBytes()).endsWith("9123"));
        // The legacy file is copied unchanged.
        assertEquals("{\"httpPort\": 9123}", Files.readString(cfg.resolve("settings.json")));
        // The legacy file is copied, not moved.
        assertTrue(Files.exists(cwd.resolve("settings.json")));
    }
}
