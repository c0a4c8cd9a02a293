/*
 * Checks NodeAction.shouldTrigger for every TriggerType. The action helper builds an action on a
 * fixed node, and fires asserts one expected answer for a whole list of inputs. ON_CHANGE keeps
 * the last value it saw, so the order of calls in that test is part of what it checks.
 */
package de.lorvarex.app.model;

import de.lorvarex.app.model.NodeAction.TriggerType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NodeActionTest {

    private static NodeAction action(TriggerType type, String triggerValue) {
        NodeAction a = new NodeAction("ns=2;s=X", "a", type, "1");
        a.setTriggerValue(triggerValue);
        return a;
    }

    /**
     * The failure message names the trigger type, the trigger value and the input, so a failing
     * case identifies itself.
     */
    private static void fires(NodeAction a, boolean expected, String... values) {
        for (String v : values) {
            assertEquals(expected, a.shouldTrigger(v), a.getTriggerType() + " " + a.getTriggerValue() + " with " + v);
        }
    }

    @Test
    void onChangeFiresOnlyOnChangeAndDisabledKeepsLastValue() {
        NodeAction a = action(TriggerType.ON_CHANGE, null);
        // A first null does not count as a change; the following "1" does.
        assertFalse(a.shouldTrigger(null));
        assertTrue(a.shouldTrigger("1"));
        assertFalse(a.shouldTrigger("1"));
        assertTrue(a.shouldTrigger("2"));
        a.setEnabled(false);
        assertFalse(a.shouldTrigger("3"));
        a.setEnabled(true);
        // The "3" sent while disabled was not recorded, so the last value is still "2". Sending
        // "2" does not fire and "3" does.
        assertFalse(a.shouldTrigger("2"));
        assertTrue(a.shouldTrigger("3"));

        // Disabling suppresses every trigger type, including ones that would otherwise fire on
        // these inputs.
        for (TriggerType t : TriggerType.values()) {
            NodeAction d = action(t, "0");
            d.setEnabled(false);
            fires(d, false, "1", "2", "0", "true", "");
        }
    }

    @Test
    void levelTriggers() {
        // ON_TRUE treats any non-blank text that is not "false" (in any case) or a numeric zero as
        // true, so "NaN", "off" and " 1 " all fire. "-0" counts as zero.
        fires(action(TriggerType.ON_TRUE, null), true, "true", "TRUE", " 1 ", "-2", "0.5", "NaN", "off");
        fires(action(TriggerType.ON_TRUE, null), false, null, "", "  ", "false", "False", "0", "0.0", "-0");
        fires(action(TriggerType.ON_FALSE, null), true, null, "", "false", "0", "0.0");
        fires(action(TriggerType.ON_FALSE, null), false, "true", "7", "off");
        // The even and odd checks accept only whole integers after trimming; "4.0", text and null
        // never match, while Long.MAX_VALUE parses and is odd.
        fires(action(TriggerType.ON_EVEN, null), true, "4", " 0 ", "-2");
        fires(action(TriggerType.ON_EVEN, null), false, "3", "4.0", "abc", "", null);
        fires(action(TriggerType.ON_ODD, null), true, "3", "-3", "9223372036854775807");
        fires(action(TriggerType.ON_ODD, null), false, "4", "3.0", "x", null);
        // ON_INTERVAL never reacts to a value change.
        fires(action(TriggerType.ON_INTERVAL, null), false, "1", "true", null);
    }

    @Test
    void valueAndThresholdTriggers() {
        fires(action(TriggerType.ON_VALUE, "5"), true, "5");
        // ON_VALUE compares the text exactly, so "5.0" and " 5" do not match "5", but a null
        // trigger value matches a null input.
        fires(action(TriggerType.ON_VALUE, "5"), false, "5.0", " 5", null);
        fires(action(TriggerType.ON_VALUE, null), true, (String) null);

        // numeric, not textual: "10" > "9"
        fires(action(TriggerType.ON_GREATER_THAN, "9"), true, "10", " 9.5 ", "1e3");
        // The comparisons are strict: "9.0" equals 9 numerically and does not fire.
        fires(action(TriggerType.ON_GREATER_THAN, "9"), false, "9", "9.0", "-10");
        fires(action(TriggerType.ON_LESS_THAN, "10"), true, "9", "-1", "9.99");
        fires(action(TriggerType.ON_LESS_THAN, "10"), false, "10", "100");

        // non-numeric values fall back to text comparison, null never fires
        fires(action(TriggerType.ON_GREATER_THAN, "b"), true, "c", "ba");
        fires(action(TriggerType.ON_GREATER_THAN, "b"), false, "a", "b", null);
        // "40a" is not numeric, so it is compared as text and sorts before "5". A null trigger
        // value never fires.
        fires(action(TriggerType.ON_LESS_THAN, "5"), true, "40a");
        fires(action(TriggerType.ON_LESS_THAN, null), false, "1");
        fires(action(TriggerType.ON_GREATER_THAN, null), false, "1");
    }
}
