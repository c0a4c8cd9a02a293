/*
 * Drives the JavaFX window through TestFX mouse and keyboard input. startWindow starts the server
 * on a free port and writes settings.json with that endpoint before UiApp starts, so the window
 * opens already pointed at it. The ordered tests build on each other: test 2 adds the action that
 * test 3 renames, and tests 3 and 4 reuse the connection and selected row from earlier tests.
 * Controls are found by visible text, prompt text, CSS class, id or preferred height, and waitFor
 * polls because server values and UI updates arrive asynchronously.
 */
package de.lorvarex.app.ui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.testfx.matcher.control.LabeledMatchers.hasText;
import static org.testfx.util.WaitForAsyncUtils.waitFor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import de.lorvarex.app.UiApp;
import de.lorvarex.app.model.NodeRow;
import de.lorvarex.app.opc.OpcUaService;
import de.lorvarex.stubs.StandInOpcUaServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The real window (UiApp, main.fxml, config.fxml, controllers) against the stand-in server.
 * One window for the class; the Configuration test changes the endpoint and so runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest extends FxRobot {

    private static final Path DIR;
    private static final String TEMPERATURE = "ns=3;s=AirConditioner_1.Temperature";
    private static StandInOpcUaServer server;
    private static String endpoint;

    static {
        try {
            DIR = Files.createTempDirectory("ui-test");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Set at class load, before the application reads its settings in startWindow.
        System.setProperty("opcua.config.dir", DIR.toString());
        // room for the 900x760 action dialog
        System.setProperty("headless.geometry", "1920x1200-32");
    }

    @BeforeAll
    static void startWindow() throws Exception {
        int port = freePort();
        server = new StandInOpcUaServer(port);
        server.start();
        endpoint = "opc.tcp://localhost:" + port;
        // Written before setupApplication, so UiApp reads this endpoint and HTTP port when it
        // starts.
        Files.writeString(DIR.resolve("settings.json"),
                "{\"Endpoint\":\"" + endpoint + "\",\"httpPort\":" + freePort() + "}");
        // The primary stage must be registered before the application can be set up on it.
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(UiApp.class);
    }

    @AfterAll
    static void stopAll() throws Exception {
        FxToolkit.cleanupStages();
        server.stop();
    }

    @Test
    @Order(1)
    void connectAndSelectNodeShowsLiveValue() throws Exception {
        showTemperature();
        // 21.5 is the Temperature value the server starts with.
        waitFor(10, SECONDS, () -> lookup(".table-cell").match(hasText("21.5")).tryQuery().isPresent());
    }

    @Test
    @Order(2)
    void actionAddedInDialogFiresOnValueChange() throws Exception {
        showTemperature();
        // The row is matched by its item's node id rather than its text, and the Actions button is
        // looked up inside that row only.
        Node row = lookup(".table-row-cell").match((TableRow<NodeRow> r) ->
                r.getItem() != null && TEMPERATURE.equals(r.getItem().getNodeId())).query();
        clickOn(from(row).lookup("Actions").queryButton());
        clickOn("Add New Action");
        // The name field has no id, so it is found by its prompt text.
        clickOn(lookup((TextField t) -> "z. B. Temperatur_Alarm".equals(t.getPromptText())).queryAs(TextField.class))
                .write("Fire_Test");
        // the main script editor of the action dialog
        clickOn(lookup((TextArea t) -> t.getPrefHeight() == 280).queryAs(TextArea.class))
                .write("opc.write(\"ns=3;s=AirConditioner_1.ResultText\", \"fired \" + currentValue);");
        clickOn("OK");
        clickOn("Close");

        // A second client does the write, so the window only learns of it through its own
        // connection; the action script then writes "fired 30.5" to ResultText, which this client
        // reads back.
        OpcUaService other = new OpcUaService();
        other.connect(endpoint).get(10, SECONDS);
        try {
            other.writeValue(TEMPERATURE, 30.5).get(5, SECONDS);
            waitFor(15, SECONDS, () -> "fired 30.5".equals(other.readValueSync("ns=3;s=AirConditioner_1.ResultText")));
        } finally {
            other.disconnect();
        }
    }

    @Test
    @Order(3)
    void editedActionIsListedUnderItsNewName() throws Exception {
        // Relies on the action created in test 2 being listed for this row.
        Node row = lookup(".table-row-cell").match((TableRow<NodeRow> r) ->
                r.getItem() != null && TEMPERATURE.equals(r.getItem().getNodeId())).query();
        clickOn(from(row).lookup("Actions").queryButton());
        clickOn("Edit");
        clickOn(lookup((TextField t) -> "z. B. Temperatur_Alarm".equals(t.getPromptText())).queryAs(TextField.class))
                .push(KeyCode.SHORTCUT, KeyCode.A).write("Renamed");
        clickOn("OK");
        // the list must show the edited action, so its checkbox, Test and Delete reach it
        waitFor(5, SECONDS, () -> lookup(".label").match(hasText("Renamed (ON_CHANGE)")).tryQuery().isPresent());
        clickOn("Close");
    }

    @Test
    @Order(4)
    void scriptConsoleSeesStoreSettingsConnectionAndLog() throws Exception {
        // Trace: store.x becomes 1, so store.x + 1 gives 2, and adding ' ' and opc.isConnected()
        // gives "2 true", logged as "JS => 2 true".
        clickOn("#scriptField").write("store.x = 1; log('EP ' + settings.endpoint()); store.x + 1 + ' ' + opc.isConnected()");
        clickOn("#runScriptButton");
        TextArea log = lookup("#logArea").queryAs(TextArea.class);
        waitFor(5, SECONDS, () -> log.getText().contains("JS => 2 true") && log.getText().contains("EP " + endpoint));
    }

    @Test
    @Order(5)
    void configurationDialogSavesSettingsOnlyWithNumericPorts() throws Exception {
        Path file = DIR.resolve("settings.json");
        String before = Files.readString(file);
        clickOn("Settings");
        // Save is looked up inside the Configuration window only, so no other button with the same
        // text is clicked.
        Button save = from(window("Configuration").getScene().getRoot()).lookup("Save").queryButton();
        retype("#endpointTextBox", "opc.tcp://localhost:4999");
        // "x9443" is not a number, so saving shows an error dialog and the file stays byte for
        // byte as before, including the old endpoint.
        retype("#httpsPortTextBox", "x9443");
        clickOn(save);
        assertNotNull(window("Invalid port number"));
        clickOn("OK");
        assertEquals(before, Files.readString(file));

        retype("#httpsPortTextBox", "9443");
        clickOn(save);
        JsonNode saved = new ObjectMapper().readTree(file.toFile());
        assertEquals("opc.tcp://localhost:4999", saved.get("Endpoint").asText());
        // The saved port is stored as a JSON number.
        assertEquals(9443, saved.get("httpsPort").asInt());
    }

    /** Connects if needed, expands Objects / AirConditioner_1 (the lazy loader's event) and clicks Temperature. */
    private void showTemperature() throws Exception {
        // Connect is clicked only while that control is visible.
        if (lookup("Connect").tryQuery().isPresent()) clickOn("Connect");
        expand("Objects");
        expand("AirConditioner_1");
        clickOn(treeCell("Temperature"));
        waitFor(5, SECONDS, () -> lookup(".table-cell").match(hasText(TEMPERATURE)).tryQuery().isPresent());
    }

    private void expand(String name) throws Exception {
        // the arrow's node is swapped while the tree lays out its cells, so the item is expanded directly
        TreeItem<?> item = treeCell(name).getTreeItem();
        // interact runs the change on the JavaFX application thread.
        interact(() -> item.setExpanded(true));
    }

    private TreeCell<?> treeCell(String text) throws Exception {
        waitFor(10, SECONDS, () -> lookup(".tree-cell").match(hasText(text)).tryQuery().isPresent());
        // Letting pending FX events finish before the query ensures the cell returned shows the
        // text it was matched by.
        WaitForAsyncUtils.waitForFxEvents();
        return lookup(".tree-cell").match(hasText(text)).queryAs(TreeCell.class);
    }

    private void retype(String query, String text) {
        // SHORTCUT+A selects the old text, so write replaces it.
        clickOn(lookup(query).queryAs(TextInputControl.class)).push(KeyCode.SHORTCUT, KeyCode.A).write(text);
    }

    private static int freePort() throws Exception {
        // Port 0 asks the operating system for a free port; the socket is closed again before the
        // port is used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
