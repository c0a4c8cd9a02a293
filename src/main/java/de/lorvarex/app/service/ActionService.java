/*
 * Keeps scripted actions per node id and runs them on the script engine when a node value changes,
 * at a fixed interval, or on a test call. Each trigger goes through executeAction, which drops the
 * trigger while the same action is still running and otherwise hands the work to a worker thread.
 * On that thread the bindings are built, the init script runs once per action key, and an optional
 * condition script decides whether the main script runs. Per-action runtime state is keyed by
 * nodeId::actionName, while interval tasks use nodeId:actionName. System and bulk init calls share
 * one single-thread executor.
 */
package de.lorvarex.app.service;

import de.lorvarex.app.model.NodeAction;
import de.lorvarex.app.opc.OpcUaService;
import de.lorvarex.app.scripting.GraalScriptEngine;
import de.lorvarex.app.scripting.Store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Action execution service.
 *
 * Important:
 * - Action execution is submitted to a worker thread.
 * - General init scripts can initialize JS-local functions/state per action.
 * - System init scripts can define globals that are available in every trigger.
 */
public class ActionService {

    private final OpcUaService opcService;
    private final GraalScriptEngine scriptEngine;
    /**
     * Maps each node id to its actions; the lists are CopyOnWriteArrayList, so processValueChange
     * iterates a snapshot while actions are added or removed.
     */
    private final Map<String, List<NodeAction>> nodeActions;
    private final ScheduledExecutorService scheduler;
    private final ExecutorService eventExecutor;
    private final ExecutorService initExecutor;
    /**
     * Interval tasks keyed by nodeId:actionName with a single colon, unlike the runtime maps
     * below.
     */
    private final Map<String, ScheduledFuture<?>> intervalTasks;
    /**
     * One future per action key records whether the init script has completed; removing the entry
     * forces the next ensureInitialized call to run the script again.
     */
    private final Map<String, CompletableFuture<Void>> initTasks;
    /**
     * Monitor objects per action key that serialize the body of executeAction for that key.
     */
    private final Map<String, Object> actionRunLocks;
    /**
     * Per-key flag set while a run is submitted or executing; executeAction drops any trigger that
     * finds it set.
     */
    private final Map<String, AtomicBoolean> actionRunning;
    /**
     * Session key for the system init script, kept apart from every nodeId::actionName key.
     */
    private static final String SYSTEM_INIT_SESSION_KEY = "__system_init__";

    /**
     * Shared counter for event ids and event thread names, so ids and names grow together across
     * all triggers.
     */
    private final AtomicLong eventSequence = new AtomicLong();

    public ActionService(OpcUaService opcService, Store store) {
        this.opcService = opcService;
        this.scriptEngine = new GraalScriptEngine(opcService, store);
        this.nodeActions = new ConcurrentHashMap<>();
        // Four daemon threads run the interval ticks; each tick only reads a value and submits
        // work, so the script itself never runs here.
        this.scheduler = Executors.newScheduledThreadPool(4, r -> {
            Thread t = new Thread(r, "opcua-action-scheduler");
            t.setDaemon(true);
            return t;
        });
        // Cached pool that grows per concurrent action; the running flags keep each action key to
        // at most one queued or active run.
        this.eventExecutor = Executors.newCachedThreadPool(r -> {
            long id = eventSequence.incrementAndGet();
            Thread t = new Thread(r, "opcua-event-script-" + id);
            t.setDaemon(true);
            return t;
        });
        // One thread, so system init and bulk action init requests run one after another in
        // submission order.
        this.initExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "opcua-action-init");
            t.setDaemon(true);
            return t;
        });
        this.intervalTasks = new ConcurrentHashMap<>();
        this.initTasks = new ConcurrentHashMap<>();
        this.actionRunLocks = new ConcurrentHashMap<>();
        this.actionRunning = new ConcurrentHashMap<>();
    }

    // ==================== Action Management ====================

    public void addAction(NodeAction action) {
        // Actions without a usable node id are ignored silently, because every map below is keyed
        // by it.
        if (action == null || action.getNodeId() == null || action.getNodeId().isBlank()) {
            return;
        }

        String nodeId = action.getNodeId();

        // Replace existing action with same name on same node.
        removeAction(nodeId, action.getActionName());
        // Clears the init future and session scope, so a re-added action runs its init script
        // again against an empty session.
        resetActionRuntimeState(action);

        nodeActions.computeIfAbsent(nodeId, k -> new CopyOnWriteArrayList<>()).add(action);

        // Only interval actions get a scheduled task; other trigger types fire through
        // processValueChange.
        if (action.getTriggerType() == NodeAction.TriggerType.ON_INTERVAL) {
            scheduleIntervalAction(action);
        }


        System.out.println("Added action: " + action.getActionName() + " for node " + nodeId);
    }

    public void removeAction(String nodeId, String actionName) {
        if (nodeId == null || actionName == null) {
            return;
        }

        List<NodeAction> actions = nodeActions.get(nodeId);
        if (actions != null) {
            // Removes every entry with that name, so duplicates under one name all go.
            actions.removeIf(a -> actionName.equals(a.getActionName()));
            // Dropping the empty list keeps getActions returning the shared empty list and keeps
            // the key out of exports.
            if (actions.isEmpty()) {
                nodeActions.remove(nodeId);
            }

            // Must match the key format in scheduleIntervalAction, or the old task keeps firing
            // after removal.
            String taskKey = nodeId + ":" + actionName;
            ScheduledFuture<?> task = intervalTasks.remove(taskKey);
            if (task != null) {
                // cancel(false) lets a tick that is already executing finish.
                task.cancel(false);
            }

            // The runtime state is only cleared when the node had a list of actions.
            String runtimeKey = actionKey(nodeId, actionName);
            initTasks.remove(runtimeKey);
            actionRunLocks.remove(runtimeKey);
            actionRunning.remove(runtimeKey);
            scriptEngine.resetSessionScope(runtimeKey);
        }
    }

    public List<NodeAction> getActions(String nodeId) {
        // Returns the live CopyOnWriteArrayList, or an immutable empty list when the node has
        // none.
        return nodeActions.getOrDefault(nodeId, Collections.emptyList());
    }

    public Map<String, List<NodeAction>> getAllActions() {
        // Shallow copy: the map is new, but the lists inside are the live ones.
        return new HashMap<>(nodeActions);
    }

    public List<NodeAction> getAllActionsFlat() {
        return nodeActions.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    // ==================== System Init Scripts ====================

    /**
     * Executes the global/system init script with its own session scope and access to the global scope.
     */
    public Map<String, Object> executeSystemInitScript(String script, String reason, boolean resetSession) {
        // A null or blank reason becomes manual-system-init and is echoed in the summary and the
        // bindings.
        String initReason = reason == null || reason.isBlank() ? "manual-system-init" : reason;
        // The summary starts as a failure and is only marked successful after the script returns;
        // keys keep insertion order.
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("success", false);
        summary.put("reason", initReason);
        summary.put("connected", opcService.isConnected());

        // An empty script returns before any session reset, so the previous system session
        // survives.
        if (script == null || script.isBlank()) {
            summary.put("skipped", true);
            summary.put("message", "system init script is empty");
            return summary;
        }

        // Resetting here gives the script a fresh session scope while the global scope keeps its
        // contents.
        if (resetSession) {
            scriptEngine.resetSessionScope(SYSTEM_INIT_SESSION_KEY);
        }

        try {
            Map<String, Object> bindings = buildSystemInitBindings(initReason, eventSequence.incrementAndGet());
            Object result = scriptEngine.execute(script, bindings);
            summary.put("success", true);
            summary.put("skipped", false);
            summary.put("result", result);
            // The globals snapshot is taken after the script has run, so it shows what the script
            // defined.
            summary.put("globals", scriptEngine.getGlobalScope().snapshot());
        } catch (Exception e) {
            // Failures are reported in the summary with success false and are not rethrown.
            summary.put("error", e.getMessage());
            System.err.println("[SystemInit] Failed: " + e.getMessage());
        }

        return summary;
    }

    public CompletableFuture<Map<String, Object>> executeSystemInitScriptAsync(String script, String reason, boolean resetSession) {
        // Queued on the init executor, so it waits for any bulk action init already submitted.
        return CompletableFuture.supplyAsync(() -> executeSystemInitScript(script, reason, resetSession), initExecutor);
    }

    // ==================== Init Scripts ====================

    /**
     * Starts initialization of all enabled action-specific init scripts in a background thread.
     */
    public CompletableFuture<Map<String, Object>> initializeAllActionsAsync(String reason, boolean forceRerun) {
        return CompletableFuture.supplyAsync(() -> initializeAllActions(reason, forceRerun), initExecutor);
    }

    /**
     * Runs the init script of each enabled action through ensureInitialized and returns counts
     * plus per-action details. For example, three actions, one without an init script, one
     * disabled with an init script and one enabled, give skipped 2, initActions 1 and two detail
     * entries, because the first skip adds no detail.
     */
    public Map<String, Object> initializeAllActions(String reason, boolean forceRerun) {
        String initReason = reason == null || reason.isBlank() ? "manual" : reason;
        Map<String, Object> summary = new LinkedHashMap<>();
        List<Map<String, Object>> details = new ArrayList<>();

        int total = 0;
        int success = 0;
        int skipped = 0;
        int failed = 0;

        for (NodeAction action : getAllActionsFlat()) {
            if (action == null || !action.isInitEnabled() || action.getInitScript() == null || action.getInitScript().isBlank()) {
                skipped++;
                continue;
            }

            if (!action.isEnabled()) {
                skipped++;
                details.add(initDetail(action, "skipped", "action disabled"));
                continue;
            }

            total++;

            // Without forceRerun an already initialized action counts as ok without running its
            // script again.
            if (forceRerun) {
                resetActionRuntimeState(action);
            }

            try {
                Map<String, Object> bindings = buildInitBindings(action, initReason, eventSequence.incrementAndGet());
                // Rethrows script failures, which this loop turns into a failed detail while the
                // remaining actions still run.
                ensureInitialized(action, bindings);
                success++;
                details.add(initDetail(action, "ok", "initialized"));
            } catch (Exception e) {
                failed++;
                details.add(initDetail(action, "failed", e.getMessage()));
                System.err.println("[Action Init] Failed for " + action.getActionName() + ": " + e.getMessage());
            }
        }

        // Also true when no action had an init script to run.
        summary.put("success", failed == 0);
        summary.put("reason", initReason);
        summary.put("forceRerun", forceRerun);
        summary.put("initActions", total);
        summary.put("initialized", success);
        summary.put("failed", failed);
        summary.put("skipped", skipped);
        summary.put("details", details);
        return summary;
    }

    private Map<String, Object> initDetail(NodeAction action, String status, String message) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("nodeId", action != null ? action.getNodeId() : null);
        detail.put("actionName", action != null ? action.getActionName() : null);
        detail.put("status", status);
        detail.put("message", message);
        return detail;
    }

    // ==================== Value Change Processing ====================

    public void processValueChange(String nodeId, String newValue) {
        // Nodes without actions return at once, so value changes for unwatched nodes cost one map
        // lookup.
        List<NodeAction> actions = nodeActions.get(nodeId);
        if (actions == null || actions.isEmpty()) {
            return;
        }

        for (NodeAction action : actions) {
            if (action.shouldTrigger(newValue)) {
                // Returns immediately; each matching action is submitted on its own, so one slow
                // action does not delay the others.
                executeAction(action, newValue);
            }
        }
    }

    // ==================== Action Execution ====================

    private void executeAction(NodeAction action, String currentValue) {
        String runtimeKey = actionKey(action);
        // computeIfAbsent hands every trigger for the key the same flag object.
        AtomicBoolean running = actionRunning.computeIfAbsent(runtimeKey, ignored -> new AtomicBoolean(false));

        // If the start node keeps changing while the action is still running,
        // this trigger is intentionally dropped. The action will not queue up.
        if (!running.compareAndSet(false, true)) {
            System.out.println("Action already running, trigger skipped: "
                    + action.getActionName() + " for node " + action.getNodeId()
                    + " [key=" + runtimeKey + "]");
            return;
        }

        // The flag is already set, so this task owns the run until its finally block clears it.
        eventExecutor.submit(() -> {
            long eventId = eventSequence.incrementAndGet();
            Object runLock = actionRunLocks.computeIfAbsent(runtimeKey, ignored -> new Object());
            try {
                synchronized (runLock) {
                    System.out.println("Executing action: " + action.getActionName()
                            + " for node " + action.getNodeId()
                            + " with value: " + currentValue
                            + " on " + Thread.currentThread().getName()
                            + " [single-run key=" + runtimeKey + "]");

                    // Built on the worker thread, so reads of the other selected nodes happen here
                    // and event.thread names this worker.
                    Map<String, Object> bindings = buildBindings(action, currentValue, eventId);

                    // Runs the init script once before condition and main script.
                    ensureInitialized(action, bindings);

                    // Condition Script optional.
                    // Empty/whitespace condition => always true.
                    if (action.isConditionEnabled()
                            && action.getConditionScript() != null
                            && !action.getConditionScript().isBlank()) {
                        // A false result ends the run at the return below; the finally block still
                        // clears the running flag.
                        boolean conditionOk = scriptEngine.executeCondition(action.getConditionScript(), bindings);
                        if (!conditionOk) {
                            System.out.println("Action skipped by condition: " + action.getActionName());
                            return;
                        }
                    }

                    // The result is only logged, and the submitted future is not kept.
                    Object result = scriptEngine.execute(action.getScript(), bindings);
                    System.out.println("Action completed: " + action.getActionName() + " Result: " + result);
                }
            } catch (Exception e) {
                System.err.println("Error executing action " + action.getActionName() + ": " + e.getMessage());
                e.printStackTrace();
            } finally {
                running.set(false);
            }
        });
    }

    /**
     * Runs the init script at most once per action key until its future is removed. The first
     * caller creates the future and runs the script while holding the future's monitor, and a
     * concurrent caller blocks on that monitor and then finds the future done. A failure removes
     * the future and rethrows, so a later call retries.
     */
    private void ensureInitialized(NodeAction action, Map<String, Object> bindings) {
        if (action == null || !action.isInitEnabled() || action.getInitScript() == null || action.getInitScript().isBlank()) {
            return;
        }

        String key = actionKey(action);
        CompletableFuture<Void> future = initTasks.computeIfAbsent(key, ignored -> new CompletableFuture<>());

        synchronized (future) {
            if (!future.isDone()) {
                try {
                    Object reason = bindings != null ? bindings.get("initReason") : null;
                    System.out.println("Initializing action session: " + action.getActionName()
                            + (reason != null ? " [" + reason + "]" : ""));
                    // Runs with the caller's bindings, which are trigger bindings when reached
                    // from executeAction and init bindings when reached from initializeAllActions.
                    scriptEngine.execute(action.getInitScript(), bindings);
                    future.complete(null);
                    System.out.println("Action session initialized: " + action.getActionName());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                    // Removing the failed future lets the next trigger or init call retry. Only
                    // this future is removed, never a newer one under the same key.
                    initTasks.remove(key, future);
                    throw t;
                }
            }
        }

        try {
            // Returns at once for a successful future. A caller holding a future that another
            // thread failed gets a CompletionException and unwraps it below.
            future.join();
        } catch (CompletionException e) {
            initTasks.remove(key, future);
            // Runtime exceptions are rethrown unchanged; any other cause is wrapped in a
            // RuntimeException.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            throw new RuntimeException("Initial action script failed", cause);
        }
    }

    /**
     * Mirrors the names of the action bindings, with empty currentValue and nodeId, so scripts can
     * read the same variables in both contexts.
     */
    private Map<String, Object> buildSystemInitBindings(String reason, long eventId) {
        Map<String, Object> bindings = new LinkedHashMap<>();

        Map<String, Object> event = new LinkedHashMap<>();
        event.put("id", eventId);
        event.put("thread", Thread.currentThread().getName());
        event.put("type", "system-init");
        event.put("init", true);
        event.put("reason", reason);
        event.put("connected", opcService.isConnected());
        bindings.put("event", event);

        bindings.put("init", true);
        bindings.put("initReason", reason);
        bindings.put("trigger", reason);
        bindings.put("currentValue", "");
        bindings.put("nodeId", "");
        bindings.put("actionName", "SystemInit");

        // global and globals are two names for the same scope object.
        bindings.put("global", scriptEngine.getGlobalScope());
        bindings.put("globals", scriptEngine.getGlobalScope());
        // The session is always the system init scope, which executeSystemInitScript can reset.
        bindings.put("session", scriptEngine.getSessionScope(SYSTEM_INIT_SESSION_KEY));

        return bindings;
    }

    private Map<String, Object> buildInitBindings(NodeAction action, String reason, long eventId) {
        String currentValue = "";
        // The node is only read while connected; otherwise the init script sees an empty current
        // value.
        if (action != null && action.getNodeId() != null && opcService.isConnected()) {
            try {
                currentValue = opcService.readValueSync(action.getNodeId());
            } catch (Exception e) {
                // A read failure becomes a marker string, so init still runs instead of failing on
                // the read.
                currentValue = "<init-read-error: " + e.getMessage() + ">";
            }
        }

        // Starts from the normal trigger bindings and then overrides the init-specific keys.
        Map<String, Object> bindings = buildBindings(action, currentValue, eventId);
        bindings.put("init", true);
        bindings.put("initReason", reason);
        bindings.put("trigger", reason);

        Object eventObj = bindings.get("event");
        // The event map is the LinkedHashMap created in buildBindings, so the cast makes it
        // writable and edits it in place.
        if (eventObj instanceof Map<?, ?> eventMap) {
            @SuppressWarnings("unchecked")
            Map<String, Object> writableEvent = (Map<String, Object>) eventMap;
            writableEvent.put("type", "init");
            writableEvent.put("init", true);
            writableEvent.put("reason", reason);
            writableEvent.put("connected", opcService.isConnected());
        }

        return bindings;
    }

    /**
     * Collects the trigger node and the condition nodes under identifier-safe aliases. For
     * example, trigger ns=2;s=Pump with condition node ns=2;s=Tank.Level gives selectedNodeIds
     * [ns=2;s=Pump, ns=2;s=Tank.Level] and aliases Pump and Level. A later node whose alias
     * matches an earlier one replaces that entry in nodes and values.
     */
    private Map<String, Object> buildBindings(NodeAction action, String currentValue, long eventId) {
        Map<String, Object> bindings = new LinkedHashMap<>();

        Map<String, String> selectedNodes = new LinkedHashMap<>();
        Map<String, String> selectedValues = new LinkedHashMap<>();

        // Copied, so inserting the trigger node never changes the action's own list.
        List<String> selectedNodeIds = action.getConditionNodeIds() != null
                ? new ArrayList<>(action.getConditionNodeIds())
                : new ArrayList<>();

        if (!selectedNodeIds.contains(action.getNodeId())) {
            // The trigger node goes first unless the condition list already contains it, in which
            // case it keeps its position.
            selectedNodeIds.add(0, action.getNodeId());
        }

        Map<String, String> aliasesByNodeId = action.getNodeAliases() != null
                ? action.getNodeAliases()
                : Map.of();

        for (String nodeId : selectedNodeIds) {
            // Configured aliases also pass through createSafeAlias, so an alias such as Tank Level
            // becomes Tank_Level.
            String alias = aliasesByNodeId.getOrDefault(nodeId, createAlias(nodeId));
            alias = createSafeAlias(alias);

            selectedNodes.put(alias, nodeId);

            String value;
            // The trigger node uses the value that fired the trigger; every other node is read
            // synchronously, and a failed read becomes an error marker.
            if (nodeId.equals(action.getNodeId())) {
                value = currentValue;
            } else {
                try {
                    value = opcService.readValueSync(nodeId);
                } catch (Exception e) {
                    value = "<error: " + e.getMessage() + ">";
                }
            }

            selectedValues.put(alias, value);
        }

        Map<String, Object> event = new LinkedHashMap<>();
        event.put("id", eventId);
        event.put("thread", Thread.currentThread().getName());
        event.put("nodeId", action.getNodeId());
        event.put("actionName", action.getActionName());
        event.put("currentValue", currentValue);
        // The event map holds the same list and map objects as the top-level bindings, not copies.
        event.put("selectedNodeIds", selectedNodeIds);
        event.put("nodes", selectedNodes);
        event.put("values", selectedValues);

        bindings.put("event", event);
        bindings.put("currentValue", currentValue);
        bindings.put("nodeId", action.getNodeId());
        bindings.put("actionName", action.getActionName());
        bindings.put("selectedNodeIds", selectedNodeIds);
        bindings.put("nodes", selectedNodes);
        bindings.put("selectedNodes", selectedNodes);
        bindings.put("values", selectedValues);
        bindings.put("selectedValues", selectedValues);
        bindings.put("global", scriptEngine.getGlobalScope());
        bindings.put("globals", scriptEngine.getGlobalScope());
        // Each action gets its own session scope under its nodeId::actionName key.
        bindings.put("session", scriptEngine.getSessionScope(actionKey(action)));

        return bindings;
    }

    private String actionKey(NodeAction action) {
        // Every null action shares the key unknown.
        return action == null ? "unknown" : actionKey(action.getNodeId(), action.getActionName());
    }

    private String actionKey(String nodeId, String actionName) {
        // For example, node ns=2;s=Pump with action Alarm gives ns=2;s=Pump::Alarm.
        return nodeId + "::" + actionName;
    }

    private void resetActionRuntimeState(NodeAction action) {
        String key = actionKey(action);
        initTasks.remove(key);
        scriptEngine.resetSessionScope(key);
    }

    private String createAlias(String nodeId) {
        if (nodeId == null) {
            return "node";
        }

        // Uses the text after the last dot or equals sign, whichever comes later. For example,
        // ns=2;s=Tank.Level gives Level, and ns=2;i=1001 gives 1001, which createSafeAlias turns
        // into n_1001. If the separator is the last character, the whole id is used.
        int idx = Math.max(nodeId.lastIndexOf('.'), nodeId.lastIndexOf('='));
        String raw = idx >= 0 && idx < nodeId.length() - 1
                ? nodeId.substring(idx + 1)
                : nodeId;

        return createSafeAlias(raw);
    }

    private String createSafeAlias(String text) {
        if (text == null || text.isBlank()) {
            return "node";
        }

        // Every character that is not a letter, digit, underscore or dollar sign becomes an
        // underscore, so Tank-1 becomes Tank_1.
        String alias = text.replaceAll("[^A-Za-z0-9_$]", "_");

        // An alias may not start with a digit, so one that does gets an n_ prefix.
        if (!alias.matches("[A-Za-z_$].*")) {
            alias = "n_" + alias;
        }

        return alias;
    }

    // ==================== Interval Scheduling ====================

    private void scheduleIntervalAction(NodeAction action) {
        String taskKey = action.getNodeId() + ":" + action.getActionName();

        // Cancels any earlier task under the same key, so one action never has two schedules.
        ScheduledFuture<?> existingTask = intervalTasks.get(taskKey);
        if (existingTask != null) {
            existingTask.cancel(false);
        }

        // Intervals below 100 ms, including 0 and negatives, are raised to 100 ms.
        int interval = Math.max(100, action.getIntervalMs());

        // The first tick comes one interval after scheduling; a tick that finds the action still
        // running is dropped in executeAction.
        ScheduledFuture<?> task = scheduler.scheduleAtFixedRate(() -> {
            // Disabling an action does not cancel its schedule; each tick checks the flag and
            // returns.
            if (!action.isEnabled()) {
                return;
            }

            try {
                // Waits at most 5 seconds for the read; a timeout ends the tick through the catch
                // below.
                String currentValue = opcService.readValue(action.getNodeId())
                        .get(5, TimeUnit.SECONDS);

                executeAction(action, currentValue);

            } catch (Exception e) {
                System.err.println("Error in interval action " + action.getActionName()
                        + ": " + e.getMessage());
            }
        }, interval, interval, TimeUnit.MILLISECONDS);

        intervalTasks.put(taskKey, task);
    }

    // ==================== Enable/Disable ====================

    public void setActionEnabled(String nodeId, String actionName, boolean enabled) {
        List<NodeAction> actions = nodeActions.get(nodeId);
        if (actions != null) {
            // Only flips the flag on matching actions; schedules and runtime state stay as they
            // are.
            actions.stream()
                    .filter(a -> a.getActionName().equals(actionName))
                    .forEach(a -> a.setEnabled(enabled));
        }
    }

    // ==================== Testing ====================

    public void testAction(String nodeId, String actionName, String testValue) {
        List<NodeAction> actions = nodeActions.get(nodeId);
        if (actions != null) {
            actions.stream()
                    .filter(a -> a.getActionName().equals(actionName))
                    .forEach(a -> executeAction(a, testValue));
        }
    }

    public GraalScriptEngine getScriptEngine() {
        return scriptEngine;
    }

    // ==================== Shutdown ====================

    public void shutdown() {
        // Tasks are cancelled before the executors stop, so no new ticks are submitted while
        // shutting down.
        intervalTasks.values().forEach(task -> task.cancel(false));
        intervalTasks.clear();
        initTasks.clear();
        actionRunLocks.clear();
        actionRunning.clear();

        scheduler.shutdown();
        eventExecutor.shutdown();
        initExecutor.shutdown();

        try {
            // Waits up to 5 + 10 + 10 seconds in total before forcing each executor down.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
            if (!eventExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                eventExecutor.shutdownNow();
            }
            if (!initExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                initExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            eventExecutor.shutdownNow();
            initExecutor.shutdownNow();
            // Restores the interrupt status after forcing all three executors down.
            Thread.currentThread().interrupt();
        }

        // The engine is closed last, after the worker threads have had their chance to finish.
        scriptEngine.close();
    }

    // ==================== Export / Import ====================

    public Map<String, Object> exportActions() {
        // Keys are node ids and values are lists of action maps; a node id is only carried by its
        // key.
        Map<String, Object> export = new HashMap<>();

        for (var entry : nodeActions.entrySet()) {
            List<Map<String, Object>> actionsList = entry.getValue().stream()
                    .map(this::actionToMap)
                    .collect(Collectors.toList());

            export.put(entry.getKey(), actionsList);
        }

        return export;
    }

    private Map<String, Object> actionToMap(NodeAction action) {
        Map<String, Object> map = new LinkedHashMap<>();

        map.put("actionName", action.getActionName());
        // Stored as the enum name, which mapToAction parses with valueOf.
        map.put("triggerType", action.getTriggerType().name());
        map.put("script", action.getScript());

        map.put("initEnabled", action.isInitEnabled());
        map.put("initScript", action.getInitScript());

        map.put("triggerValue", action.getTriggerValue());
        map.put("intervalMs", action.getIntervalMs());
        map.put("enabled", action.isEnabled());

        map.put("conditionEnabled", action.isConditionEnabled());
        map.put("conditionScript", action.getConditionScript());
        map.put("conditionNodeIds", action.getConditionNodeIds());
        map.put("nodeAliases", action.getNodeAliases());

        return map;
    }

    public void importActions(Map<String, Object> data) {
        // Replaces the whole set; each entry goes through addAction, so scheduling and runtime
        // reset apply. Interval tasks of the old set are cancelled with it.
        intervalTasks.values().forEach(task -> task.cancel(false));
        intervalTasks.clear();
        // The per-action runtime maps are not cleared here; addAction resets the init and session
        // state for each imported name.
        nodeActions.clear();

        for (var entry : data.entrySet()) {
            String nodeId = entry.getKey();

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> actionsList =
                    (List<Map<String, Object>>) entry.getValue();

            for (Map<String, Object> actionMap : actionsList) {
                NodeAction action = mapToAction(nodeId, actionMap);
                addAction(action);
            }
        }
    }

    public void importActionsFromList(Map<String, List<NodeAction>> data) {
        intervalTasks.values().forEach(task -> task.cancel(false));
        intervalTasks.clear();
        nodeActions.clear();

        for (var entry : data.entrySet()) {
            for (NodeAction action : entry.getValue()) {
                // addAction uses each action's own node id; the map key is not read.
                addAction(action);
            }
        }
    }

    /**
     * A missing triggerType throws NullPointerException and an unknown name throws
     * IllegalArgumentException. Flags and numbers are only applied when their values have the
     * expected types; otherwise NodeAction's defaults remain.
     */
    private NodeAction mapToAction(String nodeId, Map<String, Object> map) {
        NodeAction action = new NodeAction();

        action.setNodeId(nodeId);
        action.setActionName((String) map.get("actionName"));
        action.setTriggerType(NodeAction.TriggerType.valueOf((String) map.get("triggerType")));
        action.setScript((String) map.get("script"));

        Object initEnabled = map.get("initEnabled");
        if (initEnabled instanceof Boolean) {
            action.setInitEnabled((Boolean) initEnabled);
        }
        // A missing key gives an empty string, but an explicit null stays null.
        action.setInitScript((String) map.getOrDefault("initScript", ""));

        action.setTriggerValue((String) map.get("triggerValue"));

        Object intervalMs = map.get("intervalMs");
        if (intervalMs instanceof Number) {
            // Any Number is accepted, so a JSON value such as 1500.0 becomes 1500.
            action.setIntervalMs(((Number) intervalMs).intValue());
        }

        Object enabled = map.get("enabled");
        if (enabled instanceof Boolean) {
            action.setEnabled((Boolean) enabled);
        }

        Object conditionEnabled = map.get("conditionEnabled");
        if (conditionEnabled instanceof Boolean) {
            action.setConditionEnabled((Boolean) conditionEnabled);
        }

        action.setConditionScript((String) map.getOrDefault("conditionScript", ""));

        Object conditionNodeIds = map.get("conditionNodeIds");
        if (conditionNodeIds instanceof List) {
            //noinspection unchecked
            action.setConditionNodeIds(
                    ((List<Object>) conditionNodeIds).stream()
                            .map(String::valueOf)
                            .collect(Collectors.toList())
            );
        }

        Object nodeAliases = map.get("nodeAliases");
        if (nodeAliases instanceof Map<?, ?> aliases) {
            Map<String, String> converted = new LinkedHashMap<>();
            aliases.forEach((k, v) -> converted.put(String.valueOf(k), String.valueOf(v)));
            action.setNodeAliases(converted);
        }

        return action;
    }
}
