/*
 * Saves and restores the actions attached to each node as a JSON array of flat ActionData records.
 * The file is written and read through ConfigSecurity, along with freshly loaded Settings. The
 * constructor creates the config directory and copies a legacy file across once, before any load
 * or save. saveActions turns the node-to-actions map into records that each carry their nodeId,
 * and loadActions groups them back by that id. startAutoSave calls saveActions from a background
 * timer thread.
 */
package de.lorvarex.app.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.lorvarex.app.config.AppPaths;
import de.lorvarex.app.config.ConfigSecurity;
import de.lorvarex.app.config.Settings;
import de.lorvarex.app.config.SettingsService;
import de.lorvarex.app.model.NodeAction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Persistiert Aktionen in Dateisystem (JSON)
 */
public class ActionPersistenceService {
    
    /**
     * Resolved once when the class loads. Both load and save use this path.
     */
    private static final Path ACTIONS_FILE = AppPaths.configFile("actions.json");
    /**
     * Only migrateLegacyIfNeeded reads this file. It is never written.
     */
    private static final Path LEGACY_ACTIONS_FILE = AppPaths.legacyUserConfigDirectory().resolve("actions.json");
    
    private final ObjectMapper mapper;
    /**
     * Settings are loaded again for every save and load, so a settings change applies to the next
     * file access.
     */
    private final SettingsService settingsService = new SettingsService();
    
    public ActionPersistenceService() {
        this.mapper = new ObjectMapper();
        this.mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // The directory must exist before migration copies into it.
        AppPaths.ensureConfigDirectory();
        migrateLegacyIfNeeded();
    }

    public String getFilePath() {
        return ACTIONS_FILE.toString();
    }
    
    /**
     * Speichert alle Aktionen in JSON-Datei
     */
    public void saveActions(Map<String, List<NodeAction>> actions) {
        try {
            List<ActionData> dataList = new ArrayList<>();
            
            // Flattens the map. For example, {"n1":[a,b],"n2":[c]} becomes three records. A node
            // with an empty list produces no record, so it is gone after a reload.
            for (Map.Entry<String, List<NodeAction>> entry : actions.entrySet()) {
                String nodeId = entry.getKey();
                for (NodeAction action : entry.getValue()) {
                    ActionData data = new ActionData(
                            nodeId,
                            action.getActionName(),
                            action.getTriggerType().name(),
                            action.getScript(),
                            action.getTriggerValue(),
                            action.getIntervalMs(),
                            action.isEnabled()
                    );
                    data.initEnabled = action.isInitEnabled();
                    data.initScript = action.getInitScript();
                    data.conditionEnabled = action.isConditionEnabled();
                    data.conditionScript = action.getConditionScript();
                    // These copies decouple the serialized record from the action's own
                    // collections.
                    data.conditionNodeIds = new ArrayList<>(action.getConditionNodeIds());
                    data.nodeAliases = new LinkedHashMap<>(action.getNodeAliases());
                    dataList.add(data);
                }
            }
            
            Settings settings = settingsService.load();
            // The whole array is serialized to one string before ConfigSecurity writes it with the
            // current settings.
            ConfigSecurity.writeText(ACTIONS_FILE, mapper.writeValueAsString(dataList), settings);
            
            System.out.println("[Persistence] Saved " + dataList.size() + " actions to " + ACTIONS_FILE);
            
        } catch (IOException e) {
            System.err.println("[Persistence] Failed to save actions: " + e.getMessage());
        }
    }
    
    /**
     * Lädt Aktionen aus JSON-Datei
     */
    public Map<String, List<NodeAction>> loadActions() {
        Map<String, List<NodeAction>> result = new HashMap<>();
        
        // A missing file is the normal first-run case and gives an empty map rather than an error.
        if (!Files.exists(ACTIONS_FILE)) {
            System.out.println("[Persistence] No saved actions found at " + ACTIONS_FILE);
            return result;
        }
        
        try {
            Settings settings = settingsService.load();
            String json = ConfigSecurity.readText(ACTIONS_FILE, settings);
            // The array is parsed completely before the loop starts. A read or parse error
            // therefore skips the loop, and the method returns the empty map.
            ActionData[] dataArray = mapper.readValue(json, ActionData[].class);
            
            for (ActionData data : dataArray) {
                NodeAction action = new NodeAction();
                action.setNodeId(data.nodeId);
                action.setActionName(data.actionName);
                // The file stores the enum constant's name, so this converts it back by exact
                // name.
                action.setTriggerType(NodeAction.TriggerType.valueOf(data.triggerType));
                action.setScript(data.script);
                action.setTriggerValue(data.triggerValue);
                action.setIntervalMs(data.intervalMs);
                action.setEnabled(data.enabled);
                action.setInitEnabled(data.initEnabled);
                action.setInitScript(data.initScript);
                action.setConditionEnabled(data.conditionEnabled);
                action.setConditionScript(data.conditionScript);
                action.setConditionNodeIds(data.conditionNodeIds);
                action.setNodeAliases(data.nodeAliases);
                
                // Groups records by nodeId, and each list keeps the file's order. Because the
                // result is a HashMap, node order is not kept.
                result.computeIfAbsent(data.nodeId, k -> new ArrayList<>()).add(action);
            }
            
            // Counts records, not nodes.
            System.out.println("[Persistence] Loaded " + dataArray.length + " actions from " + ACTIONS_FILE);
            
        } catch (IOException e) {
            System.err.println("[Persistence] Failed to load actions: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Startet Auto-Save alle N Sekunden
     */
    public void startAutoSave(ActionService actionService, int intervalSeconds) {
        // A daemon timer does not keep the JVM alive. Each call starts another timer, and none can
        // be cancelled from here.
        Timer timer = new Timer("ActionAutoSave", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so it may overlap with saves from other threads.
                saveActions(actionService.getAllActions());
            }
        }, intervalSeconds * 1000L, intervalSeconds * 1000L);
        
        System.out.println("[Persistence] Auto-save enabled (every " + intervalSeconds + "s)");
    }

    private void migrateLegacyIfNeeded() {
        try {
            // Copies only when the new file is absent and the legacy file exists, so existing data
            // is never overwritten.
            if (Files.exists(ACTIONS_FILE) || !Files.exists(LEGACY_ACTIONS_FILE)) {
                return;
            }
            Files.createDirectories(ACTIONS_FILE.getParent());
            Files.copy(LEGACY_ACTIONS_FILE, ACTIONS_FILE);
            System.out.println("[Persistence] Migrated legacy actions to " + ACTIONS_FILE);
        } catch (Exception e) {
            System.err.println("[Persistence] Legacy action migration skipped: " + e.getMessage());
        }
    }
    
    /**
     * Datenklasse für JSON-Serialisierung
     */
    public static class ActionData {
        public String nodeId;
        public String actionName;
        /**
         * Holds the enum name written by name() in saveActions.
         */
        public String triggerType;
        public String script;
        public String triggerValue;
        public int intervalMs;
        public boolean enabled;
        public boolean initEnabled;
        public String initScript;
        public boolean conditionEnabled;
        public String conditionScript;
        /**
         * These initializers make records without these keys load with empty collections instead
         * of null.
         */
        public List<String> conditionNodeIds = new ArrayList<>();
        public Map<String, String> nodeAliases = new LinkedHashMap<>();
        
        public ActionData() {}
        
        public ActionData(String nodeId, String actionName, String triggerType, 
                         String script, String triggerValue, int intervalMs, boolean enabled) {
            this.nodeId = nodeId;
            this.actionName = actionName;
            this.triggerType = triggerType;
            this.script = script;
            this.triggerValue = triggerValue;
            this.intervalMs = intervalMs;
            this.enabled = enabled;
        }
    }
}
