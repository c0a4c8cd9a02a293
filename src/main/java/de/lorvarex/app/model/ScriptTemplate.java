package de.lorvarex.app.model;

/**
 * A script template (button template) for the action editor. The script may hold placeholders
 * such as {{readNumberVars}}, which ScriptSnippetBuilder.renderTemplate fills in.
 */
public class ScriptTemplate {

    private String id;
    private String name;
    private String script;
    private boolean enabled;
    private boolean builtIn;
    private long updatedAt;

    /**
     * Jackson needs this no-argument constructor to deserialize. New templates start enabled.
     */
    public ScriptTemplate() {
        this.enabled = true;
    }

    public ScriptTemplate(String id, String name, String script, boolean enabled, boolean builtIn) {
        this.id = id;
        this.name = name;
        this.script = script;
        this.enabled = enabled;
        this.builtIn = builtIn;
    }

    // Getters and setters
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getScript() { return script; }
    public void setScript(String script) { this.script = script; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isBuiltIn() { return builtIn; }
    public void setBuiltIn(boolean builtIn) { this.builtIn = builtIn; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
}
