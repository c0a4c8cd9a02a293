/*
 * Holds one table row's node data as JavaFX observable properties, so a table column bound to a
 * property sees each later set. Every property starts as false or an empty string, and the full
 * constructor overwrites all seven at once.
 */
package de.lorvarex.app.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * NodeRow class for table display
 */
public class NodeRow {
    /**
     * The fields are final, so a binding made through an accessor stays attached to the same
     * property for the row's whole life, and setters change only the value.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    private final StringProperty displayName = new SimpleStringProperty("");
    private final StringProperty nodeType = new SimpleStringProperty("");
    private final StringProperty nodeId = new SimpleStringProperty("");
    private final StringProperty namespaceIndex = new SimpleStringProperty("");
    private final StringProperty identifierType = new SimpleStringProperty("");
    private final StringProperty value = new SimpleStringProperty("");

    public NodeRow() {}

    public NodeRow(boolean selected, String displayName, String nodeType, String nodeId,
                   String namespaceIndex, String identifierType, String value) {
        // A null argument is stored as null and replaces the empty-string default.
        this.selected.set(selected);
        this.displayName.set(displayName);
        this.nodeType.set(nodeType);
        this.nodeId.set(nodeId);
        this.namespaceIndex.set(namespaceIndex);
        this.identifierType.set(identifierType);
        this.value.set(value);
    }

    public BooleanProperty selectedProperty() { return selected; }
    public StringProperty displayNameProperty() { return displayName; }
    public StringProperty nodeTypeProperty() { return nodeType; }
    public StringProperty nodeIdProperty() { return nodeId; }
    public StringProperty namespaceIndexProperty() { return namespaceIndex; }
    public StringProperty identifierTypeProperty() { return identifierType; }
    public StringProperty valueProperty() { return value; }

    public boolean isSelected() { return selected.get(); }
    public void setSelected(boolean v) { selected.set(v); }

    public String getNodeId() { return nodeId.get(); }
    public String getDisplayName() { return displayName.get(); }
    public String getValue() { return value.get(); }
    public void setValue(String v) { this.value.set(v); }
    /**
     * The match ignores case, so "variable" counts as readable, while any other node type,
     * including the empty default, does not.
     */
    public boolean isReadable() { return "Variable".equalsIgnoreCase(nodeType.get()); }
}
