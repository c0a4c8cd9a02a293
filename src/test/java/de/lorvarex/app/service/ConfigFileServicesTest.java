/*
 * Tests the file-backed services for actions, the system init script and script templates against
 * temporary folders. The static block redirects both the config directory and user.home, so
 * home/.opcua-gui under the fake home is where the legacy files are written. Each test loads a
 * legacy file to see it migrated, then saves and reloads through a new service instance to prove
 * the data survived on disk. CFG and LEGACY are shared by all tests, so the template tests use
 * their own subfolders, and the legacy template file is deleted after its test.
 */
package de.lorvarex.app.service;

import de.lorvarex.app.model.NodeAction;
import de.lorvarex.app.model.ScriptTemplate;
import de.lorvarex.app.model.SystemInitScript;
import de.lorvarex.app.scripting.ScriptSnippetBuilder;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConfigFileServicesTest {
    private static final Path CFG;
    private static final Path LEGACY;

    static {
        try {
            CFG = Files.createTempDirectory("configfiles");
            // The legacy folder sits under the fake home; going by the migration tests below, the
            // services look for old files in .opcua-gui under user.home.
            LEGACY = Files.createDirectories(CFG.resolve("home/.opcua-gui"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // The current config folder is CFG/config and is not created here; the services are left
        // to create it.
        System.setProperty("opcua.config.dir", CFG.resolve("config").toString());
        System.setProperty("user.home", CFG.resolve("home").toString());
    }

    /**
     * Flattens every property of an action into one list, so two actions compare with a single
     * equals. Arrays.asList accepts the null values that unset getters may return, which List.of
     * would reject. The alias entries are copied into a list so their order is part of the
     * comparison.
     */
    private static List<Object> fields(NodeAction a) {
        return Arrays.asList(a.getNodeId(), a.getActionName(), a.getTriggerType(), a.getScript(), a.getTriggerValue(),
                a.getIntervalMs(), a.isEnabled(), a.isInitEnabled(), a.getInitScript(), a.isConditionEnabled(),
                a.getConditionScript(), a.getConditionNodeIds(), new ArrayList<>(a.getNodeAliases().entrySet()));
    }

    private static List<String> ids(List<ScriptTemplate> templates) {
        return templates.stream().map(ScriptTemplate::getId).toList();
    }

    @Test
    void actionsMigrateFromLegacyAndRoundTrip() throws Exception {
        // Only the legacy actions file exists at this point, so the first load must take its
        // single ON_VALUE action, keyed by its node id.
        Files.writeString(LEGACY.resolve("actions.json"),
                "[{\"nodeId\":\"ns=2;s=L\",\"actionName\":\"alt\",\"triggerType\":\"ON_VALUE\",\"triggerValue\":\"7\",\"enabled\":true}]");
        ActionPersistenceService persistence = new ActionPersistenceService();
        NodeAction old = persistence.loadActions().get("ns=2;s=L").get(0);
        assertEquals(List.of("alt", NodeAction.TriggerType.ON_VALUE, "7"), List.of(old.getActionName(), old.getTriggerType(), old.getTriggerValue()));

        NodeAction a = new NodeAction("ns=2;s=A", "voll", NodeAction.TriggerType.ON_INTERVAL, "global.n = 1;");
        a.setTriggerValue("3");
        a.setIntervalMs(250);
        a.setEnabled(false);
        a.setInitEnabled(true);
        a.setInitScript("var f = 1;");
        a.setConditionEnabled(true);
        a.setConditionScript("currentValue > 2");
        a.setConditionNodeIds(List.of("ns=2;s=B", "ns=2;s=A"));
        Map<String, String> aliases = new LinkedHashMap<>();
        aliases.put("ns=2;s=B", "zweiter");
        aliases.put("ns=2;s=A", "erster");
        a.setNodeAliases(aliases);
        NodeAction b = new NodeAction("ns=2;s=A", "zwei", NodeAction.TriggerType.ON_LESS_THAN, "x");
        // Both actions are saved under one node id, and their order in the list must survive the
        // reload.
        persistence.saveActions(Map.of("ns=2;s=A", List.of(a, b)));

        // an existing file is not replaced by the legacy one
        Map<String, List<NodeAction>> loaded = new ActionPersistenceService().loadActions();
        assertEquals(List.of("ns=2;s=A"), List.copyOf(loaded.keySet()));
        // Each field of both actions comes back, including the two condition node ids and the
        // aliases in insertion order, B then A.
        assertEquals(List.of(fields(a), fields(b)), loaded.get("ns=2;s=A").stream().map(ConfigFileServicesTest::fields).toList());
    }

    @Test
    void systemInitMigratesRoundTripsAndFallsBackOnBrokenFile() throws Exception {
        // The legacy file sets runAfterConnect to false, which differs from the value a new
        // SystemInitScript gets.
        Files.writeString(LEGACY.resolve("system-init-script.json"), "{\"enabled\":true,\"runAfterConnect\":false,\"script\":\"global.alt = 1;\"}");
        SystemInitScriptService service = new SystemInitScriptService();
        SystemInitScript old = service.load();
        assertTrue(old.isEnabled());
        assertFalse(old.isRunAfterConnect());
        assertEquals("global.alt = 1;", old.getScript());

        // Only runAtProgramStart and script are set; the reload shows the defaults, enabled false
        // and runAfterConnect true.
        SystemInitScript config = new SystemInitScript();
        config.setRunAtProgramStart(true);
        config.setScript("global.token = 'x';");
        service.save(config);
        // save stamps updatedAt onto the object passed in, and the reload returns that same value.
        assertTrue(config.getUpdatedAt() > 0);
        SystemInitScript back = new SystemInitScriptService().load();
        assertEquals(List.of(false, true, true, "global.token = 'x';", config.getUpdatedAt()),
                List.of(back.isEnabled(), back.isRunAtProgramStart(), back.isRunAfterConnect(), back.getScript(), back.getUpdatedAt()));

        // A file that is not valid JSON does not throw on load; load falls back to a disabled
        // script with an empty body.
        Files.writeString(Path.of(service.getFilePath()), "{ kaputt");
        SystemInitScript broken = service.load();
        assertFalse(broken.isEnabled());
        assertEquals("", broken.getScript());
    }

    @Test
    void templatesDefaultsAndLegacyMigration() throws Exception {
        // The t1 folder does not exist yet, so load gives the three built-in templates and writes
        // them to the new file.
        ScriptTemplateService fresh = new ScriptTemplateService(CFG.resolve("t1/script-templates.json"));
        assertEquals(List.of("get", "post", "set"), ids(fresh.load()));
        assertTrue(Files.exists(Path.of(fresh.getFilePath())));
        assertTrue(fresh.load().stream().allMatch(ScriptTemplate::isBuiltIn));

        // An empty array counts as having no templates, so the defaults are restored and written
        // back.
        Files.writeString(Path.of(fresh.getFilePath()), "[]");
        assertEquals(List.of("get", "post", "set"), ids(fresh.load()));
        assertTrue(Files.readString(Path.of(fresh.getFilePath())).contains("\"post\""));

        Path legacy = LEGACY.resolve("script-templates.json");
        // With the no-argument constructor, the legacy list is taken as it is: only "alt", with
        // its updatedAt of 5, and no built-ins are added.
        Files.writeString(legacy, "[{\"id\":\"alt\",\"name\":\"Alt\",\"script\":\"1\",\"enabled\":true,\"updatedAt\":5}]");
        try {
            List<ScriptTemplate> migrated = new ScriptTemplateService().load();
            assertEquals(List.of("alt"), ids(migrated));
            assertEquals(5L, migrated.get(0).getUpdatedAt());
        } finally {
            // Deleted even when an assertion fails, so no later service finds the legacy file.
            Files.delete(legacy);
        }
    }

    @Test
    void templateNormalisation() throws Exception {
        ScriptTemplateService s = new ScriptTemplateService(CFG.resolve("t2/script-templates.json"));
        // Trace: the null id with a blank name gives id "template" and name "Template". " X " is
        // trimmed to "X". "X" clashes with "x" regardless of case and becomes "x-2", which pushes
        // the given "x-2" to "x-2-2". "!!!" has no usable characters, so the id comes from the
        // name as "set-opc-write". The null entry is kept and becomes a second "Template" with id
        // "template-2".
        List<ScriptTemplate> input = Arrays.asList(
                new ScriptTemplate(null, "  ", "a", true, false),
                new ScriptTemplate("x", " X ", null, true, false),
                new ScriptTemplate("X", "Y", "c", true, false),
                new ScriptTemplate("x-2", "Z", "d", true, false),
                new ScriptTemplate("!!!", "SET / opc.write", "e", true, false),
                null);
        s.save(input);
        List<ScriptTemplate> loaded = s.load();
        assertEquals(List.of("template", "x", "x-2", "x-2-2", "set-opc-write", "template-2"), ids(loaded));
        assertEquals(List.of("Template", "X", "Y", "Z", "SET / opc.write", "Template"),
                loaded.stream().map(ScriptTemplate::getName).toList());
        // The null script of template "x" is stored as an empty string.
        assertEquals("", loaded.get(1).getScript());
    }

    @Test
    void templateUpsertDeleteResetRender() throws Exception {
        ScriptTemplateService s = new ScriptTemplateService(CFG.resolve("t3/script-templates.json"));
        s.resetDefaults();
        // "GET" matches the built-in "get" regardless of case; the entry takes script "a" but
        // keeps id "get" and stays built-in.
        assertTrue(s.upsert(new ScriptTemplate("GET", "Mein GET", "a", true, false)).isBuiltIn());
        // The name matches the built-in set template, so that entry is replaced in place: the
        // loaded list shows "anders" in set's third position, still built-in.
        assertTrue(s.upsert(new ScriptTemplate("anders", "set / OPC.write", "b", true, false)).isBuiltIn());
        // With no id, the id is derived from the name, "Neu Eins" becoming "neu-eins", and the
        // template is not built-in.
        assertFalse(s.upsert(new ScriptTemplate(null, "Neu Eins", "{{firstNodeIdJs}}", true, false)).isBuiltIn());
        s.upsert(new ScriptTemplate("aus", "Aus", "x", false, false));
        List<ScriptTemplate> all = s.load();
        assertEquals(List.of("get", "post", "anders", "neu-eins", "aus"), ids(all));
        assertEquals(List.of("a", "b"), List.of(all.get(0).getScript(), all.get(2).getScript()));

        // The template is found as "neu eins", and {{firstNodeIdJs}} becomes the node id as a
        // quoted JavaScript string.
        assertEquals("\"ns=2;s=A.B\"", s.render("neu eins", ScriptSnippetBuilder.ofSingle("ns=2;s=A.B", null)));
        // Rendering a disabled template and rendering an unknown one both throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> s.render("aus", List.of()));
        assertThrows(IllegalArgumentException.class, () -> s.render("gibtsnicht", List.of()));

        // Delete matches a display name or an id regardless of case, even for a built-in; an
        // unknown or blank key returns false.
        assertTrue(s.delete("Mein GET"));
        assertTrue(s.delete("NEU-EINS"));
        assertFalse(s.delete("gibtsnicht"));
        assertFalse(s.delete(" "));
        assertEquals(List.of("post", "anders", "aus"), ids(s.load()));
        // resetDefaults returns the built-ins and drops the custom "anders" and "aus", both in its
        // result and on disk.
        assertEquals(List.of("get", "post", "set"), ids(s.resetDefaults()));
        assertEquals(List.of("get", "post", "set"), ids(s.load()));
    }
}
