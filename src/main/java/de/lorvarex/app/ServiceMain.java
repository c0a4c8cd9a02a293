/*
 * Runs the application headless: it loads settings, builds the OPC UA, action, persistence and
 * REST services, and then blocks the main thread. Saved node actions are imported and initialised
 * at program start, the system init script runs, and auto-save starts. A first connection is then
 * tried. After that, a two-thread scheduler polls every monitored node once a second and
 * reconnects when needed. A shutdown hook saves actions and stops the loop before disconnecting
 * and closing the REST API, in that order, because a running loop would otherwise reconnect.
 */
package de.lorvarex.app;

import de.lorvarex.app.config.Settings;
import de.lorvarex.app.config.SettingsService;
import de.lorvarex.app.model.NodeAction;
import de.lorvarex.app.model.SystemInitScript;
import de.lorvarex.app.opc.OpcUaService;
import de.lorvarex.app.rest.OpcUaRestApi;
import de.lorvarex.app.scripting.Store;
import de.lorvarex.app.service.ActionPersistenceService;
import de.lorvarex.app.service.ActionService;
import de.lorvarex.app.service.SystemInitScriptService;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Service main - runs headless without UI.
 */
public final class ServiceMain {

    private ServiceMain() {}

    public static void run(String[] args) {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("  OPC UA GUI - Service Mode");
        System.out.println("  Started: " + Instant.now());
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // Load settings
        SettingsService settingsService = new SettingsService();
        Settings settings = settingsService.load();

        System.out.println("[Config] Endpoint: " + settings.endpoint());
        System.out.println("[Config] HTTP Port: " + settings.httpPort());

        // Initialize services
        OpcUaService opc = new OpcUaService();
        Store store = new Store();
        ActionService actionService = new ActionService(opc, store);
        ActionPersistenceService persistence = new ActionPersistenceService();
        SystemInitScriptService systemInitScripts = new SystemInitScriptService();

        // This is a temporary non-final variable because the lambdas below can capture only an
        // effectively final reference, which is restApi.
        OpcUaRestApi restApiTmp = null;

        // Start REST API
        if (settings.httpEnabled()) {
            restApiTmp = new OpcUaRestApi(opc, settings.httpPort(), actionService);
            try {
                // A failed start is only logged, so the service still runs without HTTP, and
                // restApi stays non-null.
                restApiTmp.start();
            } catch (Exception e) {
                System.err.println("[REST API] Failed to start: " + e.getMessage());
            }
        } else {
            System.out.println("[REST API] Disabled by settings");
        }
        final OpcUaRestApi restApi = restApiTmp;

        // Load saved actions
        Map<String, List<NodeAction>> savedActions = persistence.loadActions();
        if (!savedActions.isEmpty()) {
            System.out.println("[Actions] Loading " + savedActions.size() + " saved node configurations...");
            actionService.importActionsFromList(savedActions);

            // Initialize actions asynchronously at program start
            actionService.initializeAllActionsAsync("program-start", false)
                    .whenComplete((summary, ex) -> {
                        if (ex != null) {
                            System.err.println("[Actions] Program-start init failed: " + ex.getMessage());
                        } else {
                            System.out.println("[Actions] Program-start init: " + summary);
                        }
                    });
        } else {
            System.out.println("[Actions] No saved actions found - service will monitor configured nodes");
        }

        // Execute a global system init script before normal OPC UA processing starts.
        runSystemInitIfConfigured(actionService, systemInitScripts, "program-start", false, false);

        // Start periodic auto-save
        persistence.startAutoSave(actionService, 60);

        // Try initial connection
        System.out.println("[OPC UA] Connecting to " + settings.endpoint() + "...");
        try {
            // This waits at most 30 seconds. A timeout or a refused connection lands in the catch
            // below, and the read loop later retries through its own reconnect branch.
            opc.connect(settings.endpoint()).get(30, TimeUnit.SECONDS);
            System.out.println("[OPC UA] ✅ Connected successfully");
            // This order is fixed: the init script runs on the new session before the actions are
            // initialised, and the digital twin is built last.
            runSystemInitIfConfigured(actionService, systemInitScripts, "service-connect", true, true);
            // Initialize all actions after connection
            Map<String, Object> initSummary = actionService.initializeAllActions("service-connect", true);
            System.out.println("[Actions] Connect init: " + initSummary);

            // Build digital twin after connection
            if (restApi != null) {
                restApi.triggerDigitalTwinBuild();
            }
        } catch (Exception e) {
            System.err.println("[OPC UA] ❌ Connection failed: " + e.getMessage());
            System.err.println("[OPC UA] Service will continue and retry...");
        }

        // Main service loop
        ScheduledExecutorService exec = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "service-loop");
            t.setDaemon(false);
            return t;
        });

        // OPC UA read loop - read all monitored nodes every second
        exec.scheduleWithFixedDelay(() -> {
            // This outer catch keeps the task scheduled, because a ScheduledExecutorService
            // cancels a periodic task once it throws.
            try {
                if (!opc.isConnected()) {
                    System.out.println("[OPC UA] Not connected, attempting reconnect...");
                    try {
                        opc.connect(settings.endpoint()).get(10, TimeUnit.SECONDS);
                        System.out.println("[OPC UA] ✅ Reconnected");
                        runSystemInitIfConfigured(actionService, systemInitScripts, "service-reconnect", true, true);

                        // Re-initialize after reconnect
                        Map<String, Object> initSummary = actionService.initializeAllActions("service-reconnect", true);
                        System.out.println("[Actions] Reconnect init: " + initSummary);

                        // Rebuild digital twin
                        if (restApi != null) {
                            restApi.triggerDigitalTwinBuild();
                        }
                    } catch (Exception e) {
                        System.err.println("[OPC UA] Reconnect failed: " + e.getMessage());
                        // Returning skips all reads on this tick, and the next tick tries to
                        // reconnect again.
                        return;
                    }
                }

                // Get all monitored nodes and read them
                Map<String, List<NodeAction>> allActions = actionService.getAllActions();

                if (allActions.isEmpty()) {
                    // No actions configured yet - wait silently
                    return;
                }

                // Read each monitored node
                for (String nodeId : allActions.keySet()) {
                    try {
                        String value = opc.readValue(nodeId).get(5, TimeUnit.SECONDS);
                        // Each value read is passed on, so deciding whether it changed is left to
                        // processValueChange.
                        actionService.processValueChange(nodeId, value);
                    } catch (Exception e) {
                        // Node might not exist or be readable
                        System.err.println("[Service] Error reading " + nodeId + ": " + e.getMessage());
                    }
                }

            } catch (Exception e) {
                System.err.println("[Service] Loop error: " + e.getMessage());
            }
        }, 0, 1, TimeUnit.SECONDS);

        // Status logger - print status every 30 seconds
        exec.scheduleWithFixedDelay(() -> {
            try {
                Map<String, List<NodeAction>> allActions = actionService.getAllActions();
                int totalActions = allActions.values().stream().mapToInt(List::size).sum();
                long enabledActions = allActions.values().stream()
                        .flatMap(Collection::stream)
                        .filter(NodeAction::isEnabled)
                        .count();

                System.out.println("[Heartbeat] " + Instant.now() +
                        " | Connected: " + (opc.isConnected() ? "✅" : "❌") +
                        " | Nodes: " + allActions.size() +
                        " | Actions: " + totalActions + " (enabled: " + enabledActions + ")");
            } catch (Exception e) {
                System.err.println("[Heartbeat] Error: " + e.getMessage());
            }
        }, 10, 30, TimeUnit.SECONDS);

        // Shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("\n[Service] Shutdown signal received");

            // Save actions before shutdown
            System.out.println("[Service] Saving actions...");
            // Saving comes first, while the action map is still live and before the executor and
            // connection are torn down.
            persistence.saveActions(actionService.getAllActions());

            // The read loop is stopped before the disconnect, so it cannot see the closed
            // connection and reconnect during shutdown.
            System.out.println("[Service] Shutting down executor...");
            exec.shutdown();

            try {
                // This waits up to 10 seconds for a running read cycle to finish, then interrupts
                // it.
                if (!exec.awaitTermination(10, TimeUnit.SECONDS)) {
                    exec.shutdownNow();
                }
            } catch (InterruptedException e) {
                exec.shutdownNow();
            }

            // Disconnect OPC UA
            System.out.println("[Service] Disconnecting from OPC UA...");
            try {
                opc.disconnect().get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                System.err.println("[Service] Disconnect error: " + e.getMessage());
            }

            // Stop REST API
            if (restApi != null) {
                restApi.stop();
            }

            // Shutdown services
            System.out.println("[Service] Shutting down action service...");
            actionService.shutdown();

            System.out.println("[Service] ✅ Shutdown complete");
        }));

        System.out.println("\n[Service] Service running - Press Ctrl+C to stop");
        System.out.println("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");

        // Wait forever
        try {
            // This latch is never counted down, so the main thread parks here until it is
            // interrupted. The interrupt flag is then restored, and run returns.
            new CountDownLatch(1).await();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The script config is reloaded from disk on every call, so edits take effect at the next
     * connect or reconnect. The script runs only if it is enabled, its text is not blank, and the
     * flag for this phase is set: run-after-connect when afterConnect is true,
     * run-at-program-start otherwise. Every failure is logged and swallowed, so it never stops
     * startup or the read loop.
     */
    private static void runSystemInitIfConfigured(ActionService actionService,
                                                  SystemInitScriptService scriptService,
                                                  String reason,
                                                  boolean afterConnect,
                                                  boolean resetSession) {
        try {
            SystemInitScript config = scriptService.load();
            boolean shouldRun = config.isEnabled()
                    && !config.getScript().isBlank()
                    && (afterConnect ? config.isRunAfterConnect() : config.isRunAtProgramStart());
            if (!shouldRun) {
                System.out.println("[SystemInit] Skipped " + reason + " (disabled or not configured)");
                return;
            }
            Map<String, Object> summary = actionService.executeSystemInitScript(config.getScript(), reason, resetSession);
            System.out.println("[SystemInit] " + reason + ": " + summary);
        } catch (Exception e) {
            System.err.println("[SystemInit] " + reason + " failed: " + e.getMessage());
        }
    }
}
