/*
 * Checks how AppPaths derives the application, config and legacy folders from system properties,
 * and how it creates the config folder. Properties change step by step within one test, so each
 * assertion depends on the values set before it.
 */
package de.lorvarex.app.config;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AppPathsTest {
    private static final Path TMP;

    static {
        try {
            TMP = Files.createTempDirectory("apppaths").toRealPath();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Set in the static block so that it is in place before the test body runs.
        System.setProperty("opcua.config.dir", TMP.resolve("cfg").toString());
    }

    @Test
    void propertiesDecideTheFolders() throws Exception {
        assertEquals(TMP.resolve("cfg"), AppPaths.configDirectory());
        // The ".." is normalised away.
        System.setProperty("opcua.config.dir", TMP + "/a/../cfg2");
        assertEquals(TMP.resolve("cfg2/actions.json"), AppPaths.configFile("actions.json"));

        // without opcua.config.dir the config folder is <application folder>/config
        System.setProperty("opcua.config.dir", " ");
        // A blank opcua.config.dir counts as unset, and the trailing "." of the app folder is
        // normalised away.
        System.setProperty("opcua.app.dir", TMP + "/app/.");
        assertEquals(TMP.resolve("app"), AppPaths.applicationDirectory());
        assertEquals(TMP.resolve("app/config"), AppPaths.configDirectory());

        // a target/classes build resolves to the working directory
        System.clearProperty("opcua.app.dir");
        Path cwd = Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
        assertEquals(cwd, AppPaths.applicationDirectory());
        assertEquals(cwd.resolve("config"), AppPaths.configDirectory());

        System.setProperty("user.home", TMP.toString());
        assertEquals(TMP.resolve(".opcua-gui"), AppPaths.legacyUserConfigDirectory());

        Files.writeString(TMP.resolve("file"), "x");
        System.setProperty("opcua.config.dir", TMP.resolve("file").toString());
        // A path that is an existing file cannot become the config folder.
        assertThrows(IllegalStateException.class, AppPaths::ensureConfigDirectory);
        System.setProperty("opcua.config.dir", TMP.resolve("new/dir").toString());
        // Missing parent folders are created as well.
        AppPaths.ensureConfigDirectory();
        assertTrue(Files.isDirectory(TMP.resolve("new/dir")));
    }
}
