package de.lorvarex.app.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents an action that can be triggered when a node value changes.
 * Includes init execution, value triggers, interval execution, and condition evaluation.
 */
public class NodeAction {

    /**
     * shouldTrigger always returns false for ON_INTERVAL; its period is held in intervalMs.
     */
    public enum TriggerType {
        ON_CHANGE,      // Trigger on any value change
        ON_TRUE,        // Trigger when value is true/non-zero/non-empty
        ON_FALSE,       // Trigger when value is false/zero/empty
        ON_EVEN,        // Trigger when numeric value is even
        ON_ODD,         // Trigger when numeric value is odd
        ON_VALUE,       // Trigger when value equals a specific value
        ON_GREATER_THAN, // Trigger when value is greater than a threshold
        ON_LESS_THAN,   // Trigger when value is less than a threshold
        ON_INTERVAL     // Trigger every X milliseconds
    }

    private String nodeId;
    private String actionName;
    private TriggerType triggerType;
    private String triggerValue;       // Optional value for ON_VALUE, ON_GREATER_THAN, ON_LESS_THAN
    private int intervalMs;            // Interval in milliseconds for ON_INTERVAL
    private String script;
    private boolean enabled;
    private String lastValue; // For tracking value changes
    
    // Condition properties
    private boolean conditionEnabled;
    private String conditionScript;
    private List<String> conditionNodeIds;  // Nodes to monitor for condition changes
    
    // Init execution properties
    private boolean initEnabled;
    private String initScript;          // Script to execute on init
    
    // Node aliases for the action (maps alias name to node ID)
    private Map<String, String> nodeAliases;  // alias -> nodeId

    /**
     * Defaults are enabled, ON_CHANGE, empty scripts and empty mutable collections. nodeId,
     * actionName, script and triggerValue stay null.
     */
    public NodeAction() {
        this.enabled = true;
        this.triggerType = TriggerType.ON_CHANGE;
        this.conditionEnabled = false;
        this.conditionScript = "";
        this.initEnabled = false;
        this.initScript = "";
        this.conditionNodeIds = new ArrayList<>();
        this.nodeAliases = new LinkedHashMap<>();
    }

    public NodeAction(String nodeId, String actionName, TriggerType triggerType, String script) {
        this();
        this.nodeId = nodeId;
        this.actionName = actionName;
        this.triggerType = triggerType;
        this.script = script;
    }

    /**
     * Check if the action should be triggered based on the new value
     */
    public boolean shouldTrigger(String newValue) {
        // A disabled action never fires. For ON_CHANGE it also leaves lastValue untouched, so the
        // first value after re-enabling is compared with the last value seen before disabling.
        if (!enabled) return false;

        try {
            switch (triggerType) {
                case ON_CHANGE:
                    // Only ON_CHANGE records lastValue. Level triggers such as ON_TRUE fire on
                    // every matching reading, not just on transitions. On the first call,
                    // lastValue is null, so any non-null value fires.
                    boolean changed = !Objects.equals(lastValue, newValue);
                    lastValue = newValue;
                    return changed;

                case ON_TRUE:
                    return isTruthyValue(newValue);

                case ON_FALSE:
                    return !isTruthyValue(newValue);

                case ON_EVEN:
                    return isEven(newValue);

                case ON_ODD:
                    return isOdd(newValue);

                case ON_VALUE:
                    // Trigger when value EQUALS the target
                    return Objects.equals(newValue, triggerValue);

                case ON_GREATER_THAN:
                    // Trigger when value is GREATER than the threshold
                    return compareNumeric(newValue, triggerValue) > 0;

                case ON_LESS_THAN:
                    // Trigger when value is LESS than the threshold
                    return compareNumeric(newValue, triggerValue) < 0;

                case ON_INTERVAL:
                    // Interval triggers never fire on a value check
                    return false;

                default:
                    return false;
            }
        } catch (Exception e) {
            // Any exception is logged and treated as "do not trigger".
            System.err.println("Error checking trigger for action " + actionName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Null or blank is false. "true"/"false" match in any case. Numbers are true when non-zero, so
     * "0.0" is false and "-2" is true. "NaN" and any other text, such as "off", are true.
     */
    private boolean isTruthyValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }

        // Check for boolean strings
        if ("true".equalsIgnoreCase(value.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(value.trim())) {
            return false;
        }

        // Try to parse as number
        try {
            double num = Double.parseDouble(value.trim());
            return num != 0.0;
        } catch (NumberFormatException e) {
            // If it's not a boolean or number, consider non-empty strings as true
            return true;
        }
    }

    /**
     * Only whole numbers in long range count, so "4.0" is neither even nor odd. A null value
     * throws, and shouldTrigger turns that into false.
     */
    private boolean isEven(String value) {
        try {
            long num = Long.parseLong(value.trim());
            return num % 2 == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isOdd(String value) {
        try {
            long num = Long.parseLong(value.trim());
            // Uses != 0 because Java's remainder keeps the sign: -3 % 2 is -1.
            return num % 2 != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Compare two values numerically
     * @return negative if value1 < value2, positive if value1 > value2, 0 if equal
     */
    private int compareNumeric(String value1, String value2) {
        try {
            double num1 = Double.parseDouble(value1.trim());
            double num2 = Double.parseDouble(value2.trim());
            // Double.compare orders NaN above every number and -0.0 below 0.0.
            return Double.compare(num1, num2);
        } catch (NumberFormatException e) {
            // Fallback to string comparison
            return value1.compareTo(value2);
        }
    }

    // Getters and setters
    public String getNodeId() { return nodeId; }
    public void setNodeId(String nodeId) { this.nodeId = nodeId; }

    public String getActionName() { return actionName; }
    public void setActionName(String actionName) { this.actionName = actionName; }

    public TriggerType getTriggerType() { return triggerType; }
    public void setTriggerType(TriggerType triggerType) { this.triggerType = triggerType; }

    public String getScript() { return script; }
    public void setScript(String script) { this.script = script; }

    // Init execution getters/setters
    public boolean isInitEnabled() { return initEnabled; }
    public void setInitEnabled(boolean initEnabled) { this.initEnabled = initEnabled; }

    public String getInitScript() { return initScript; }
    public void setInitScript(String initScript) { this.initScript = initScript; }

    // Value trigger getters/setters
    public String getTriggerValue() { return triggerValue; }
    public void setTriggerValue(String triggerValue) { this.triggerValue = triggerValue; }

    // Interval trigger getters/setters
    public int getIntervalMs() { return intervalMs; }
    public void setIntervalMs(int intervalMs) { this.intervalMs = intervalMs; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public String getLastValue() { return lastValue; }
    public void setLastValue(String lastValue) { this.lastValue = lastValue; }

    // Condition getters/setters
    public boolean isConditionEnabled() { return conditionEnabled; }
    public void setConditionEnabled(boolean conditionEnabled) { this.conditionEnabled = conditionEnabled; }

    public String getConditionScript() { return conditionScript; }
    public void setConditionScript(String conditionScript) { this.conditionScript = conditionScript; }

    public List<String> getConditionNodeIds() { return conditionNodeIds; }
    public void setConditionNodeIds(List<String> conditionNodeIds) {
        // Copies the list, and null becomes an empty list. The getter returns the internal list,
        // so edits through it change this action.
        this.conditionNodeIds = conditionNodeIds != null ? new ArrayList<>(conditionNodeIds) : new ArrayList<>();
    }

    // Node alias getters/setters
    public Map<String, String> getNodeAliases() { return nodeAliases; }
    public void setNodeAliases(Map<String, String> nodeAliases) {
        // The copy keeps the caller's alias order, and null becomes an empty map.
        this.nodeAliases = nodeAliases != null ? new LinkedHashMap<>(nodeAliases) : new LinkedHashMap<>();
    }

    @Override
    public String toString() {
        return actionName + " (" + triggerType + ")";
    }
}
