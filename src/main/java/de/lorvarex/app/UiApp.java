/*
 * Builds the desktop window from the main.fxml resource with a fixed initial and minimum size, and
 * adds the PNG icon only if that resource exists.
 */
package de.lorvarex.app;

import java.io.InputStream;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class UiApp extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(UiApp.class.getResource("/ui/main.fxml"));
        Parent root = loader.load();
        // The initial size is 1262×619, and the minimums below let the user shrink it to 900×520.
        Scene scene = new Scene(root, 1262, 619);
        stage.setTitle("OPC UA Client");
        // Set a minimum window size
        stage.setMinWidth(900);
        stage.setMinHeight(520);
        // Set application icon (PNG)
        try (InputStream icon = UiApp.class.getResourceAsStream("/styles/opcua-client-logo.png")) {
            if (icon != null) {
                stage.getIcons().add(new Image(icon));
            }
        }
        stage.setScene(scene);
        stage.show();
    }
}
