/*
 * Main window controller for an OPC UA client: it wires the node table, the lazily browsed server
 * tree, the log area, a script field and the optional HTTP API around a single OpcUaService and
 * Store that it shares with the action and scripting services. Nodes picked in the tree become
 * rows in an observable list, and a one-second timer reads the checked, readable rows and passes
 * changed values to the action service. Startup in initialize loads settings and saved actions,
 * runs program-start scripts, starts auto-save and the HTTP API, and then starts scripting and the
 * timer. Connecting runs the system init script first, then the action init scripts, then loads
 * the tree and triggers the digital twin build. Writes start from edits in the value column and
 * are rolled back when the write fails.
 */
package de.lorvarex.app.ui;

import de.lorvarex.app.config.Settings;
import de.lorvarex.app.config.SettingsService;
import de.lorvarex.app.model.NodeAction;
import de.lorvarex.app.model.NodeRow;
import de.lorvarex.app.model.SystemInitScript;
import de.lorvarex.app.model.TreeNodeRef;
import de.lorvarex.app.opc.OpcUaService;
import de.lorvarex.app.rest.OpcUaRestApi;
import de.lorvarex.app.scripting.ScriptService;
import de.lorvarex.app.scripting.Store;
import de.lorvarex.app.service.ActionPersistenceService;
import de.lorvarex.app.service.ActionService;
import de.lorvarex.app.service.SystemInitScriptService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;

public class MainController {

    @FXML
    private Button connectButton;

    @FXML
    private Button saveButton;

    @FXML
    private Button settingsButton;

    @FXML
    private TreeView<TreeNodeRef> myTreeView;

    @FXML
    private TableView<NodeRow> nodeListview;

    @FXML
    private TableColumn<NodeRow, Boolean> checkBoxColumn;

    @FXML
    private TableColumn<NodeRow, String> colDisplayName;

    @FXML
    private TableColumn<NodeRow, String> colNodeType;

    @FXML
    private TableColumn<NodeRow, String> colNodeId;

    @FXML
    private TableColumn<NodeRow, String> colNamespaceIndex;

    @FXML
    private TableColumn<NodeRow, String> colIdentifierType;

    @FXML
    private TableColumn<NodeRow, String> colValue;

    @FXML
    private TextArea logArea;

    @FXML
    private TextField scriptField;

    @FXML
    private Button runScriptButton;

    /**
     * Backing list of the node table; the refresh timer, the action button helper's selection
     * supplier and the delete buttons all read or change this same list, always on the FX thread.
     */
    private final ObservableList<NodeRow> rows = FXCollections.observableArrayList();

    /**
     * Settings are loaded once in initialize and replaced only when the configuration dialog
     * returns updated settings.
     */
    private final SettingsService settingsService = new SettingsService();
    private Settings settings;

    /**
     * Single OPC UA connection shared by the action service, the HTTP API, the script bridge and
     * the value cells, so its connected state decides what all of them may do.
     */
    private final OpcUaService opc = new OpcUaService();

    /**
     * Shared with both the action service and the script engine under the name "store", so scripts
     * and actions see the same data.
     */
    private final Store store = new Store();

    private ActionService actionService;
    private ActionButtonHelper actionButtonHelper;
    private ActionPersistenceService actionPersistence;
    /**
     * Reads the stored system init script configuration each time a system init is considered, so
     * changes made in the configuration dialog apply to the next run.
     */
    private final SystemInitScriptService systemInitScripts = new SystemInitScriptService();

    /**
     * Stays null when HTTP is disabled or when the constructor throws;
     * buildDigitalTwinInBackground checks this before triggering a build.
     */
    private OpcUaRestApi restApi;

    private ScriptService scriptService;
    /**
     * Kept as a field but only started here; nothing in this controller stops it.
     */
    private Timeline refreshTimer;

    /**
     * Order matters here: settings must be loaded before the REST API reads its port, and
     * actionService must exist before the button helper, the saved actions import and the REST
     * API, since each of them receives or calls it.
     */
    @FXML
    public void initialize() {
        // settings laden
        settings = settingsService.load();

        // table basics
        checkBoxColumn.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        // CheckBoxTableCell binds to selectedProperty, so ticking a box changes NodeRow.isSelected
        // directly, which both the refresh timer and the action helper read.
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));

        colDisplayName.setCellValueFactory(cellData -> cellData.getValue().displayNameProperty());
        colNodeType.setCellValueFactory(cellData -> cellData.getValue().nodeTypeProperty());
        colNodeId.setCellValueFactory(cellData -> cellData.getValue().nodeIdProperty());
        colNamespaceIndex.setCellValueFactory(cellData -> cellData.getValue().namespaceIndexProperty());
        colIdentifierType.setCellValueFactory(cellData -> cellData.getValue().identifierTypeProperty());

        // Wert-Spalte mit editierbarer Zelle
        colValue.setCellValueFactory(cellData -> cellData.getValue().valueProperty());
        // Each column cell gets its own EditableValueCell, which decides per row whether editing
        // is allowed.
        colValue.setCellFactory(tc -> new EditableValueCell());
        colValue.setEditable(true);
        
        // Installing this handler replaces the default JavaFX commit handler, so a committed edit
        // does not store the typed text in the row by itself; handleValueEdit stores it only after
        // a successful write.
        colValue.setOnEditCommit(event -> handleValueEdit(event));

        nodeListview.setItems(rows);
        // Single selection only; the set of nodes acted on comes from the checkbox column, not
        // from the table selection.
        nodeListview.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // The table itself must be editable for any column edit to start, in addition to the
        // column-level flags.
        nodeListview.setEditable(true);
        checkBoxColumn.setEditable(true);

        // Action-Service initialisieren
        actionService = new ActionService(opc, store);
        
        // Action-Button-Helper initialisieren
        actionButtonHelper = new ActionButtonHelper(
            actionService,
            () -> rows.stream()
                    .filter(NodeRow::isSelected)
                    .collect(Collectors.toList())
        );
        
        // Action-Spalte zur TableView hinzufügen
        TableColumn<NodeRow, Void> actionColumn = actionButtonHelper.createActionColumn();
        // The action column is created by the helper and added after the FXML columns, so it
        // appears to the right of them.
        nodeListview.getColumns().add(actionColumn);
        
        // Delete-Spalte zur TableView hinzufügen
        TableColumn<NodeRow, Void> deleteColumn = createDeleteColumn();
        nodeListview.getColumns().add(deleteColumn);
        
        // Action-Persistence initialisieren
        actionPersistence = new ActionPersistenceService();
        
        // Lade gespeicherte Actions beim Start
        Map<String, List<NodeAction>> savedActions = actionPersistence.loadActions();
        // With nothing saved, no import and no program-start action initialization happen at all.
        if (!savedActions.isEmpty()) {
            actionService.importActionsFromList(savedActions);
            // The count is the number of map entries, that is node configurations, not the total
            // number of actions.
            log("Loaded " + savedActions.size() + " saved node configurations with actions");

            // Called with false for the second argument, as opposed to the connect path which
            // passes true; the result is logged on the FX thread because logArea must only be
            // touched there.
            actionService.initializeAllActionsAsync("program-start", false)
                    .whenComplete((summary, ex) -> Platform.runLater(() -> {
                        if (ex != null) {
                            log("Initial scripts at program start failed: " + ex.getMessage());
                        } else {
                            log("Initial scripts at program start: " + summary);
                        }
                    }));
        }

        // Not chained to the action initialization above, so at program start the system init
        // script and the action init scripts may run at the same time, unlike the connect path
        // where system init runs first.
        runSystemInitIfConfigured("program-start", false, false);
        
        // Auto-Save starten (alle 60 Sekunden)
        actionPersistence.startAutoSave(actionService, 60);
        log("Action buttons enabled - Auto-save active (every 60s)");

        // ========== REST-API STARTEN ====================
        log("═══════════════════════════════════");
        log("Starting HTTP API...");
        log("═══════════════════════════════════");
        
        try {
            // When HTTP is disabled restApi stays null, which later makes the digital twin build
            // after connect a logged no-op.
            if (!settings.httpEnabled()) {
                log("HTTP disabled in settings.");
            } else {
                int port = settings.httpPort();
                log("HTTP Port from settings: " + port);
                
                log("Creating OpcUaRestApi on port " + port + "...");
                // The instance is assigned before start is called, so if start throws, restApi is
                // still non-null and later digital twin triggers still reach it.
                restApi = new OpcUaRestApi(opc, port, actionService);
                log("OpcUaRestApi instance created");
                
                log("Calling restApi.start()...");
                restApi.start();
                log("restApi.start() completed");
                
                log("✅✅✅ HTTP API STARTED SUCCESSFULLY! ✅✅✅");
                log("🌐 Web Interface: http://localhost:" + port + "/");
                log("📡 API Status: http://localhost:" + port + "/api/status");
                log("═══════════════════════════════════");
                
                // Zusätzlich nach stdout/stderr für IDE-Console
                System.out.println("\n\n");
                System.out.println("╔════════════════════════════════════════════╗");
                System.out.println("║     🚀 HTTP API STARTED SUCCESSFULLY      ║");
                System.out.println("╠════════════════════════════════════════════╣");
                System.out.println("║  Port: " + port + "                                  ║");
                System.out.println("║  Web UI: http://localhost:" + port + "/           ║");
                System.out.println("╚════════════════════════════════════════════╝");
            }
        } catch (Exception e) {
            log("❌❌❌ HTTP API START FAILED! ❌❌❌");
            log("Error type: " + e.getClass().getName());
            log("Error message: " + e.getMessage());
            
            System.err.println("\n\n");
            System.err.println("╔════════════════════════════════════════════╗");
            System.err.println("║     ❌ HTTP API START FAILED!             ║");
            System.err.println("╚════════════════════════════════════════════╝");
            System.err.println("Error: " + e.getMessage());
            System.err.println("\nFull stack trace:");
            e.printStackTrace();
            System.err.println("\n\n");
        }
        // ===============================================

        // scripting init
        initScripting();

        // timer starten (liest live)
        startRefreshTimer();

        log("Loaded settings. Endpoint=" + settings.endpoint());
    }

    /**
     * The same button toggles between connect and disconnect, deciding by the live connection
     * state rather than by its label.
     */
    @FXML
    public void connectButton_Click(ActionEvent e) {
        if (opc.isConnected()) doDisconnect();
        else doConnect();
    }

    @FXML
    public void onSave(ActionEvent event) {
        log("Save clicked. Selected rows: " + rows.size());
    }

    @FXML
    public void onSettings(ActionEvent event) {
        try {
            // The dialog layout is loaded from the classpath on every open, so each open gets a
            // fresh ConfigController.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/ui/config.fxml"));
            Pane root = loader.load();
            ConfigController c = loader.getController();
            c.setSettings(settings);
            // Lets the dialog run the system init script on demand through
            // runSystemInitFromConfiguration while it is open.
            c.setSystemInitRunner(this::runSystemInitFromConfiguration);

            Stage dlg = new Stage();
            dlg.setTitle("Configuration");
            dlg.initModality(Modality.APPLICATION_MODAL);
            dlg.setScene(new Scene(root, 980, 760));
            // showAndWait blocks until the modal dialog closes, so updated settings are read only
            // after the user is done.
            dlg.showAndWait();

            c.getUpdatedSettings().ifPresent(s -> {
                try {
                    // The in-memory settings are replaced before saving, so if the save throws,
                    // the new values remain in use for this session while the stored copy keeps
                    // the old ones.
                    settings = s;
                    settingsService.save(settings);
                    log("Settings saved. Endpoint=" + settings.endpoint());
                } catch (IOException ex) {
                    alert("Fehler beim Speichern", ex.getMessage());
                }
            });
        } catch (IOException ex) {
            alert("Settings Fehler", ex.getMessage());
        }
    }

    /**
     * Runs the script passed from the dialog directly, ignoring the run-at-start and
     * run-after-connect flags; only a null, disabled or blank script is skipped.
     */
    private void runSystemInitFromConfiguration(SystemInitScript config) {
        if (config == null || !config.isEnabled() || config.getScript() == null || config.getScript().isBlank()) {
            log("System init from Configuration skipped: disabled or empty");
            return;
        }

        // Passes true for resetSession, the same as the connect path, and tags the run as
        // configuration-manual.
        actionService.executeSystemInitScriptAsync(config.getScript(), "configuration-manual", true)
                .whenComplete((summary, ex) -> Platform.runLater(() -> {
                    if (ex != null) {
                        log("System init from Configuration failed: " + ex.getMessage());
                    } else {
                        log("System init from Configuration: " + summary);
                    }
                }));
    }

    /**
     * The button is disabled for the whole attempt and re-enabled in both outcomes, which stops a
     * second connect from starting while one is pending.
     */
    private void doConnect() {
        connectButton.setDisable(true);
        log("Connecting to " + settings.endpoint() + " ...");
        System.err.println("Connecting to " + settings.endpoint() + " ...");

        // connect itself returns a future, so supplyAsync yields a future of a future and
        // thenCompose flattens it so ex and v reflect the real connect result.
        CompletableFuture.supplyAsync(() -> opc.connect(settings.endpoint()))
                .thenCompose(f -> f)
                .whenCompleteAsync((v, ex) -> Platform.runLater(() -> {
                    connectButton.setDisable(false);
                    if (ex != null) {
                        log("Connect failed: " + ex.getMessage());
                        alert("Connect fehlgeschlagen", ex.toString());
                    } else {
                        connectButton.setText("Disconnect");
                        // Redraws the value cells so their green style and tooltip, which depend
                        // on the connection, appear now.
                        nodeListview.refresh();
                        log("Connected.");
                        System.err.println("Connected");

                        // Chaining order after a successful connect: system init script (with
                        // session reset), then action init scripts, then tree load and digital
                        // twin build; the last two run whether or not the action init succeeded.
                        runSystemInitIfConfiguredThen("connect-click", true, true, () ->
                                actionService.initializeAllActionsAsync("connect-click", true)
                                        .whenComplete((summary, initEx) -> Platform.runLater(() -> {
                                            if (initEx != null) {
                                                log("Initial scripts after connect failed: " + initEx.getMessage());
                                            } else {
                                                log("Initial scripts after connect: " + summary);
                                            }
                                            loadOpcTree();
                                            buildDigitalTwinInBackground();
                                        }))
                        );
                    }
                }));
    }

    /**
     * Program-start form without a follow-up step.
     */
    private void runSystemInitIfConfigured(String reason, boolean afterConnect, boolean resetSession) {
        runSystemInitIfConfiguredThen(reason, afterConnect, resetSession, null);
    }

    /**
     * Decides whether the stored system init script should run and always runs next exactly once
     * afterwards: at once when skipped, on the FX thread after the script finishes or fails, or in
     * the catch when loading or checking throws. Example: afterConnect=true with an enabled,
     * non-blank script and runAfterConnect=false gives shouldRun=false, so it logs the skip and
     * calls next.
     */
    private void runSystemInitIfConfiguredThen(
            String reason,
            boolean afterConnect,
            boolean resetSession,
            Runnable next
    ) {
        try {
            SystemInitScript config = systemInitScripts.load();
            // A null script makes isBlank throw, which the catch turns into a load failure log
            // followed by next.
            boolean shouldRun = config.isEnabled()
                    && !config.getScript().isBlank()
                    && (afterConnect ? config.isRunAfterConnect() : config.isRunAtProgramStart());
            if (!shouldRun) {
                log("System init skipped: " + reason);
                if (next != null) {
                    next.run();
                }
                return;
            }

            // If this call throws synchronously, the catch below still runs next, so the connect
            // chain is not left waiting.
            actionService.executeSystemInitScriptAsync(config.getScript(), reason, resetSession)
                    .whenComplete((summary, ex) -> Platform.runLater(() -> {
                        if (ex != null) {
                            log("System init failed (" + reason + "): " + ex.getMessage());
                        } else {
                            log("System init " + reason + ": " + summary);
                        }
                        if (next != null) {
                            next.run();
                        }
                    }));
        } catch (Exception e) {
            log("System init load failed: " + e.getMessage());
            if (next != null) {
                next.run();
            }
        }
    }

    /**
     * Triggert automatischen Digital Twin Build im Hintergrund (blockiert UI nicht)
     */
    private void buildDigitalTwinInBackground() {
        log("🔄 Building digital twin...");

        // Only possible when the HTTP API was set up in initialize; the build itself is left to
        // the REST API and this method returns straight away.
        if (restApi != null) {
            restApi.triggerDigitalTwinBuild();
            log("Digital twin build triggered via RestApi");
            System.err.println("Digital twin build triggered via RestApi");
        } else {
            log("⚠️ restApi is null - skipping");
            System.err.println("restApi is null - skipping");
        }
    }

    private void doDisconnect() {
        // Disconnect is called on the FX thread and is not awaited as a future, unlike connect.
        opc.disconnect();
        // Only the tree is cleared; monitored rows stay in the table and keep their last values.
        myTreeView.setRoot(null);
        // Redraws the value cells, so their edit style and tooltip follow the connection.
        nodeListview.refresh();
        connectButton.setText("Connect");
        log("Disconnected.");
    }

    /**
     * Sets a synthetic root with an empty node id at once, so the tree shows before the browse
     * returns; real top-level nodes are added on the FX thread when it completes.
     */
    private void loadOpcTree() {
        TreeItem<TreeNodeRef> uiRoot = new TreeItem<>(new TreeNodeRef("OPC UA Server", ""));
        uiRoot.setExpanded(true);
        myTreeView.setRoot(uiRoot);

        opc.browseRoot().whenComplete((roots, ex) -> Platform.runLater(() -> {
            if (ex != null) {
                // On failure the root stays in the tree with no children.
                log("Root browse error: " + ex.getMessage());
                return;
            }
            for (TreeNodeRef ref : roots) {
                TreeItem<TreeNodeRef> child = new TreeItem<>(ref);
                attachLazyLoader(child);
                uiRoot.getChildren().add(child);
            }
        }));
    }

    /**
     * Adds a placeholder child with a null value so the tree shows an expand arrow before any
     * browse. On first expand the node has exactly one child with null value, so it is cleared and
     * browsed; on later expands that test fails, so each node is browsed at most once. If the
     * browse fails or returns nothing, the node stays empty and is not browsed again.
     */
    private void attachLazyLoader(TreeItem<TreeNodeRef> item) {
        item.getChildren().add(new TreeItem<>());
        item.addEventHandler(TreeItem.<TreeNodeRef>branchExpandedEvent(), evt -> {
            if (item.getChildren().size() == 1 && item.getChildren().get(0).getValue() == null) {
                // Clearing before the async browse means a second expand during the browse no
                // longer sees the placeholder and will not start another browse.
                item.getChildren().clear();

                opc.browse(item.getValue().nodeId()).whenComplete((children, ex) -> Platform.runLater(() -> {
                    if (ex != null) {
                        log("Browse error: " + ex.getMessage());
                        return;
                    }
                    for (TreeNodeRef ref : children) {
                        TreeItem<TreeNodeRef> c = new TreeItem<>(ref);
                        // Every child gets its own placeholder and handler, so loading always goes
                        // one level at a time.
                        attachLazyLoader(c);
                        item.getChildren().add(c);
                    }
                }));
            }
        });
    }

    /**
     * Adds the selected tree node to the table once; selecting the same node again does nothing.
     */
    @FXML
    public void myTreeView_AfterSelect() {
        TreeItem<TreeNodeRef> item = myTreeView.getSelectionModel().getSelectedItem();
        // Also filters out the null-valued placeholder children that attachLazyLoader inserts.
        if (item == null || item.getValue() == null) return;

        TreeNodeRef ref = item.getValue();

        // dedupe by nodeId
        if (rows.stream().anyMatch(r -> r.getNodeId().equals(ref.nodeId()))) {
            return;
        }

        // Parse NodeId für Namespace-Index und Identifier-Type
        String namespaceIndex = "";
        String identifierType = "";
        
        try {
            // Namespace index and identifier type are for display only; if parsing fails both stay
            // empty and the row is still added.
            NodeId nodeId = NodeId.parse(ref.nodeId());
            namespaceIndex = String.valueOf(nodeId.getNamespaceIndex());
            
            // Bestimme Identifier-Type
            Object identifier = nodeId.getIdentifier();
            if (identifier instanceof String) {
                identifierType = "String";
            } else if (identifier instanceof UInteger) {
                identifierType = "UInteger";
            } else if (identifier instanceof UUID) {
                identifierType = "UUID";
            } else if (identifier instanceof ByteString) {
                identifierType = "ByteString";
            } else {
                // Other identifier classes are shown by their simple class name, and a null
                // identifier as Unknown.
                identifierType = identifier != null ? identifier.getClass().getSimpleName() : "Unknown";
            }
            
            log("Parsed: ns=" + namespaceIndex + ", type=" + identifierType);

        } catch (Exception ex) {
            log("Could not parse NodeId: " + ex.getMessage());
        }

        // NodeRow erstellen
        rows.add(new NodeRow(
                true,
                ref.displayName(),
                "Variable",
                ref.nodeId(),
                namespaceIndex,
                identifierType,
                ""
        ));

        log("Added node: " + ref.nodeId());
    }

    // -------- Scripting (JavaScript) ----------

    private void initScripting() {
        // The service is kept even when scripting is unavailable, so runScript must check
        // isAvailable as well as null.
        scriptService = new ScriptService();

        if (!scriptService.isAvailable()) {
            // Both controls are disabled so no script can be entered while no engine is present.
            runScriptButton.setDisable(true);
            scriptField.setDisable(true);
            log("Scripting deaktiviert");
            return;
        }

        // expose objects to JS
        scriptService.put("store", store);
        scriptService.put("settings", settings);
        // Scripts get a narrow bridge rather than the OpcUaService itself.
        scriptService.put("opc", new JsOpcBridge(opc));
        // Scripts may call log from any thread, so each message is moved to the FX thread;
        // String.valueOf makes a null message print as null.
        scriptService.put("log", (Consumer<Object>) msg ->
                Platform.runLater(() -> log(String.valueOf(msg))));

        log("Scripting aktiviert.");
    }

    @FXML
    public void runScript(ActionEvent e) {
        // Guards both the case where initScripting has not run and the case where no engine is
        // present.
        if (scriptService == null || !scriptService.isAvailable()) return;

        // A null text field value is treated like empty input, and whitespace-only input is
        // ignored.
        String code = Optional.ofNullable(scriptField.getText()).orElse("").trim();
        if (code.isEmpty()) return;

        try {
            // Evaluation runs synchronously in this FX event handler, so the window does not
            // respond until the script returns; any exception is caught and logged instead of
            // reaching the UI.
            Object result = scriptService.eval(code);
            log("JS => " + result);
        } catch (Exception ex) {
            log("JS error: " + ex.getMessage());
        }
    }

    // -------- Refresh (live lesen) ----------

    private void startRefreshTimer() {
        // Runs on the FX thread once per second, which lets refreshTick walk the rows list safely.
        refreshTimer = new Timeline(new KeyFrame(Duration.seconds(1), ev -> refreshTick()));
        // Repeats until stopped; nothing in this controller stops it.
        refreshTimer.setCycleCount(Timeline.INDEFINITE);
        refreshTimer.play();
    }

    /**
     * Starts one async read per checked, readable row each tick; results are applied on the FX
     * thread and a changed value is handed to the action service.
     */
    private void refreshTick() {
        // Wir lesen nur selektierte Rows.
        for (NodeRow r : rows) {
            // Unchecked rows are skipped, so unticking a row pauses its live reading without
            // removing it.
            if (!r.isSelected()) continue;
            if (!r.isReadable()) continue;
            
            // Speichere alten Wert für Change-Detection
            String oldValue = r.getValue();

            opc.readValue(r.getNodeId()).whenComplete((val, ex) -> Platform.runLater(() -> {
                // A failed read shows the text <err>, and that text also counts as a change for
                // the action service when it differs from the previous value.
                String newValue = (ex != null) ? "<err>" : val;
                r.setValue(newValue);
                
                // Wenn Wert sich geändert hat, an den Action-Service weitergeben
                if (actionService != null && !newValue.equals(oldValue)) {
                    actionService.processValueChange(r.getNodeId(), newValue);
                }
            }));
        }
    }

    // -------- Helpers ----------

    private void log(String s) {
        // Must be called on the FX thread; every async callback in this class wraps its log calls
        // in Platform.runLater for that reason.
        logArea.appendText(s + "\n");
    }

    private void alert(String title, String msg) {
        // The INFORMATION type is used for errors too; showAndWait blocks until the dialog is
        // closed.
        Alert a = new Alert(Alert.AlertType.INFORMATION);
        a.setTitle(title);
        a.setHeaderText(title);
        a.setContentText(msg);
        a.showAndWait();
    }

    // ========== Delete Column ====================

    private TableColumn<NodeRow, Void> createDeleteColumn() {
        // Fixed at 50 pixels, non-resizable, so the button column keeps its size when the table
        // resizes.
        TableColumn<NodeRow, Void> deleteCol = new TableColumn<>("×");
        deleteCol.setPrefWidth(50);
        deleteCol.setMaxWidth(50);
        deleteCol.setMinWidth(50);
        deleteCol.setResizable(false);
        
        // Each cell owns one button for its whole life, and cells are reused for different rows,
        // so the row is looked up when the button is clicked, not when it is created.
        deleteCol.setCellFactory(col -> new TableCell<NodeRow, Void>() {
            private final Button deleteButton;
            
            {
                deleteButton = new Button("×");
                deleteButton.setStyle(
                    "-fx-background-color: transparent; " +
                    "-fx-text-fill: #ff3b30; " +
                    "-fx-font-size: 18px; " +
                    "-fx-font-weight: bold; " +
                    "-fx-cursor: hand; " +
                    "-fx-padding: 2px 8px;"
                );
                // Hover and exit swap the whole inline style, so any change to the base look must
                // be repeated in all three style strings.
                deleteButton.setOnMouseEntered(e -> 
                    deleteButton.setStyle(
                        "-fx-background-color: rgba(255, 59, 48, 0.1); " +
                        "-fx-text-fill: #ff3b30; " +
                        "-fx-font-size: 18px; " +
                        "-fx-font-weight: bold; " +
                        "-fx-cursor: hand; " +
                        "-fx-padding: 2px 8px; " +
                        "-fx-background-radius: 4px;"
                    )
                );
                deleteButton.setOnMouseExited(e -> 
                    deleteButton.setStyle(
                        "-fx-background-color: transparent; " +
                        "-fx-text-fill: #ff3b30; " +
                        "-fx-font-size: 18px; " +
                        "-fx-font-weight: bold; " +
                        "-fx-cursor: hand; " +
                        "-fx-padding: 2px 8px;"
                    )
                );
                deleteButton.setOnAction(event -> {
                    // getTableRow gives the row this cell shows at click time; a null item means
                    // an empty row and nothing happens.
                    NodeRow row = getTableRow().getItem();
                    if (row != null) {
                        // Bestätigungsdialog
                        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                        confirm.setTitle("Remove Node");
                        confirm.setHeaderText("Remove " + row.getDisplayName() + "?");
                        confirm.setContentText("This will remove the node from monitoring.");
                        
                        Optional<ButtonType> result = confirm.showAndWait();
                        // Only an explicit OK removes the row; closing the dialog or pressing
                        // cancel keeps it.
                        if (result.isPresent() && result.get() == ButtonType.OK) {
                            // Removing the row from the shared list also stops the refresh timer
                            // and the action helper from seeing it.
                            rows.remove(row);
                            log("Removed node: " + row.getDisplayName());
                        }
                    }
                });
            }
            
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows show no button, so there is nothing to click beyond the data rows.
                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(deleteButton);
                }
            }
        });
        
        return deleteCol;
    }

    // ========== Editable Cell für Wert-Spalte ====================
    
    /**
     * Editierbare Zelle mit hellgrünem Hintergrund.
     * Doppelklick startet Edit-Modus, Enter/Focus-Verlust committed.
     */
    private class EditableValueCell extends TableCell<NodeRow, String> {
        private TextField textField;
        
        @Override
        public void startEdit() {
            // Editing is allowed only for rows that are readable and only while connected;
            // otherwise super.startEdit is never called and the cell stays in display mode.
            NodeRow row = getTableRow().getItem();
            if (row == null || !row.isReadable()) {
                return; // Nicht editierbar
            }
            
            // Prüfe ob verbunden
            if (!opc.isConnected()) {
                return;
            }
            
            super.startEdit();
            
            // The text field is made once per cell and reused on later edits.
            if (textField == null) {
                createTextField();
            }
            
            textField.setText(getItem());
            setText(null);
            setGraphic(textField);
            // Selects the current text so typing replaces it.
            textField.selectAll();
            textField.requestFocus();
        }
        
        @Override
        public void cancelEdit() {
            super.cancelEdit();
            // Puts back the plain text view, since startEdit replaced it with the text field.
            setText(getItem());
            setGraphic(null);
        }
        
        @Override
        protected void updateItem(String item, boolean empty) {
            // The green style and the tooltip are worked out here from the row and connection
            // state, which is why connect and disconnect call nodeListview.refresh.
            super.updateItem(item, empty);
            
            if (empty) {
                setText(null);
                setGraphic(null);
                setStyle("");
                setTooltip(null);
            } else {
                if (isEditing()) {
                    // While editing, new values pushed by the refresh timer are copied into the
                    // text field.
                    if (textField != null) {
                        textField.setText(getItem());
                    }
                    setText(null);
                    setGraphic(textField);
                } else {
                    setText(item);
                    setGraphic(null);
                    
                    // Hellgrüner Hintergrund wenn verbunden und lesbar
                    NodeRow row = getTableRow().getItem();
                    if (row != null && row.isReadable() && opc.isConnected()) {
                        setStyle("-fx-background-color: #e8f5e9;");
                        setTooltip(new Tooltip("Double-click to edit"));
                    } else {
                        setStyle("");
                        setTooltip(null);
                    }
                }
            }
        }
        
        /**
         * The minimum width is taken from the cell width when the field is first made and is not
         * updated later.
         */
        private void createTextField() {
            textField = new TextField(getItem());
            textField.setMinWidth(getWidth() - getGraphicTextGap() * 2);
            
            // Enter → Commit
            textField.setOnAction(evt -> {
                commitEdit(textField.getText());
            });
            
            // Focus lost → Commit
            textField.focusedProperty().addListener((obs, was, is) -> {
                if (!is) {
                    commitEdit(textField.getText());
                }
            });
        }
    }
    
    /**
     * Handler für nach Edit-Commit
     */
    private void handleValueEdit(TableColumn.CellEditEvent<NodeRow, String> event) {
        // Handles committed value edits: ignores unchanged input, checks connection and
        // readability, then writes asynchronously and sets the row to the new value on success or
        // back to the old one on failure.
        NodeRow row = event.getRowValue();
        String newValue = event.getNewValue();
        String oldValue = event.getOldValue();
        
        // Example: old value 5, committed 5 gives no write; committed 7 continues.
        if (newValue == null || newValue.equals(oldValue)) {
            return;
        }
        
        // Prüfe ob verbunden
        if (!opc.isConnected()) {
            alert("Write Error", "Not connected to OPC UA server");
            row.setValue(oldValue); // Rollback
            return;
        }
        
        // Prüfe ob schreibbar
        if (!row.isReadable()) {
            alert("Write Error", "Node is not writable");
            row.setValue(oldValue); // Rollback
            return;
        }
        
        // Versuche zu schreiben
        log("Writing " + newValue + " to " + row.getNodeId());
        
        // The row keeps the old value until the write completes; only then is it set on the FX
        // thread.
        opc.writeValue(row.getNodeId(), newValue)
            .thenAccept(success -> {
                Platform.runLater(() -> {
                    if (success) {
                        row.setValue(newValue);
                        log("✅ Write successful: " + row.getNodeId() + " = " + newValue);
                    } else {
                        alert("Write Failed", "Failed to write value to " + row.getNodeId());
                        row.setValue(oldValue); // Rollback
                    }
                });
            })
            .exceptionally(ex -> {
                Platform.runLater(() -> {
                    alert("Write Error", "Error: " + ex.getMessage());
                    row.setValue(oldValue); // Rollback
                });
                return null;
            });
    }

    /**
     * Exposed to scripts as opc; its only public method is isConnected, so scripts can check the
     * connection state but cannot call the service directly.
     */
    public static final class JsOpcBridge {
        private final OpcUaService opc;

        public JsOpcBridge(OpcUaService opc) {
            this.opc = opc;
        }

        public boolean isConnected() {
            return opc.isConnected();
        }
    }
}
