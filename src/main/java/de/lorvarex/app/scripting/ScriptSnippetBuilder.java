/*
 * Generates JavaScript snippet text for a script host that offers opc.read and opc.write, http,
 * global and log objects. build turns a mode and a list of NodeSpec entries into either one of
 * three REST or OPC-UA templates or per-node read and write lines, and renderTemplate fills
 * placeholders in a caller-supplied template with the same fragments. Each node's variable name
 * comes from the same rule: its alias if non-blank, otherwise aliasFromNodeId, then passed through
 * safeAlias, while node IDs are quoted through jsString. The GET and POST templates store the
 * parsed response in global.apiResult, which the SET template later reads. The class holds no
 * state.
 */
package de.lorvarex.app.scripting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ScriptSnippetBuilder {
    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private ScriptSnippetBuilder() {}

    /**
     * alias may be null or blank, in which case every builder derives the name from nodeId
     * instead.
     */
    public record NodeSpec(String nodeId, String alias) {}

    /**
     * Returns an empty string for the per-node modes when no node has a usable ID, because skipped
     * nodes emit nothing there.
     */
    public static String build(String mode, List<NodeSpec> nodes, String writeExpression) {
        // A null mode becomes "readNumber", which is not lowercased and so reaches the inner
        // default branch, still producing numeric reads.
        String normalizedMode = mode == null ? "readNumber" : mode.trim().toLowerCase(Locale.ROOT);
        // The expression is only used by the "write" mode; a blank one becomes a placeholder
        // comment in the generated call.
        String expression = writeExpression == null || writeExpression.isBlank() ? "/* Wert */" : writeExpression.trim();
        List<NodeSpec> safeNodes = nodes == null ? List.of() : nodes;

        return switch (normalizedMode) {
            // The template modes ignore writeExpression and hand the full list to their own
            // builders.
            case "templateget", "gettemplate", "restget", "get" -> restGetTemplate(safeNodes);
            case "templatepost", "posttemplate", "restpost", "post" -> restPostTemplate(safeNodes);
            case "templateset", "settemplate", "set", "opcset" -> opcSetTemplate(safeNodes);
            default -> {
                StringBuilder sb = new StringBuilder();
                for (NodeSpec node : safeNodes) {
                    if (node == null || node.nodeId() == null || node.nodeId().isBlank()) {
                        continue;
                    }
                    // For NodeSpec("ns=3;s=Plant.Temp", null) the alias becomes "Temp"; for alias
                    // "my temp" it becomes "my_temp".
                    String alias = safeAlias(node.alias() == null || node.alias().isBlank() ? aliasFromNodeId(node.nodeId()) : node.alias());
                    switch (normalizedMode) {
                        case "read", "readstring", "string" -> sb.append(read(node.nodeId(), alias, false));
                        case "write" -> sb.append(write(node.nodeId(), expression));
                        // Reads the node as a number, then writes that same variable back, so
                        // writeExpression is not used here.
                        case "readwrite", "read-write" -> {
                            sb.append(read(node.nodeId(), alias, true));
                            sb.append(write(node.nodeId(), alias));
                        }
                        case "readnumber", "number", "read_number" -> sb.append(read(node.nodeId(), alias, true));
                        // Any unrecognised mode falls back to a numeric read, the same output as
                        // the readnumber case.
                        default -> sb.append(read(node.nodeId(), alias, true));
                    }
                }
                yield sb.toString();
            }
        };
    }

    /**
     * Emits numeric reads, a GET URL with one query parameter per usable node, an authorised
     * http.get call and the shared response handling.
     */
    public static String restGetTemplate(List<NodeSpec> nodes) {
        List<NodeSpec> safeNodes = nodes == null ? List.of() : nodes;
        StringBuilder sb = new StringBuilder();
        sb.append("// GET Template: OPC-UA Werte lesen, REST GET aufrufen, Ergebnis global merken und optional per opc.write schreiben\n");
        appendReadVariables(sb, safeNodes);
        sb.append("\nvar url = \"http://localhost:9000/api/process\"");
        // With aliases Temp and Hum the URL becomes url + "?Temp=" +
        // encodeURIComponent(String(Temp)) + "&Hum=" + …; the first flag picks "?" for the first
        // usable node and "&" after it.
        if (!safeNodes.isEmpty()) {
            boolean first = true;
            for (NodeSpec node : safeNodes) {
                if (node == null || node.nodeId() == null || node.nodeId().isBlank()) continue;
                String alias = safeAlias(node.alias() == null || node.alias().isBlank() ? aliasFromNodeId(node.nodeId()) : node.alias());
                sb.append(first ? "\n  + \"?" : "\n  + \"&");
                sb.append(alias).append("=\" + encodeURIComponent(String(").append(alias).append("))");
                first = false;
            }
            sb.append(";\n");
        } else {
            sb.append(";\n");
        }
        sb.append("\nvar response = http.get(url, {\n");
        // The generated header falls back to "Bearer " with an empty token when global.session or
        // its token is missing.
        sb.append("  Authorization: \"Bearer \" + (global.session && global.session.token ? global.session.token : \"\")\n");
        sb.append("});\n\n");
        appendResponseHandling(sb);
        sb.append("\n// Ergebnis in OPC-UA schreiben, NodeID anpassen:\n");
        sb.append("// opc.write(\"ns=3;s=AirConditioner_1.ResultValue\", result.value);\n");
        return sb.toString();
    }

    /**
     * Emits numeric reads, a payload object built from the read variables plus event data, an
     * authorised http.postJson call and the shared response handling.
     */
    public static String restPostTemplate(List<NodeSpec> nodes) {
        List<NodeSpec> safeNodes = nodes == null ? List.of() : nodes;
        StringBuilder sb = new StringBuilder();
        sb.append("// POST Template: OPC-UA Werte lesen, REST POST senden, Ergebnis global merken und per opc.write schreiben\n");
        appendReadVariables(sb, safeNodes);
        sb.append("\nvar payload = {\n");
        for (NodeSpec node : safeNodes) {
            if (node == null || node.nodeId() == null || node.nodeId().isBlank()) continue;
            String alias = safeAlias(node.alias() == null || node.alias().isBlank() ? aliasFromNodeId(node.nodeId()) : node.alias());
            // Every alias line ends in a comma; the fixed timestamp field below is last and
            // carries none.
            sb.append("  ").append(alias).append(": ").append(alias).append(",\n");
        }
        // The generated code uses event and currentValue without declaring them, so they have to
        // exist in the script's scope at runtime.
        sb.append("  eventNode: event.nodeId,\n");
        sb.append("  eventValue: currentValue,\n");
        sb.append("  timestamp: new Date().toISOString()\n");
        sb.append("};\n\n");
        sb.append("var response = http.postJson(\"http://localhost:9000/api/process\", payload, {\n");
        sb.append("  Authorization: \"Bearer \" + (global.session && global.session.token ? global.session.token : \"\")\n");
        sb.append("});\n\n");
        appendResponseHandling(sb);
        sb.append("\n// Ergebnis in OPC-UA schreiben, NodeID anpassen:\n");
        sb.append("// opc.write(\"ns=3;s=AirConditioner_1.ResultValue\", result.value);\n");
        return sb.toString();
    }

    /**
     * Emits a script that takes global.apiResult, stops with an error if it is falsy, and writes
     * values from it to each node.
     */
    public static String opcSetTemplate(List<NodeSpec> nodes) {
        List<NodeSpec> safeNodes = nodes == null ? List.of() : nodes;
        StringBuilder sb = new StringBuilder();
        sb.append("// SET Template: Ergebnis aus global.apiResult direkt per opc.write in OPC-UA Nodes schreiben\n");
        sb.append("var result = global.apiResult;\n");
        sb.append("if (!result) {\n");
        sb.append("  throw \"global.apiResult ist leer. Vorher GET/POST Template oder RegLogin/API-Call ausfuehren.\";\n");
        sb.append("}\n\n");
        // With an empty list one example write is emitted; a non-empty list whose entries are all
        // skipped emits no write at all.
        if (safeNodes.isEmpty()) {
            sb.append("opc.write(\"ns=3;s=AirConditioner_1.ResultValue\", result.value);\n");
        } else {
            for (NodeSpec node : safeNodes) {
                if (node == null || node.nodeId() == null || node.nodeId().isBlank()) continue;
                String alias = safeAlias(node.alias() == null || node.alias().isBlank() ? aliasFromNodeId(node.nodeId()) : node.alias());
                // Writes result[alias] when that property exists, otherwise result.value, so a
                // response without per-node fields still writes something.
                sb.append("opc.write(").append(jsString(node.nodeId())).append(", result.").append(alias)
                        .append(" !== undefined ? result.").append(alias).append(" : result.value);\n");
            }
        }
        sb.append("\nlog.info(\"OPC-UA SET abgeschlossen\");\n");
        return sb.toString();
    }

    /**
     * Always emits numeric reads; an empty list gives a commented example line instead of nothing.
     */
    private static void appendReadVariables(StringBuilder sb, List<NodeSpec> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            sb.append("// var Temperatur = Number(opc.read(\"ns=3;s=AirConditioner_1.Temperature\"));\n");
            return;
        }
        for (NodeSpec node : nodes) {
            if (node == null || node.nodeId() == null || node.nodeId().isBlank()) continue;
            String alias = safeAlias(node.alias() == null || node.alias().isBlank() ? aliasFromNodeId(node.nodeId()) : node.alias());
            sb.append(read(node.nodeId(), alias, true));
        }
    }

    private static void appendResponseHandling(StringBuilder sb) {
        // Any status outside 200 to 299 records ok: false with status and body in global.apiResult
        // before throwing.
        sb.append("if (response.status < 200 || response.status >= 300) {\n");
        sb.append("  global.apiResult = { ok: false, status: response.status, body: response.body };\n");
        sb.append("  throw \"REST Fehler HTTP \" + response.status + \": \" + response.body;\n");
        sb.append("}\n\n");
        // JSON.parse throws on a non-JSON body, in which case global.apiResult keeps whatever it
        // held before.
        sb.append("var result = JSON.parse(response.body);\n");
        sb.append("global.apiResult = result;\n");
        sb.append("log.info(\"REST Ergebnis gespeichert in global.apiResult\");\n");
    }

    /**
     * The alias is passed through safeAlias again, which leaves an already valid alias unchanged,
     * so callers may pass either raw or sanitised names.
     */
    public static String read(String nodeId, String alias, boolean number) {
        String a = safeAlias(alias == null || alias.isBlank() ? aliasFromNodeId(nodeId) : alias);
        String n = jsString(nodeId);
        return number
                ? "var " + a + " = Number(opc.read(" + n + "));\n"
                : "var " + a + " = opc.read(" + n + ");\n";
    }

    /**
     * The expression is inserted as code without escaping, while the node ID is quoted; a blank
     * expression gets the same placeholder as in build.
     */
    public static String write(String nodeId, String expression) {
        String valueExpression = expression == null || expression.isBlank() ? "/* Wert */" : expression.trim();
        return "opc.write(" + jsString(nodeId) + ", " + valueExpression + ");\n";
    }

    /**
     * Returns "node" for null or blank IDs, so a variable name is always produced.
     */
    public static String aliasFromNodeId(String nodeId) {
        if (nodeId == null || nodeId.isBlank()) {
            return "node";
        }
        // Use the part after the last '.' or '=' as the variable name
        int idxDot = nodeId.lastIndexOf('.');
        int idxEq = nodeId.lastIndexOf('=');
        // The later of the two separators wins: "ns=3;s=AirConditioner_1.Temperature" gives
        // "Temperature", while "ns=2;i=1001" gives "1001", which safeAlias turns into "n_1001".
        int idx = Math.max(idxDot, idxEq);
        // When the separator is the last character, as in "ns=3;s=Foo.", the whole ID is used and
        // becomes "ns_3_s_Foo_".
        String raw = idx >= 0 && idx < nodeId.length() - 1 ? nodeId.substring(idx + 1) : nodeId;
        return safeAlias(raw);
    }

    public static String safeAlias(String text) {
        if (text == null || text.isBlank()) {
            return "node";
        }
        // Each character outside ASCII letters, digits, underscore and dollar becomes an
        // underscore, so "Temp-1" becomes "Temp_1" and different inputs can map to the same name.
        String alias = text.replaceAll("[^A-Za-z0-9_$]", "_");
        // A name starting with a digit gets the prefix "n_", since a JavaScript identifier cannot
        // start with one.
        if (!alias.matches("[A-Za-z_$].*")) {
            alias = "n_" + alias;
        }
        return alias;
    }

    /**
     * Null becomes an empty quoted string; only backslash, double quote, carriage return and line
     * feed are escaped.
     */
    public static String jsString(String value) {
        String v = value == null ? "" : value;
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again; a"b becomes "a\"b".
        String escaped = v.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
        return "\"" + escaped + "\"";
    }

    /**
     * Replaces every occurrence of each known placeholder and leaves any other braces text
     * untouched; {{firstNodeIdJs}} yields the quoted ID and {{firstNodeId}} the raw one.
     */
    public static String renderTemplate(String template, List<NodeSpec> nodes) {
        String source = template == null ? "" : template;
        List<NodeSpec> safeNodes = nodes == null ? List.of() : nodes;
        String firstNodeId = firstNodeId(safeNodes);
        String firstAlias = firstAlias(safeNodes);
        return source
                .replace("{{readNumberVars}}", readVariables(safeNodes, true))
                .replace("{{readTextVars}}", readVariables(safeNodes, false))
                .replace("{{payloadFields}}", payloadFields(safeNodes))
                .replace("{{opcWritesFromResult}}", opcWritesFromResult(safeNodes))
                .replace("{{selectedNodesComment}}", selectedNodesComment(safeNodes))
                .replace("{{firstNodeIdJs}}", jsString(firstNodeId))
                .replace("{{firstNodeId}}", firstNodeId)
                .replace("{{firstAlias}}", firstAlias);
    }

    /**
     * Emits one read line per usable node, numeric or plain as requested, or a commented example
     * when the list is empty.
     */
    public static String readVariables(List<NodeSpec> nodes, boolean number) {
        List<NodeSpec> safeNodes = nodes == null ? List.of() : nodes;
        if (safeNodes.isEmpty()) {
            return number
                    ? "// var Temperatur = Number(opc.read(\"ns=3;s=AirConditioner_1.Temperature\"));\n"
                    : "// var Temperatur = opc.read(\"ns=3;s=AirConditioner_1.Temperature\");\n";
        }
        StringBuilder sb = new StringBuilder();
        for (NodeSpec node : safeNodes) {
            if (node == null || node.nodeId() == null || node.nodeId().isBlank()) continue;
            String alias = safeAlias(node.alias() == null || node.alias().isBlank() ? aliasFromNodeId(node.nodeId()) : node.alias());
            sb.append(read(node.nodeId(), alias, number));
        }
        return sb.toString();
    }

    /**
     * Emits the object-literal lines used in the POST payload; each ends in a comma, so the
     * template has to supply what follows.
     */
    public static String payloadFields(List<NodeSpec> nodes) {
        List<NodeSpec> safeNodes = nodes == null ? List.of() : nodes;
        if (safeNodes.isEmpty()) {
            return "  // keine Nodes ausgewaehlt\n";
        }
        StringBuilder sb = new StringBuilder();
        for (NodeSpec node : safeNodes) {
            if (node == null || node.nodeId() == null || node.nodeId().isBlank()) continue;
            String alias = safeAlias(node.alias() == null || node.alias().isBlank() ? aliasFromNodeId(node.nodeId()) : node.alias());
            sb.append("  ").append(alias).append(": ").append(alias).append(",\n");
        }
        return sb.toString();
    }

    /**
     * Emits the same per-node writes as opcSetTemplate, which expects the surrounding template to
     * define a result variable.
     */
    public static String opcWritesFromResult(List<NodeSpec> nodes) {
        List<NodeSpec> safeNodes = nodes == null ? List.of() : nodes;
        if (safeNodes.isEmpty()) {
            return "// opc.write(\"ns=3;s=AirConditioner_1.ResultValue\", result.value);\n";
        }
        StringBuilder sb = new StringBuilder();
        for (NodeSpec node : safeNodes) {
            if (node == null || node.nodeId() == null || node.nodeId().isBlank()) continue;
            String alias = safeAlias(node.alias() == null || node.alias().isBlank() ? aliasFromNodeId(node.nodeId()) : node.alias());
            sb.append("opc.write(")
                    .append(jsString(node.nodeId()))
                    .append(", result.")
                    .append(alias)
                    .append(" !== undefined ? result.")
                    .append(alias)
                    .append(" : result.value);\n");
        }
        return sb.toString();
    }

    public static String selectedNodesComment(List<NodeSpec> nodes) {
        List<NodeSpec> safeNodes = nodes == null ? List.of() : nodes;
        // A non-empty list whose entries are all skipped still returns the heading line alone.
        if (safeNodes.isEmpty()) {
            return "// Keine Nodes ausgewaehlt\n";
        }
        StringBuilder sb = new StringBuilder("// Ausgewaehlte Nodes:\n");
        for (NodeSpec node : safeNodes) {
            if (node == null || node.nodeId() == null || node.nodeId().isBlank()) continue;
            String alias = safeAlias(node.alias() == null || node.alias().isBlank() ? aliasFromNodeId(node.nodeId()) : node.alias());
            sb.append("// - ").append(alias).append(" = ").append(node.nodeId()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns the first usable node ID, or the example temperature node when there is none.
     */
    private static String firstNodeId(List<NodeSpec> nodes) {
        if (nodes != null) {
            for (NodeSpec node : nodes) {
                if (node != null && node.nodeId() != null && !node.nodeId().isBlank()) return node.nodeId();
            }
        }
        return "ns=3;s=AirConditioner_1.Temperature";
    }

    /**
     * Uses the same alias rule as the other builders for the first usable node, and falls back to
     * "Temperatur", the name of the commented example variable.
     */
    private static String firstAlias(List<NodeSpec> nodes) {
        if (nodes != null) {
            for (NodeSpec node : nodes) {
                if (node != null && node.nodeId() != null && !node.nodeId().isBlank()) {
                    return safeAlias(node.alias() == null || node.alias().isBlank() ? aliasFromNodeId(node.nodeId()) : node.alias());
                }
            }
        }
        return "Temperatur";
    }

    /**
     * Returns a mutable one-entry list without checking nodeId; a null or blank ID is then skipped
     * by the list-based builders.
     */
    public static List<NodeSpec> ofSingle(String nodeId, String alias) {
        List<NodeSpec> list = new ArrayList<>();
        list.add(new NodeSpec(nodeId, alias));
        return list;
    }
}
