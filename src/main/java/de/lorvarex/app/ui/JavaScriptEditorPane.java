package de.lorvarex.app.ui;

import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;

/**
 * Plain JavaScript editor: a monospaced text area at the given height. Used in the action dialog
 * and in the Configuration dialog (System Init, Script Templates).
 */
public class JavaScriptEditorPane extends StackPane {

    private final TextArea textArea = new TextArea();

    public JavaScriptEditorPane(int prefHeight) {
        textArea.setStyle("-fx-font-family: 'monospace'; -fx-font-size: 13px;");
        textArea.setPrefHeight(prefHeight);
        setPrefHeight(prefHeight);
        getChildren().add(textArea);
    }

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        textArea.setText(text == null ? "" : text);
    }

    /**
     * Inserts at the caret; a selection is kept, the rest of the text stays as it is.
     */
    public void insertTextAtCaret(String text) {
        textArea.insertText(textArea.getCaretPosition(), text == null ? "" : text);
        textArea.requestFocus();
    }
}
