/*
 * Keeps a list of script templates in one JSON file, read and written through ConfigSecurity with
 * the current Settings, and renders a chosen template for a list of nodes. Each public change
 * loads the whole list, edits it in memory and writes the whole list back through save. Every list
 * that save writes or load returns passes through normalizeList first. On first use a legacy file
 * is copied in, and if there is no file or it holds an empty list, the three built-in templates
 * are written. File access is synchronized on the service instance.
 */
package de.lorvarex.app.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.lorvarex.app.config.AppPaths;
import de.lorvarex.app.config.ConfigSecurity;
import de.lorvarex.app.config.Settings;
import de.lorvarex.app.config.SettingsService;
import de.lorvarex.app.model.ScriptTemplate;
import de.lorvarex.app.scripting.ScriptSnippetBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ScriptTemplateService {
    private final ObjectMapper mapper = new ObjectMapper();
    private final SettingsService settingsService = new SettingsService();
    /**
     * Target JSON file; load and save create its parent directories on each call.
     */
    private final Path file;

    public ScriptTemplateService() {
        this(AppPaths.configFile("script-templates.json"));
    }

    public ScriptTemplateService(Path file) {
        this.file = file;
    }

    public String getFilePath() {
        return file.toString();
    }

    /**
     * Migration runs before the existence check so that a copied legacy file is read instead of
     * being overwritten with defaults.
     */
    public synchronized List<ScriptTemplate> load() throws IOException {
        Files.createDirectories(file.getParent());
        migrateLegacyIfNeeded();

        if (!Files.exists(file)) {
            List<ScriptTemplate> defaults = defaultTemplates();
            save(defaults);
            return defaults;
        }

        Settings settings = settingsService.load();
        String json = ConfigSecurity.readText(file, settings);
        List<ScriptTemplate> loaded = mapper.readValue(json, new TypeReference<List<ScriptTemplate>>() {});
        // Jackson yields null for a literal JSON null, so both null and an empty array fall back
        // to the defaults and persist them.
        if (loaded == null || loaded.isEmpty()) {
            loaded = defaultTemplates();
            save(loaded);
        }
        // Passing false keeps stored updatedAt values and only fills missing or non-positive ones;
        // renamed duplicate ids are returned but not written back here.
        return normalizeList(loaded, false);
    }

    public synchronized List<ScriptTemplate> save(List<ScriptTemplate> templates) throws IOException {
        Files.createDirectories(file.getParent());
        // Passing true stamps every template with the current time, so one save marks all entries
        // as updated, not only the changed one.
        List<ScriptTemplate> normalized = normalizeList(templates, true);
        Settings settings = settingsService.load();
        ConfigSecurity.writeText(file, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(normalized), settings);
        return normalized;
    }

    public synchronized ScriptTemplate upsert(ScriptTemplate template) throws IOException {
        List<ScriptTemplate> templates = new ArrayList<>(load());
        // The caller's object is normalized in place and is also the returned value.
        ScriptTemplate normalized = normalize(template, true);
        boolean replaced = false;

        for (int i = 0; i < templates.size(); i++) {
            ScriptTemplate existing = templates.get(i);
            // Matches the first entry whose id equals the slugged id or whose name equals the
            // trimmed name, ignoring case; a name-only template ("get" with no id) slugs to "get"
            // and replaces the built-in GET.
            if (equalsIdOrName(existing, normalized.getId(), normalized.getName())) {
                if (existing.isBuiltIn()) {
                    // Keeps the built-in flag of the entry being replaced.
                    normalized.setBuiltIn(true);
                }
                templates.set(i, normalized);
                replaced = true;
                break;
            }
        }

        if (!replaced) {
            templates.add(normalized);
        }

        // save deduplicates ids again: with GET at index 0 and POST at 1, upserting id "post"
        // named "GET" replaces index 0 and keeps "post", so the old POST becomes "post-2".
        save(templates);
        return normalized;
    }

    public synchronized boolean delete(String idOrName) throws IOException {
        if (idOrName == null || idOrName.isBlank()) return false;
        List<ScriptTemplate> templates = new ArrayList<>(load());
        // Removes every match, so one call can drop one entry by id and another by name; built-in
        // entries are removed like any other.
        boolean removed = templates.removeIf(t -> equalsIdOrName(t, idOrName, idOrName));
        if (removed) {
            save(templates);
        }
        return removed;
    }

    /**
     * Overwrites the file with only the three defaults, dropping user templates.
     */
    public synchronized List<ScriptTemplate> resetDefaults() throws IOException {
        List<ScriptTemplate> defaults = defaultTemplates();
        save(defaults);
        return defaults;
    }

    public synchronized ScriptTemplate find(String idOrName) throws IOException {
        if (idOrName == null || idOrName.isBlank()) return null;
        // Returns the first match in stored order, using the same id-or-name rule as upsert.
        for (ScriptTemplate template : load()) {
            if (equalsIdOrName(template, idOrName, idOrName)) {
                return template;
            }
        }
        return null;
    }

    /**
     * Unknown and disabled templates both raise IllegalArgumentException; otherwise the raw script
     * and nodes go to ScriptSnippetBuilder.renderTemplate.
     */
    public synchronized String render(String idOrName, List<ScriptSnippetBuilder.NodeSpec> nodes) throws IOException {
        ScriptTemplate template = find(idOrName);
        if (template == null) {
            throw new IllegalArgumentException("Template nicht gefunden: " + idOrName);
        }
        if (!template.isEnabled()) {
            throw new IllegalArgumentException("Template ist deaktiviert: " + template.getName());
        }
        return ScriptSnippetBuilder.renderTemplate(template.getScript(), nodes);
    }

    /**
     * Copies the legacy file only when the target is missing and the legacy file exists; errors
     * are logged, not thrown, so load goes on and writes defaults if still no file exists.
     */
    private void migrateLegacyIfNeeded() {
        try {
            Path legacy = AppPaths.legacyUserConfigDirectory().resolve("script-templates.json");
            if (Files.exists(file) || !Files.exists(legacy)) {
                return;
            }
            Files.createDirectories(file.getParent());
            Files.copy(legacy, file);
            System.out.println("[Templates] Migrated legacy templates to " + file);
        } catch (Exception e) {
            System.err.println("[Templates] Legacy migration skipped: " + e.getMessage());
        }
    }

    /**
     * Builds new objects on every call, so callers may mutate the result without touching stored
     * data.
     */
    public List<ScriptTemplate> defaultTemplates() {
        List<ScriptTemplate> defaults = new ArrayList<>();
        defaults.add(new ScriptTemplate(
                "get",
                "GET",
                "// GET Template: OPC-UA Werte lesen, REST GET aufrufen, Ergebnis global merken\n" +
                "{{readNumberVars}}\n" +
                "var query = {\n" +
                "{{payloadFields}}  eventNode: event.nodeId,\n" +
                "  eventValue: currentValue\n" +
                "};\n\n" +
                "var url = \"http://localhost:9000/api/process?\" + Object.keys(query)\n" +
                "  .map(function(k) { return encodeURIComponent(k) + \"=\" + encodeURIComponent(String(query[k])); })\n" +
                "  .join(\"&\");\n\n" +
                "var response = http.get(url, {\n" +
                "  Authorization: \"Bearer \" + (global.session && global.session.token ? global.session.token : \"\")\n" +
                "});\n\n" +
                "if (response.status < 200 || response.status >= 300) {\n" +
                "  global.apiResult = { ok: false, status: response.status, body: response.body };\n" +
                "  throw \"REST Fehler HTTP \" + response.status + \": \" + response.body;\n" +
                "}\n\n" +
                "var result = JSON.parse(response.body);\n" +
                "global.apiResult = result;\n" +
                "log.info(\"GET Ergebnis in global.apiResult gespeichert\");\n\n" +
                "// Optional direkt in OPC-UA schreiben:\n" +
                "{{opcWritesFromResult}}\n",
                true,
                true));
        defaults.add(new ScriptTemplate(
                "post",
                "POST",
                "// POST Template: OPC-UA Werte lesen, REST POST senden, Ergebnis global merken\n" +
                "{{readNumberVars}}\n" +
                "var payload = {\n" +
                "{{payloadFields}}  eventNode: event.nodeId,\n" +
                "  eventValue: currentValue,\n" +
                "  timestamp: new Date().toISOString()\n" +
                "};\n\n" +
                "var response = http.postJson(\"http://localhost:9000/api/process\", payload, {\n" +
                "  Authorization: \"Bearer \" + (global.session && global.session.token ? global.session.token : \"\")\n" +
                "});\n\n" +
                "if (response.status < 200 || response.status >= 300) {\n" +
                "  global.apiResult = { ok: false, status: response.status, body: response.body };\n"+
                "  throw \"REST Fehler HTTP \" + response.status + \": \" + response.body;\n"+
                "}\n\n" +
                "var result = JSON.parse(response.body);\n" +
                "global.apiResult = result;\n" +
                "log.info(\"POST Ergebnis in global.apiResult gespeichert\");\n\n" +
                "// Optional direkt in OPC-UA schreiben:\n" +
                "{{opcWritesFromResult}}\n",
                true,
                true));
        defaults.add(new ScriptTemplate(
                "set",
                "SET / opc.write",
                "// SET Template: Ergebnis aus global.apiResult per opc.write in OPC-UA Nodes schreiben\n" +
                "var result = global.apiResult;\n" +
                "if (!result) {\n" +
                "  throw \"global.apiResult ist leer. Vorher GET/POST/API-Call oder RegLogin ausfuehren.\";\n" +
                "}\n\n" +
                "{{opcWritesFromResult}}\n" +
                "log.info(\"OPC-UA SET abgeschlossen\");\n",
                true,
                true));
        return defaults;
    }

    /**
     * Ids that repeat get the first free "-n" suffix from 2 upward, keeping input order: ids "a",
     * "a", "a-2" become "a", "a-2", "a-2-2". A null list yields an empty result.
     */
    private List<ScriptTemplate> normalizeList(List<ScriptTemplate> templates, boolean touchUpdatedAt) {
        Map<String, ScriptTemplate> byId = new LinkedHashMap<>();
        Set<String> usedIds = new LinkedHashSet<>();
        List<ScriptTemplate> input = templates == null ? List.of() : templates;

        for (ScriptTemplate template : input) {
            ScriptTemplate normalized = normalize(template, touchUpdatedAt);
            if (normalized.getName() == null || normalized.getName().isBlank()) {
                continue;
            }
            String id = normalized.getId();
            if (usedIds.contains(id)) {
                int n = 2;
                String base = id;
                while (usedIds.contains(base + "-" + n)) {
                    n++;
                }
                id = base + "-" + n;
                normalized.setId(id);
            }
            usedIds.add(id);
            // After renaming, ids are unique, so this put never overwrites an earlier entry.
            byId.put(id, normalized);
        }
        return new ArrayList<>(byId.values());
    }

    /**
     * Mutates the given object; a null template becomes a new one named "Template" with id
     * "template".
     */
    private ScriptTemplate normalize(ScriptTemplate template, boolean touchUpdatedAt) {
        ScriptTemplate t = template == null ? new ScriptTemplate() : template;
        String name = t.getName() == null || t.getName().isBlank() ? "Template" : t.getName().trim();
        // An id such as "  My Id " becomes "my-id"; if the id slugs to nothing, such as "!!!", the
        // slugged name is used instead.
        String id = t.getId() == null || t.getId().isBlank() ? slug(name) : slug(t.getId());
        if (id.isBlank()) {
            id = slug(name);
        }
        t.setName(name);
        t.setId(id);
        if (t.getScript() == null) {
            t.setScript("");
        }
        // When touchUpdatedAt is false, only a missing or non-positive timestamp is set.
        if (touchUpdatedAt || t.getUpdatedAt() <= 0L) {
            t.setUpdatedAt(System.currentTimeMillis());
        }
        return t;
    }

    /**
     * The query id is slugged but the stored id is only trimmed and lower-cased, which matches
     * because stored ids were slugged by normalize. A query "SET / opc.write" slugs to
     * "set-opc-write" and misses id "set", but still matches by name.
     */
    private boolean equalsIdOrName(ScriptTemplate template, String id, String name) {
        if (template == null) return false;
        String tid = template.getId() == null ? "" : template.getId().trim().toLowerCase(Locale.ROOT);
        String tname = template.getName() == null ? "" : template.getName().trim().toLowerCase(Locale.ROOT);
        String sid = id == null ? "" : slug(id).toLowerCase(Locale.ROOT);
        String sname = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        // A blank query side never matches, so an empty id cannot match entries whose stored id is
        // empty.
        return (!sid.isBlank() && tid.equals(sid)) || (!sname.isBlank() && tname.equals(sname));
    }

    /**
     * Lower-cases, turns each run of characters other than a to z and 0 to 9 into one dash, and
     * trims edge dashes: "SET / opc.write" becomes "set-opc-write". Letters outside a to z, such
     * as umlauts, also become dashes.
     */
    public static String slug(String text) {
        if (text == null) return "";
        String slug = text.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        slug = slug.replaceAll("^-+", "").replaceAll("-+$", "");
        return slug;
    }
}
