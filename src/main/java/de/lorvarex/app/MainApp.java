/*
 * Chooses between headless service mode and the JavaFX desktop UI from the command-line arguments.
 * Service mode hands the same arguments to ServiceMain and returns. Any other mode loads the
 * JavaFX Application class and UiApp by name, so this class can start without JavaFX on the
 * classpath.
 */
package de.lorvarex.app;

import de.lorvarex.app.service.AppMode;

public class MainApp {

    public static void main(String[] args) {
        AppMode mode = AppMode.fromArgs(args);

        // Service mode returns right after ServiceMain.run, so the UI path is never tried for it.
        if (mode == AppMode.SERVICE) {
            ServiceMain.run(args);
            return;
        }

        launchUi(args);
    }

    /** Launches the JavaFX UI via reflection. */
    private static void launchUi(String[] args) {
        try {
            // A missing JavaFX runtime shows up here as ClassNotFoundException, which gets the
            // setup hint below instead of a stack trace.
            Class<?> applicationClass = Class.forName("javafx.application.Application");
            // reference to the real UI application class in the same package
            Class<?> uiAppClass = Class.forName("de.lorvarex.app.UiApp");
            // launch is static, so the receiver is null; a failure inside it arrives wrapped and
            // is caught by the generic handler.
            applicationClass.getMethod("launch", Class.class, String[].class)
                    .invoke(null, uiAppClass, args);
        } catch (ClassNotFoundException e) {
            System.err.println("""
                ERROR: JavaFX runtime not found on the classpath.
                To run the UI, either:
                  a) Install a JDK that bundles JavaFX (e.g. Liberica, Zulu FX), or
                  b) Add the JavaFX SDK to the module path:
                       java --module-path /path/to/javafx-sdk/lib \\
                            --add-modules javafx.controls,javafx.fxml \\
                            -jar target/opcua-gui-1.0.0.jar
                  c) Use Maven during development:  mvn javafx:run""");
            System.exit(1);
        } catch (Exception e) {
            System.err.println("Failed to launch UI: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
}
