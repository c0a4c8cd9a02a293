/*
 * Picks the run mode from the command-line arguments: service or --service in any case gives
 * SERVICE, anything else gives UI.
 */
package de.lorvarex.app.service;

public enum AppMode {
    UI,
    SERVICE;

    public static AppMode fromArgs(String[] args) {
        if (args == null) return UI;
        for (String a : args) {
            if (a == null) continue;
            if (a.equalsIgnoreCase("--service") || a.equalsIgnoreCase("service")) return SERVICE;
        }
        return UI;
    }
}
