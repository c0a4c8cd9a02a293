package de.lorvarex.app.model;

/**
 * The global system init script (e.g. RegLogin) that runs at program start and/or after an OPC UA
 * connect or reconnect. Its globals are visible to every action.
 */
public class SystemInitScript {

    private boolean enabled;
    private boolean runAtProgramStart;
    private boolean runAfterConnect;
    private String script;
    private long updatedAt;

    /**
     * Defaults: disabled, run after connect, empty script. The script is never null.
     */
    public SystemInitScript() {
        this.enabled = false;
        this.runAtProgramStart = false;
        this.runAfterConnect = true;
        this.script = "";
    }

    // Getters and setters
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isRunAtProgramStart() { return runAtProgramStart; }
    public void setRunAtProgramStart(boolean runAtProgramStart) { this.runAtProgramStart = runAtProgramStart; }

    public boolean isRunAfterConnect() { return runAfterConnect; }
    public void setRunAfterConnect(boolean runAfterConnect) { this.runAfterConnect = runAfterConnect; }

    public String getScript() { return script; }
    public void setScript(String script) { this.script = script == null ? "" : script; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
}
