/*
 * Checks that AppMode.fromArgs gives SERVICE only for an argument equal to "service" or
 * "--service" in any case; a single dash, a suffix, null elements, empty input or null give UI.
 */
package de.lorvarex.app.service;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AppModeTest {

    @Test
    void serviceOnlyForServiceArgument() {
        assertEquals(AppMode.UI, AppMode.fromArgs(null));
        assertEquals(AppMode.UI, AppMode.fromArgs(new String[0]));
        assertEquals(AppMode.UI, AppMode.fromArgs(new String[]{"--services", "-service", "ui", null}));
        assertEquals(AppMode.SERVICE, AppMode.fromArgs(new String[]{"--SERVICE"}));
        assertEquals(AppMode.SERVICE, AppMode.fromArgs(new String[]{null, "x", "Service"}));
    }
}
