/*
 * Checks the static helpers of ScriptSnippetBuilder: build for each mode, alias derivation,
 * JavaScript string escaping and template rendering. NODES includes a null entry and one whose
 * nodeId is blank; the outputs show that both are skipped. A missing alias is derived from the
 * node id, and "Soll Wert" becomes Soll_Wert.
 */
package de.lorvarex.app.scripting;

import de.lorvarex.app.scripting.ScriptSnippetBuilder.NodeSpec;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static de.lorvarex.app.scripting.ScriptSnippetBuilder.*;
import static org.junit.jupiter.api.Assertions.*;

class ScriptSnippetBuilderTest {
    private static final String T = "ns=2;s=AirConditioner_1.Temperature";
    private static final List<NodeSpec> NODES = Arrays.asList(
            new NodeSpec(T, null), null, new NodeSpec(" ", "leer"), new NodeSpec("ns=2;i=1001", "Soll Wert"));

    @Test
    void eachMode() {
        String readT = "var Temperature = opc.read(\"" + T + "\");\n";
        String numT = "var Temperature = Number(opc.read(\"" + T + "\"));\n";
        String numS = "var Soll_Wert = Number(opc.read(\"ns=2;i=1001\"));\n";
        // The mode is trimmed and matched without regard to case; a null or unknown mode produces
        // the same output as the number-reading mode.
        assertEquals(readT + "var Soll_Wert = opc.read(\"ns=2;i=1001\");\n", build(" ReadString ", NODES, null));
        assertEquals(numT + numS, build(null, NODES, null));
        assertEquals(numT + numS, build("unbekannt", NODES, null));
        assertEquals("opc.write(\"" + T + "\", currentValue * 2);\n" + "opc.write(\"ns=2;i=1001\", currentValue * 2);\n",
                build("write", NODES, " currentValue * 2 "));
        assertEquals("opc.write(\"" + T + "\", /* Wert */);\n", build("write", NODES.subList(0, 1), " "));
        // read-write reads the node as a number and writes that variable back; the given "99" is
        // ignored.
        assertEquals(numT + "opc.write(\"" + T + "\", Temperature);\n", build("read-write", NODES.subList(0, 1), "99"));

        String get = build("GET", NODES, "ignored");
        assertTrue(get.contains(numT + numS), get);
        // GET mode ignores the value and appends one query parameter per node, each passed through
        // encodeURIComponent; with no usable node, the URL ends at /api/process.
        assertTrue(get.contains("\n  + \"?Temperature=\" + encodeURIComponent(String(Temperature))\n  + \"&Soll_Wert="), get);
        assertTrue(get.contains("http.get(url"), get);
        assertFalse(get.contains("ignored"));
        assertTrue(build("get", List.of(new NodeSpec(null, "x")), null).contains("/api/process\";\n"));

        String post = build("templatePost", NODES, null);
        assertTrue(post.contains(numT + numS) && post.contains("  Temperature: Temperature,\n  Soll_Wert: Soll_Wert,\n  eventNode"), post);
        assertTrue(post.contains("http.postJson("), post);

        String set = build("opcset", NODES, null);
        // Each node is written from the result field named by its alias, falling back to
        // result.value; an empty list writes to the default ResultValue node.
        assertTrue(set.contains("opc.write(\"" + T + "\", result.Temperature !== undefined ? result.Temperature : result.value);\n"
                + "opc.write(\"ns=2;i=1001\", result.Soll_Wert !== undefined ? result.Soll_Wert : result.value);\n"), set);
        assertTrue(build("set", List.of(), null).contains("\nopc.write(\"ns=3;s=AirConditioner_1.ResultValue\", result.value);\n"));
    }

    @Test
    void aliasesAndEscaping() {
        assertEquals("Temperature", aliasFromNodeId(T));
        // A numeric id gets the n_ prefix, a string id keeps only its last segment after a dot,
        // and characters that are not allowed in an identifier become underscores; "Temp-1" turns
        // into Temp_1.
        assertEquals("n_1001", aliasFromNodeId("ns=2;i=1001"));
        assertEquals("Temp_1", aliasFromNodeId("ns=2;s=Line1.Temp-1"));
        assertEquals("abc_", aliasFromNodeId("abc."));
        assertEquals("node", aliasFromNodeId(" "));
        assertEquals("n_3D", safeAlias("3D"));
        // $ stays, while the space and the non-ASCII letter each become an underscore.
        assertEquals("$a_b_", safeAlias("$a b\u00e4"));
        // A blank alias falls back to the alias derived from the node id.
        assertEquals("var n_1001 = opc.read(\"ns=2;i=1001\");\n", read("ns=2;i=1001", " ", false));

        // Backslash, double quote, CR and LF are escaped and the result is wrapped in quotes; null
        // gives an empty quoted string.
        assertEquals("\"a\\\\b\\\"c\\r\\nd\"", jsString("a\\b\"c\r\nd"));
        assertEquals("\"\"", jsString(null));
        assertEquals("opc.write(\"ns=2;s=\\\"q\\\"\", 1);\n", write("ns=2;s=\"q\"", "1"));
    }

    @Test
    void renderTemplatePlaceholders() {
        List<NodeSpec> nodes = Arrays.asList(null, new NodeSpec("ns=2;s=\"A\".B", null), new NodeSpec("ns=2;s=C", "c"));
        // The null entry is skipped, so the "first" placeholders refer to the node whose id
        // contains quotes. firstNodeIdJs is the escaped, quoted form and firstNodeId the raw one.
        assertEquals("\"ns=2;s=\\\"A\\\".B\"|ns=2;s=\"A\".B|B", renderTemplate("{{firstNodeIdJs}}|{{firstNodeId}}|{{firstAlias}}", nodes));
        assertTrue(renderTemplate("{{readTextVars}}{{readNumberVars}}", nodes).startsWith(
                "var B = opc.read(\"ns=2;s=\\\"A\\\".B\");\nvar c = opc.read(\"ns=2;s=C\");\nvar B = Number("));
        assertEquals("// Ausgewaehlte Nodes:\n// - B = ns=2;s=\"A\".B\n// - c = ns=2;s=C\n  B: B,\n  c: c,\n",
                renderTemplate("{{selectedNodesComment}}{{payloadFields}}", nodes));
        assertTrue(renderTemplate("{{opcWritesFromResult}}", nodes).endsWith("opc.write(\"ns=2;s=C\", result.c !== undefined ? result.c : result.value);\n"));

        // A null node list falls back to the Temperature node with alias Temperatur and to "no
        // nodes" comments.
        assertEquals("\"ns=3;s=AirConditioner_1.Temperature\" Temperatur // Keine Nodes ausgewaehlt\n  // keine Nodes ausgewaehlt\n",
                renderTemplate("{{firstNodeIdJs}} {{firstAlias}} {{selectedNodesComment}}{{payloadFields}}", null));
        // Unknown placeholders stay in the output unchanged, and a null template renders as an
        // empty string.
        assertEquals("{{unbekannt}}", renderTemplate("{{unbekannt}}", NODES));
        assertEquals("", renderTemplate(null, NODES));
    }
}
