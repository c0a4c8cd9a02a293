/*
 * Adds a JavaFX table column whose per-row "Actions" button opens a modal dialog listing that
 * node's actions as held by ActionService. From that list the user can toggle, edit, test, delete
 * or add actions. Every change is written to the service first and then mirrored into the visible
 * list. Adding and editing both go through editActionDialog, which builds a fresh NodeAction from
 * the form or returns null. Script text can be pre-filled from snippets built by
 * ScriptSnippetBuilder over the rows the supplier returns, or from enabled templates rendered by
 * ScriptTemplateService.
 */
package de.lorvarex.app.ui;

import de.lorvarex.app.model.NodeAction;
import de.lorvarex.app.model.NodeRow;
import de.lorvarex.app.model.ScriptTemplate;
import de.lorvarex.app.scripting.ScriptSnippetBuilder;
import de.lorvarex.app.service.ActionService;
import de.lorvarex.app.service.ScriptTemplateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Stateless apart from its collaborators, so one instance can serve the column's cells and all
 * dialogs they open.
 */
public class ActionButtonHelper {

    private final ActionService actionService;
    /**
     * Source of rows for snippet and template node IDs; the constructor guarantees it is never
     * null, at worst yielding an empty list.
     */
    private final Supplier<List<NodeRow>> monitoredNodesSupplier;
    /**
     * Templates are re-read from this service each time an edit dialog opens, so configuration
     * changes show up without recreating the helper.
     */
    private final ScriptTemplateService scriptTemplateService = new ScriptTemplateService();

    public ActionButtonHelper(ActionService actionService) {
        // Without a supplier every snippet button falls back to the placeholder node ID, because
        // selectedSpecs then always returns an empty list.
        this(actionService, List::of);
    }

    public ActionButtonHelper(ActionService actionService, Supplier<List<NodeRow>> monitoredNodesSupplier) {
        this.actionService = actionService;
        this.monitoredNodesSupplier = monitoredNodesSupplier != null ? monitoredNodesSupplier : List::of;
    }

    /**
     * Cells have item type Void and look up their NodeRow by index, since the column itself
     * carries no value.
     */
    public TableColumn<NodeRow, Void> createActionColumn() {
        TableColumn<NodeRow, Void> actionCol = new TableColumn<>("Actions");
        actionCol.setPrefWidth(130);
        // JavaFX recycles cells, so the button and box are built once per cell and only shown or
        // hidden in updateItem.
        actionCol.setCellFactory(column -> new TableCell<>() {
            private final Button btnActions = new Button("Actions");
            private final HBox container = new HBox(5, btnActions);
            {
                btnActions.setMaxWidth(Double.MAX_VALUE);
                container.setAlignment(Pos.CENTER);
                btnActions.setOnAction(e -> {
                    // The row is looked up at click time rather than captured, because a recycled
                    // cell may now stand for a different row; selection is checked again because
                    // it may have changed since rendering.
                    NodeRow row = getTableView().getItems().get(getIndex());
                    if (row != null && row.isSelected()) showActionDialog(row);
                });
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // The bounds check stops get from throwing when a cell's index lies past the end
                // of the current items.
                if (empty || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                } else {
                    NodeRow row = getTableView().getItems().get(getIndex());
                    // The button appears only for rows that are both selected and readable.
                    setGraphic(row != null && row.isSelected() && row.isReadable() ? container : null);
                }
            }
        });
        return actionCol;
    }

    /**
     * The list is loaded from the service once; later changes are applied to both the service and
     * the list by the handlers below.
     */
    private void showActionDialog(NodeRow nodeRow) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Manage Actions");
        dialog.setHeaderText("Actions for: " + nodeRow.getDisplayName() + "\nNode: " + nodeRow.getNodeId());
        VBox mainBox = new VBox(10);
        mainBox.setPadding(new Insets(10));
        mainBox.setPrefSize(800, 520);

        ListView<NodeAction> actionList = new ListView<>();
        actionList.setPrefHeight(340);
        actionList.getItems().addAll(actionService.getActions(nodeRow.getNodeId()));
        VBox.setVgrow(actionList, Priority.ALWAYS);
        actionList.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(NodeAction action, boolean empty) {
                super.updateItem(action, empty);
                // Returning early matters because a recycled cell would otherwise keep showing the
                // previous action's controls.
                if (empty || action == null) { setGraphic(null); return; }
                HBox cell = new HBox(10);
                cell.setAlignment(Pos.CENTER_LEFT);
                cell.setPadding(new Insets(5));
                CheckBox enabled = new CheckBox();
                enabled.setSelected(action.isEnabled());
                // The checkbox writes straight to the service keyed by node ID and action name.
                enabled.setOnAction(e -> actionService.setActionEnabled(action.getNodeId(), action.getActionName(), enabled.isSelected()));
                // For example, name "Alarm", trigger ON_CHANGE and an enabled init script produce
                // "Alarm (ON_CHANGE) · init".
                Label label = new Label(action.getActionName() + " (" + action.getTriggerType() + ")" + (action.isInitEnabled()?" · init":"") + (action.isConditionEnabled()?" · condition":""));
                label.setMinWidth(310);
                HBox.setHgrow(label, Priority.ALWAYS);
                Button btnEdit = new Button("Edit");
                // The list is reloaded from the service after editing because editAction stores a
                // newly built NodeAction, so the object shown in the list would be stale.
                btnEdit.setOnAction(e -> { editAction(action); actionList.getItems().setAll(actionService.getActions(nodeRow.getNodeId())); actionList.refresh(); });
                Button btnTest = new Button("Test");
                btnTest.setOnAction(e -> testAction(action, nodeRow));
                Button btnDelete = new Button("Delete");
                // Removal uses the same node ID and name key in the service, then drops this exact
                // item from the visible list.
                btnDelete.setOnAction(e -> { actionService.removeAction(action.getNodeId(), action.getActionName()); actionList.getItems().remove(action); });
                cell.getChildren().addAll(enabled,label,btnEdit,btnTest,btnDelete);
                setGraphic(cell);
            }
        });

        Button addButton = new Button("Add New Action");
        addButton.setOnAction(e -> {
            // Passing this row gives the new action its node ID; null means the user cancelled or
            // validation failed.
            NodeAction action = editActionDialog(null, nodeRow);
            if (action != null) { actionService.addAction(action); actionList.getItems().add(action); }
        });
        mainBox.getChildren().addAll(actionList, new HBox(10, addButton));
        dialog.getDialogPane().setContent(mainBox);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        dialog.setResizable(true);
        dialog.showAndWait();
    }

    /**
     * The synthetic NodeRow only carries the action's node ID into the dialog; its other fields
     * are placeholders.
     */
    private void editAction(NodeAction action) {
        String oldNodeId = action.getNodeId();
        String oldName = action.getActionName();
        NodeRow triggerRow = new NodeRow(true, action.getActionName(), "Variable", action.getNodeId(), "", "", "");
        NodeAction edited = editActionDialog(action, triggerRow);
        if (edited != null) {
            // A renamed or moved action must not leave its old entry behind
            if (!String.valueOf(oldName).equals(edited.getActionName()) || !String.valueOf(oldNodeId).equals(edited.getNodeId())) actionService.removeAction(oldNodeId, oldName);
            actionService.addAction(edited);
        }
    }

    /**
     * Returns a newly built NodeAction on a valid OK and null otherwise; the existing action
     * passed in is only read, never modified.
     */
    private NodeAction editActionDialog(NodeAction existing, NodeRow triggerRow) {
        boolean create = (existing == null);
        Dialog<NodeAction> dialog = new Dialog<>();
        dialog.setTitle(create ? "Create New Action" : "Edit Action");
        dialog.setHeaderText((create ? "Add action for: " : "Edit action for: ") + triggerRow.getNodeId());
        dialog.setResizable(true);

        VBox main = new VBox(12);
        main.setPadding(new Insets(16));
        main.setPrefSize(900, 760);

        TextField nameField = new TextField(create ? "" : existing.getActionName());
        nameField.setPromptText("z. B. Temperatur_Alarm");
        ComboBox<NodeAction.TriggerType> triggerCombo = new ComboBox<>();
        triggerCombo.getItems().addAll(NodeAction.TriggerType.values());
        // New actions default to ON_CHANGE and, below, to a 1000 ms interval.
        triggerCombo.setValue(create ? NodeAction.TriggerType.ON_CHANGE : existing.getTriggerType());
        triggerCombo.setMaxWidth(Double.MAX_VALUE);

        TextField triggerValueField = new TextField(create ? "" : nullToEmpty(existing.getTriggerValue()));
        triggerValueField.setPromptText("nur fuer ON_VALUE / ON_GREATER_THAN / ON_LESS_THAN");
        TextField intervalField = new TextField(create ? "1000" : String.valueOf(existing.getIntervalMs()));
        intervalField.setPromptText("ms fuer ON_INTERVAL");

        CheckBox initEnabled = new CheckBox("Action-Initial-Script aktivieren");
        initEnabled.setSelected(!create && existing.isInitEnabled());
        JavaScriptEditorPane initEditor = new JavaScriptEditorPane(170);
        initEditor.setText(create ? "" : nullToEmpty(existing.getInitScript()));
        TitledPane initPane = new TitledPane("Action Init / Session", initEditor);
        initPane.setExpanded(initEnabled.isSelected());
        // The pane is disabled while its checkbox is unchecked; the expanded state is only set
        // initially and is not bound.
        initPane.disableProperty().bind(initEnabled.selectedProperty().not());

        CheckBox conditionEnabled = new CheckBox("Bedingung aktivieren");
        conditionEnabled.setSelected(!create && existing.isConditionEnabled());
        JavaScriptEditorPane conditionEditor = new JavaScriptEditorPane(170);
        conditionEditor.setText(create ? "" : nullToEmpty(existing.getConditionScript()));
        TitledPane conditionPane = new TitledPane("Condition JavaScript - letzter Ausdruck muss true/false sein", conditionEditor);
        conditionPane.setExpanded(conditionEnabled.isSelected());
        conditionPane.disableProperty().bind(conditionEnabled.selectedProperty().not());

        JavaScriptEditorPane scriptEditor = new JavaScriptEditorPane(280);
        scriptEditor.setText(create ? "" : nullToEmpty(existing.getScript()));

        Label helperInfo = new Label("Auswahl erzeugt echten Code mit festen NodeIDs. Keine Variable haengt von Checkboxen zur Laufzeit ab.");
        helperInfo.setWrapText(true);
        HBox helperButtons = new HBox(8);
        Button addReadNumber = new Button("Auswahl als var Number einfuegen");
        Button addReadText = new Button("Auswahl als var Text einfuegen");
        Button addWrite = new Button("Auswahl als opc.write einfuegen");
        Button addConditionRead = new Button("Auswahl in Bedingung lesen");
        helperButtons.getChildren().addAll(addReadNumber, addReadText, addWrite, addConditionRead);
        helperButtons.setAlignment(Pos.CENTER_LEFT);

        VBox templateBox = new VBox(6);
        Label templateLabel = new Label("Templates aus Configuration");
        templateLabel.setStyle("-fx-font-weight:bold;");
        HBox templateButtons = new HBox(8);
        templateButtons.setAlignment(Pos.CENTER_LEFT);
        // Templates are loaded once when the dialog opens.
        loadTemplateButtons(templateButtons, scriptEditor);
        templateBox.getChildren().addAll(templateLabel, templateButtons);

        // The read buttons insert into the main script; the write snippet assigns the expression
        // "result.value"; the last button targets the condition editor instead.
        addReadNumber.setOnAction(e -> scriptEditor.insertTextAtCaret(snippetFromSelected("readNumber", "")));
        addReadText.setOnAction(e -> scriptEditor.insertTextAtCaret(snippetFromSelected("read", "")));
        addWrite.setOnAction(e -> scriptEditor.insertTextAtCaret(snippetFromSelected("write", "result.value")));
        addConditionRead.setOnAction(e -> conditionEditor.insertTextAtCaret(snippetFromSelected("readNumber", "")));

        GridPane form = new GridPane();
        form.setHgap(10); form.setVgap(8);
        form.add(new Label("Name"), 0, 0); form.add(nameField, 1, 0);
        form.add(new Label("Trigger"), 0, 1); form.add(triggerCombo, 1, 1);
        form.add(new Label("Trigger Value"), 0, 2); form.add(triggerValueField, 1, 2);
        form.add(new Label("Interval ms"), 0, 3); form.add(intervalField, 1, 3);
        GridPane.setHgrow(nameField, Priority.ALWAYS); GridPane.setHgrow(triggerCombo, Priority.ALWAYS); GridPane.setHgrow(triggerValueField, Priority.ALWAYS); GridPane.setHgrow(intervalField, Priority.ALWAYS);
        // The initial call sets the field states for the starting trigger; the listener keeps them
        // in step with later changes.
        updateTriggerFields(triggerCombo.getValue(), triggerValueField, intervalField);
        triggerCombo.valueProperty().addListener((obs, oldVal, newVal) -> updateTriggerFields(newVal, triggerValueField, intervalField));

        main.getChildren().addAll(form, new Separator(), helperInfo, helperButtons, templateBox, initEnabled, initPane, conditionEnabled, conditionPane, new Label("Hauptscript"), scriptEditor);
        VBox.setVgrow(scriptEditor, Priority.ALWAYS);

        // Wrapping in a ScrollPane lets the 900x760 content scroll when the dialog is sized
        // smaller.
        dialog.getDialogPane().setContent(new ScrollPane(main));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // On a failed check an alert is shown and null returned, so the caller sees the same
        // result as Cancel.
        dialog.setResultConverter(bt -> {
            if (bt == ButtonType.OK) {
                String name = nullToEmpty(nameField.getText()).trim();
                String script = nullToEmpty(scriptEditor.getText()).trim();
                if (name.isEmpty()) { showAlert("Validation", "Name fehlt", "Bitte Action-Namen eingeben."); return null; }
                if (script.isEmpty()) { showAlert("Validation", "Script fehlt", "Bitte JavaScript-Code eingeben."); return null; }
                NodeAction a = new NodeAction();
                // The name is stored trimmed while the script is stored as typed; the trigger
                // value is saved even when its field is disabled.
                a.setNodeId(triggerRow.getNodeId()); a.setActionName(name); a.setTriggerType(triggerCombo.getValue()); a.setTriggerValue(triggerValueField.getText());
                a.setScript(scriptEditor.getText()); a.setInitEnabled(initEnabled.isSelected()); a.setInitScript(initEditor.getText());
                a.setConditionEnabled(conditionEnabled.isSelected()); a.setConditionScript(conditionEditor.getText());
                // Condition node IDs and aliases are always reset to empty collections on save.
                a.setConditionNodeIds(List.of()); a.setNodeAliases(Map.of());
                // New actions start enabled; edited ones keep their previous enabled flag.
                a.setEnabled(create || existing == null || existing.isEnabled());
                // Text that is not an integer, such as "", "abc" or "1.5", is stored as 1000.
                try { a.setIntervalMs(Integer.parseInt(intervalField.getText())); } catch (NumberFormatException ex) { a.setIntervalMs(1000); }
                return a;
            }
            return null;
        });
        // Deferred with runLater so the focus request takes effect once the dialog is showing.
        Platform.runLater(nameField::requestFocus);
        Optional<NodeAction> result = dialog.showAndWait();
        return result.orElse(null);
    }

    /**
     * Clears the box first so the buttons are rebuilt from the current template list each time.
     */
    private void loadTemplateButtons(HBox templateButtons, JavaScriptEditorPane scriptEditor) {
        templateButtons.getChildren().clear();
        try {
            List<ScriptTemplate> templates = scriptTemplateService.load();
            for (ScriptTemplate tpl : templates) {
                // Null and disabled templates get no button.
                if (tpl == null || !tpl.isEnabled()) continue;
                Button b = new Button(tpl.getName());
                // Rendering happens at click time, so the snippet uses the supplier's rows as they
                // are then, not when the dialog opened.
                b.setOnAction(e -> scriptEditor.insertTextAtCaret(snippetFromTemplate(tpl.getId())));
                templateButtons.getChildren().add(b);
            }
            // The manage button is only added when loading succeeds.
            Button manage = new Button("Templates verwalten...");
            manage.setOnAction(e -> showAlert("Templates", "Templates bearbeiten", "Unter Configuration → Script Templates koennen GET/POST/SET und eigene Templates bearbeitet werden."));
            templateButtons.getChildren().add(manage);
        } catch (Exception ex) {
            Button err = new Button("Templates konnten nicht geladen werden");
            err.setDisable(true);
            templateButtons.getChildren().add(err);
        }
    }

    /**
     * Any rendering error is inserted as a comment line instead of being thrown, so a bad template
     * cannot break the editor.
     */
    private String snippetFromTemplate(String templateId) {
        try {
            return scriptTemplateService.render(templateId, selectedSpecs());
        } catch (Exception e) {
            return "// Template Fehler: " + e.getMessage() + "\n";
        }
    }


    /**
     * Converts every row the supplier returns into a spec, without checking isSelected; rows that
     * are null or have a null or blank node ID are skipped.
     */
    private List<ScriptSnippetBuilder.NodeSpec> selectedSpecs() {
        List<ScriptSnippetBuilder.NodeSpec> specs = new ArrayList<>();
        List<NodeRow> rows = monitoredNodesSupplier.get();
        if (rows == null || rows.isEmpty()) return specs;
        for (NodeRow row : rows) {
            if (row == null || row.getNodeId() == null || row.getNodeId().isBlank()) continue;
            specs.add(new ScriptSnippetBuilder.NodeSpec(row.getNodeId(), row.getDisplayName()));
        }
        return specs;
    }

    private String snippetFromSelected(String mode, String writeExpression) {
        List<ScriptSnippetBuilder.NodeSpec> specs = selectedSpecs();
        // With no usable rows, a comment plus a placeholder node snippet is returned: write mode
        // gets a write call, and every other mode, readNumber included, gets the read variant.
        if (specs.isEmpty()) {
            return "// Keine markierten Nodes vorhanden. NodeID direkt einsetzen:\n" + ("write".equals(mode)
                    ? ScriptSnippetBuilder.write("ns=3;s=Node", writeExpression)
                    : ScriptSnippetBuilder.read("ns=3;s=Node", "Node", true));
        }
        // Otherwise the mode, the specs and the write expression are handed on unchanged.
        return ScriptSnippetBuilder.build(mode, specs, writeExpression);
    }

    /**
     * A null type disables both fields, since it matches none of the checks.
     */
    private void updateTriggerFields(NodeAction.TriggerType type, TextField triggerValueField, TextField intervalField) {
        // Only the three comparison triggers need a trigger value; only ON_INTERVAL needs an
        // interval.
        boolean needsValue = type == NodeAction.TriggerType.ON_VALUE
                || type == NodeAction.TriggerType.ON_GREATER_THAN
                || type == NodeAction.TriggerType.ON_LESS_THAN;
        triggerValueField.setDisable(!needsValue);
        intervalField.setDisable(type != NodeAction.TriggerType.ON_INTERVAL);
    }

    /**
     * Uses the row's current value as test input, e.g. an empty or null value becomes
     * "test-value"; the action's own node ID is sent to the service.
     */
    private void testAction(NodeAction action, NodeRow nodeRow) {
        String currentValue = nodeRow.getValue();
        if (currentValue == null || currentValue.isEmpty()) currentValue = "test-value";
        actionService.testAction(action.getNodeId(), action.getActionName(), currentValue);
        showAlert("Action Test", "Testing: " + action.getActionName(), "Action queued with value: " + currentValue);
    }

    private String nullToEmpty(String s) { return s == null ? "" : s; }
    /**
     * Blocks until closed, which is why validation alerts raised inside the result converter
     * appear before the dialog returns.
     */
    private void showAlert(String title, String header, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title); alert.setHeaderText(header); alert.setContentText(content); alert.showAndWait();
    }
}
