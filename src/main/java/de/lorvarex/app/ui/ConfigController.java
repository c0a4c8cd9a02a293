/*
 * JavaFX controller for a settings dialog that edits server endpoint, HTTP/HTTPS ports, keystore,
 * config encryption and REST login settings, plus a system-init script and a list of script
 * templates. The FXML loader injects the fields and calls initialize, which builds the two script
 * editors, wires the template list and loads the script and templates from their services;
 * setSettings then copies a Settings record into the form and reloads both. Template edits stay in
 * the shared form until commitTemplate writes them into the selected ScriptTemplate, which happens
 * on selection change, new template and save. Saving builds a new Settings, writes it and both
 * script stores, then hides the window so the owner can read getUpdatedSettings.
 */
package de.lorvarex.app.ui;

import de.lorvarex.app.config.AppPaths;
import de.lorvarex.app.config.ConfigSecurity;
import de.lorvarex.app.config.Settings;
import de.lorvarex.app.config.SettingsService;
import de.lorvarex.app.model.ScriptTemplate;
import de.lorvarex.app.model.SystemInitScript;
import de.lorvarex.app.service.ScriptTemplateService;
import de.lorvarex.app.service.SystemInitScriptService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

public class ConfigController {
    @FXML
    private TextField endpointTextBox;

    @FXML
    private CheckBox httpEnabledCheckBox;

    @FXML
    private TextField httpPortTextBox;

    @FXML
    private CheckBox httpsEnabledCheckBox;

    @FXML
    private TextField httpsPortTextBox;

    @FXML
    private TextField keystorePathTextBox;

    @FXML
    private PasswordField keystorePasswordTextBox;

    @FXML
    private ComboBox<String> keystoreTypeComboBox;

    @FXML
    private CheckBox systemInitEnabledCheckBox;

    @FXML
    private CheckBox systemInitRunAtProgramStartCheckBox;

    @FXML
    private CheckBox systemInitRunAfterConnectCheckBox;

    @FXML
    private StackPane systemInitEditorHost;

    @FXML
    private Label systemInitPathLabel;

    @FXML
    private ListView<ScriptTemplate> templateListView;

    @FXML
    private TextField templateNameField;

    @FXML
    private CheckBox templateEnabledCheckBox;

    @FXML
    private StackPane templateEditorHost;

    @FXML
    private Label templatePathLabel;

    @FXML
    private Label configDirectoryLabel;

    @FXML
    private Label settingsPathLabel;

    @FXML
    private CheckBox configEncryptionEnabledCheckBox;

    @FXML
    private PasswordField configEncryptionPasswordField;

    @FXML
    private CheckBox restAuthEnabledCheckBox;

    @FXML
    private TextField restAuthUserTextBox;

    @FXML
    private PasswordField restAuthPasswordField;

    /**
     * Settings passed to setSettings; fields the dialog does not edit (script logging values, the
     * stored REST hash) are copied from it on save, with Settings.defaults() used while it is
     * still null.
     */
    private Settings initial;
    /**
     * Stays null until the save handler builds a new Settings, so getUpdatedSettings can tell a
     * save from a dialog that was simply closed.
     */
    private Settings updated;
    private final SettingsService settingsService = new SettingsService();
    private final SystemInitScriptService systemInitScriptService = new SystemInitScriptService();
    private final ScriptTemplateService scriptTemplateService = new ScriptTemplateService();
    private JavaScriptEditorPane systemInitEditor;
    private JavaScriptEditorPane templateEditor;
    /**
     * True only while setTemplateItems replaces the list items, so the selection listener does not
     * commit the form into an item that is being dropped.
     */
    private boolean loadingTemplateSelection;
    /**
     * Supplied by the owner; when it is null the run button only saves the script.
     */
    private Consumer<SystemInitScript> systemInitRunner;

    /**
     * Null checks let this run against a partially injected form. The REST password field is
     * cleared rather than filled because Settings holds only a hash, and a blank field keeps that
     * hash on save. Reloading the script and templates from disk here discards any unsaved edits
     * in those sections.
     */
    public void setSettings(Settings s) {
        this.initial = s;
        if (endpointTextBox != null) endpointTextBox.setText(s.endpoint());
        if (httpEnabledCheckBox != null) httpEnabledCheckBox.setSelected(s.httpEnabled());
        if (httpPortTextBox != null) httpPortTextBox.setText(String.valueOf(s.httpPort()));
        if (httpsEnabledCheckBox != null) httpsEnabledCheckBox.setSelected(s.httpsEnabled());
        if (httpsPortTextBox != null) httpsPortTextBox.setText(String.valueOf(s.httpsPort()));
        if (keystorePathTextBox != null) keystorePathTextBox.setText(s.keystorePath());
        if (keystorePasswordTextBox != null) keystorePasswordTextBox.setText(s.keystorePassword());
        if (keystoreTypeComboBox != null) keystoreTypeComboBox.setValue(s.keystoreType());
        if (configDirectoryLabel != null) configDirectoryLabel.setText(AppPaths.configDirectory().toString());
        if (settingsPathLabel != null) settingsPathLabel.setText(settingsService.getFile().toString());
        if (configEncryptionEnabledCheckBox != null) configEncryptionEnabledCheckBox.setSelected(s.configEncryptionEnabled());
        if (configEncryptionPasswordField != null) configEncryptionPasswordField.setText(s.configEncryptionPassword());
        if (restAuthEnabledCheckBox != null) restAuthEnabledCheckBox.setSelected(s.restAuthEnabled());
        if (restAuthUserTextBox != null) restAuthUserTextBox.setText(s.restAuthUser());
        if (restAuthPasswordField != null) restAuthPasswordField.clear();
        loadSystemInitScript();
        loadScriptTemplates();
    }

    public void setSystemInitRunner(Consumer<SystemInitScript> systemInitRunner) {
        this.systemInitRunner = systemInitRunner;
    }

    /**
     * The editors are created before setupTemplateList and the loads, because showTemplate and
     * loadSystemInitScript write into them; the list listener is wired before items arrive so the
     * first selection already goes through it.
     */
    @FXML
    public void initialize() {
        if (keystoreTypeComboBox != null) {
            // JKS is also the fallback type the save handler uses when this combo box is absent.
            keystoreTypeComboBox.getItems().addAll("JKS", "PKCS12");
            keystoreTypeComboBox.setValue("JKS");
        }

        if (configDirectoryLabel != null) configDirectoryLabel.setText(AppPaths.configDirectory().toString());
        if (settingsPathLabel != null) settingsPathLabel.setText(settingsService.getFile().toString());

        systemInitEditor = new JavaScriptEditorPane(260);
        if (systemInitEditorHost != null) systemInitEditorHost.getChildren().setAll(systemInitEditor);
        if (systemInitPathLabel != null) systemInitPathLabel.setText(systemInitScriptService.getFilePath());

        templateEditor = new JavaScriptEditorPane(260);
        if (templateEditorHost != null) templateEditorHost.getChildren().setAll(templateEditor);
        if (templatePathLabel != null) templatePathLabel.setText(scriptTemplateService.getFilePath());
        setupTemplateList();

        loadSystemInitScript();
        loadScriptTemplates();
    }

    /**
     * Both ports are parsed before anything is written, so text such as "80a" or an empty field
     * raises NumberFormatException, shows an error and leaves the dialog open with nothing saved.
     */
    @FXML
    public void SaveButton_Click(ActionEvent e) {
        try {
            int httpPort = Integer.parseInt(httpPortTextBox.getText());
            int httpsPort = Integer.parseInt(httpsPortTextBox.getText());

            Settings base = initial != null ? initial : Settings.defaults();
            String newRestPassword = restAuthPasswordField != null ? restAuthPasswordField.getText() : "";
            // A blank password field keeps the stored hash. Only a newly typed password is hashed
            // with salted PBKDF2, and the plain text is never put into Settings.
            String restHash = (newRestPassword == null || newRestPassword.isBlank())
                    ? base.restAuthPasswordHash()
                    : ConfigSecurity.hashPassword(newRestPassword);

            this.updated = new Settings(
                    endpointTextBox.getText(),
                    "http://localhost:" + httpPort,
                    httpEnabledCheckBox != null && httpEnabledCheckBox.isSelected(),
                    httpPort,
                    httpsEnabledCheckBox != null && httpsEnabledCheckBox.isSelected(),
                    httpsPort,
                    keystorePathTextBox != null ? keystorePathTextBox.getText() : "",
                    keystorePasswordTextBox != null ? keystorePasswordTextBox.getText() : "",
                    keystoreTypeComboBox != null ? keystoreTypeComboBox.getValue() : "JKS",
                    base.scriptLoggingEnabled(),
                    base.scriptLogLevel(),
                    base.scriptLogDirectory(),
                    configEncryptionEnabledCheckBox != null && configEncryptionEnabledCheckBox.isSelected(),
                    configEncryptionPasswordField != null ? configEncryptionPasswordField.getText() : "",
                    restAuthEnabledCheckBox != null && restAuthEnabledCheckBox.isSelected(),
                    restAuthUserTextBox != null && !restAuthUserTextBox.getText().isBlank() ? restAuthUserTextBox.getText() : "admin",
                    restHash
            );

            // Settings are written first, then the system-init script, then the templates; an
            // IOException from any step skips the later ones and keeps the window open.
            settingsService.save(updated);
            saveSystemInitScript();
            saveScriptTemplates();

            // The window is hidden only after all three writes have returned normally.
            endpointTextBox.getScene().getWindow().hide();
        } catch (NumberFormatException ex) {
            showError("Invalid port number", ex.getMessage());
        } catch (IOException ex) {
            showError("System Init speichern fehlgeschlagen", ex.getMessage());
        }
    }

    @FXML
    public void CancelButton_Click(ActionEvent e) {
        // Leaves updated untouched, so a dialog with no earlier save returns an empty Optional.
        endpointTextBox.getScene().getWindow().hide();
    }

    /**
     * The script is saved before it is run, so the runner gets exactly the persisted config; if
     * saving throws, the runner is not called.
     */
    @FXML
    public void RunSystemInit_Click(ActionEvent e) {
        try {
            SystemInitScript config = saveSystemInitScript();
            if (systemInitRunner != null) {
                systemInitRunner.accept(config);
            }
        } catch (IOException ex) {
            showError("System Init speichern/ausfuehren fehlgeschlagen", ex.getMessage());
        }
    }

    @FXML
    public void InsertRegLoginTemplate_Click(ActionEvent e) {
        // Inserts a fixed example that posts a login request, checks for a 2xx status, and stores
        // the parsed response in global.session, global.token and global.apiResult.
        if (systemInitEditor == null) return;
        systemInitEditor.insertTextAtCaret("""
                var response = http.postJson("http://localhost:9000/api/reglogin", {
                  client: "opcua-client",
                  user: "opc",
                  password: "secret"
                });

                if (response.status < 200 || response.status >= 300) {
                  throw "RegLogin failed: HTTP " + response.status + " / " + response.body;
                }

                var result = JSON.parse(response.body);
                global.session = result;
                global.token = result.token;
                global.apiResult = result;
                log.info("RegLogin OK");
                """);
    }

    @FXML
    public void NewTemplate_Click(ActionEvent e) {
        if (templateListView == null) return;
        // The current item is committed before the list changes; the select call below also fires
        // the listener, which commits the old item again and shows the new one.
        ScriptTemplate current = templateListView.getSelectionModel().getSelectedItem();
        if (current != null) {
            commitTemplate(current);
        }

        ScriptTemplate template = new ScriptTemplate();
        template.setName("Neues Template");
        template.setEnabled(true);
        template.setBuiltIn(false);
        template.setScript("""
                // Eigenes Template
                // Platzhalter:
                // {{readNumberVars}}      -> var Name = Number(opc.read("ns=..."));
                // {{readTextVars}}        -> var Name = opc.read("ns=...");
                // {{payloadFields}}       -> JSON-Felder aus selektierten Nodes
                // {{opcWritesFromResult}} -> opc.write(...) fuer selektierte Nodes
                {{readNumberVars}}

                var response = http.postJson("http://localhost:9000/api/process", {
                {{payloadFields}}});

                var result = JSON.parse(response.body);
                global.apiResult = result;
                {{opcWritesFromResult}}
                """);

        // The new template exists only in the list until templates are saved.
        templateListView.getItems().add(template);
        templateListView.getSelectionModel().select(template);
    }

    @FXML
    public void DeleteTemplate_Click(ActionEvent e) {
        if (templateListView == null) return;
        ScriptTemplate selected = templateListView.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        // Removal affects only the list; the file changes on the next template save. When items
        // remain, the first is selected and shown explicitly, otherwise the form is cleared.
        templateListView.getItems().remove(selected);
        if (!templateListView.getItems().isEmpty()) {
            templateListView.getSelectionModel().select(0);
            showTemplate(templateListView.getSelectionModel().getSelectedItem());
        } else {
            clearTemplateForm();
        }
    }

    @FXML
    public void ResetTemplates_Click(ActionEvent e) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Templates zuruecksetzen");
        confirm.setHeaderText("Standard-Templates wiederherstellen?");
        confirm.setContentText("Eigene Aenderungen in GET/POST/SET und eigene Templates werden ersetzt.");
        // Closing the dialog without a button yields an empty result, which orElse maps to CANCEL,
        // so only an explicit OK proceeds.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }

        try {
            // The defaults returned by the service replace the whole list, dropping any
            // uncommitted form edits.
            List<ScriptTemplate> defaults = scriptTemplateService.resetDefaults();
            setTemplateItems(defaults);
        } catch (IOException ex) {
            showError("Templates zuruecksetzen fehlgeschlagen", ex.getMessage());
        }
    }

    /**
     * Saves only the templates; settings and the system-init script are not written and the window
     * stays open.
     */
    @FXML
    public void SaveTemplates_Click(ActionEvent e) {
        try {
            saveScriptTemplates();
        } catch (IOException ex) {
            showError("Templates speichern fehlgeschlagen", ex.getMessage());
        }
    }

    @FXML
    public void InsertTemplatePlaceholders_Click(ActionEvent e) {
        if (templateEditor == null) return;
        templateEditor.insertTextAtCaret("""

                // Verfuegbare Platzhalter:
                {{readNumberVars}}
                {{payloadFields}}
                {{opcWritesFromResult}}
                """);
    }

    @FXML
    public void BrowseKeystore_Click(ActionEvent e) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select Keystore");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Keystore Files", "*.jks", "*.p12", "*.pfx"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );
        // A cancelled chooser returns null, which leaves the current path unchanged.
        File file = fc.showOpenDialog(keystorePathTextBox.getScene().getWindow());
        if (file != null) {
            keystorePathTextBox.setText(file.getAbsolutePath());
        }
    }

    /**
     * Any exception, not only IO failures, is caught; the message is shown as a comment line in
     * the editor instead of an alert, and the checkboxes keep their previous state.
     */
    private void loadSystemInitScript() {
        try {
            SystemInitScript config = systemInitScriptService.load();
            if (systemInitEnabledCheckBox != null) systemInitEnabledCheckBox.setSelected(config.isEnabled());
            if (systemInitRunAtProgramStartCheckBox != null) systemInitRunAtProgramStartCheckBox.setSelected(config.isRunAtProgramStart());
            if (systemInitRunAfterConnectCheckBox != null) systemInitRunAfterConnectCheckBox.setSelected(config.isRunAfterConnect());
            if (systemInitEditor != null) systemInitEditor.setText(config.getScript());
        } catch (Exception ex) {
            if (systemInitEditor != null) {
                systemInitEditor.setText("// System Init konnte nicht geladen werden: " + ex.getMessage());
            }
        }
    }

    private SystemInitScript saveSystemInitScript() throws IOException {
        // The stored config is loaded first so properties not shown in the form keep their stored
        // values.
        SystemInitScript config = systemInitScriptService.load();
        config.setEnabled(systemInitEnabledCheckBox != null && systemInitEnabledCheckBox.isSelected());
        config.setRunAtProgramStart(systemInitRunAtProgramStartCheckBox != null && systemInitRunAtProgramStartCheckBox.isSelected());
        // Unlike the other two flags, this one defaults to true when its checkbox is missing.
        config.setRunAfterConnect(systemInitRunAfterConnectCheckBox == null || systemInitRunAfterConnectCheckBox.isSelected());
        config.setScript(systemInitEditor != null ? systemInitEditor.getText() : "");
        systemInitScriptService.save(config);
        return config;
    }

    private void setupTemplateList() {
        if (templateListView == null) return;

        // Cells are reused, so empty cells must clear their text. An enabled built-in named GET
        // renders as "● GET · Standard"; a disabled custom one gets a hollow circle and no suffix.
        templateListView.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(ScriptTemplate item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText((item.isEnabled() ? "\u25cf " : "\u25cb ") + item.getName()
                            + (item.isBuiltIn() ? " \u00b7 Standard" : ""));
                }
            }
        });

        // Committing the old item before showing the new one keeps each ScriptTemplate in step
        // with what the form showed while it was selected.
        templateListView.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            if (loadingTemplateSelection) return;
            if (oldValue != null) {
                commitTemplate(oldValue);
            }
            showTemplate(newValue);
        });
    }

    private void loadScriptTemplates() {
        if (templateListView == null) return;
        try {
            // Unlike the system-init load, failures here open an error dialog.
            setTemplateItems(scriptTemplateService.load());
        } catch (Exception ex) {
            showError("Templates laden fehlgeschlagen", ex.getMessage());
        }
    }

    private void setTemplateItems(List<ScriptTemplate> templates) {
        if (templateListView == null) return;
        loadingTemplateSelection = true;
        // A null list is treated as empty. The flag covers only setAll, so the select(0) below
        // goes through the listener normally.
        templateListView.getItems().setAll(templates == null ? List.of() : templates);
        loadingTemplateSelection = false;

        if (!templateListView.getItems().isEmpty()) {
            templateListView.getSelectionModel().select(0);
            // Called explicitly as well, so the form shows the first item even when the selection
            // did not change and the listener did not fire.
            showTemplate(templateListView.getSelectionModel().getSelectedItem());
        } else {
            clearTemplateForm();
        }
    }

    /**
     * A null template clears the form, and a null script shows as empty text.
     */
    private void showTemplate(ScriptTemplate template) {
        if (template == null) {
            clearTemplateForm();
            return;
        }
        if (templateNameField != null) templateNameField.setText(template.getName());
        if (templateEnabledCheckBox != null) templateEnabledCheckBox.setSelected(template.isEnabled());
        if (templateEditor != null) templateEditor.setText(template.getScript() == null ? "" : template.getScript());
    }

    private void clearTemplateForm() {
        if (templateNameField != null) templateNameField.clear();
        // Enabled is the cleared default, the same value a new template starts with.
        if (templateEnabledCheckBox != null) templateEnabledCheckBox.setSelected(true);
        if (templateEditor != null) templateEditor.setText("");
    }

    /**
     * Must run before the form shows another item, or the typed edits are lost. The timestamp is
     * set on each commit, even when nothing changed.
     */
    private void commitTemplate(ScriptTemplate template) {
        if (template == null) return;
        if (templateNameField != null) template.setName(templateNameField.getText());
        if (templateEnabledCheckBox != null) template.setEnabled(templateEnabledCheckBox.isSelected());
        if (templateEditor != null) template.setScript(templateEditor.getText());
        template.setUpdatedAt(System.currentTimeMillis());
    }

    private List<ScriptTemplate> collectTemplates() {
        if (templateListView == null) return List.of();
        // The selected item is committed first so edits still only in the form are included.
        ScriptTemplate current = templateListView.getSelectionModel().getSelectedItem();
        if (current != null) {
            commitTemplate(current);
        }
        // A separate list is returned, so the service does not receive the ListView's observable
        // item list.
        return new ArrayList<>(templateListView.getItems());
    }

    private void saveScriptTemplates() throws IOException {
        if (templateListView == null) return;
        // The list the service returns replaces the items, which reselects the first template
        // after each save.
        List<ScriptTemplate> saved = scriptTemplateService.save(collectTemplates());
        setTemplateItems(saved);
    }

    private void showError(String title, String message) {
        // Blocks until the user closes it; the title is used as both window title and header.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Empty when the dialog was cancelled or never saved.
     */
    public Optional<Settings> getUpdatedSettings() {
        return Optional.ofNullable(updated);
    }
}
