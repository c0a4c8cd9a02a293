/*
 * Tests ActionService against a live OPC UA server on a free port, so scripts see real node values
 * such as the Temperature start value 21.5. The OpcUaService connection is shared by the whole
 * class and opened once in startServer. Each test gets a fresh Store and ActionService, which
 * shutdown closes after the test. Scripts built on COUNT record how often they ran in the store
 * under their own action name, so the tests learn run counts and values by reading
 * store.snapshot().
 */
package de.lorvarex.app.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import de.lorvarex.app.model.NodeAction;
import de.lorvarex.app.model.NodeAction.TriggerType;
import de.lorvarex.app.opc.OpcUaService;
import de.lorvarex.app.scripting.Store;
import de.lorvarex.stubs.StandInOpcUaServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;
import static org.testfx.util.WaitForAsyncUtils.waitFor;

class ActionServiceTest {
    private static final String TEMP = "ns=3;s=AirConditioner_1.Temperature";
    /**
     * Counts runs per action: on the first run global[actionName] is undefined, so undefined || 0
     * gives 0 and the entry becomes 1; the next run makes it 2.
     */
    private static final String COUNT = "global[actionName] = (global[actionName] || 0) + 1;";
    private static StandInOpcUaServer server;
    private static final OpcUaService opc = new OpcUaService();

    static {
        try {
            // Static blocks run at class load, before any test instance and so before any
            // ActionService is constructed, so anything reading this property sees a fresh
            // temporary directory.
            System.setProperty("opcua.config.dir", Files.createTempDirectory("actionservice").toString());
        } catch (Exception e) {
            // A static initializer cannot throw a checked exception, so it is wrapped and the
            // class fails to load.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * store and no actions.
     */
    private final Store store = new Store();
    private final ActionService service = new ActionService(opc, store);

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        // Port 0 lets the operating system pick a free port; the socket is closed so the server
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new StandInOpcUaServer(port);
        server.start();
        // Setup fails with a TimeoutException if the connection is not ready within 30 seconds.
        opc.connect("opc.tcp://localhost:" + port).get(30, TimeUnit.SECONDS);
    }

    @AfterAll
    static void stopServer() throws Exception {
        // The client disconnects before the server stops.
        opc.disconnect().get(10, TimeUnit.SECONDS);
        server.stop();
    }

    @AfterEach
    void shutdown() {
        // Each test's service is shut down here, because the next test creates its own.
        service.shutdown();
    }

    /**
     * Every action built here is bound to the Temperature node.
     */
    private static NodeAction action(String name, TriggerType type, String script) {
        return new NodeAction(TEMP, name, type, script);
    }

    @Test
    void oneRunPerActionKeyExtraTriggersDropped() throws Exception {
        // Each run counts itself, then busy-waits 300 ms, so the second and third value change
        // arrive while both actions are still running; their counts stay at 1, which shows that
        // those extra triggers are dropped rather than queued.
        String slow = COUNT + " var t = Date.now(); while (Date.now() - t < 300) {}";
        service.addAction(action("slow", TriggerType.ON_CHANGE, slow));
        service.addAction(action("other", TriggerType.ON_CHANGE, slow));
        service.processValueChange(TEMP, "1");
        service.processValueChange(TEMP, "2");
        service.processValueChange(TEMP, "3");
        waitFor(10, SECONDS, () -> store.snapshot().get("slow") != null && store.snapshot().get("other") != null);
        // 800 ms is well past the 300 ms run, so a queued trigger would have raised a count to 2
        // by now.
        Thread.sleep(800);
        assertEquals(List.of(1, 1), List.of(store.snapshot().get("slow"), store.snapshot().get("other")));

        // With the earlier run finished, testAction starts a new run and the count reaches 2.
        service.testAction(TEMP, "slow", "4");
        waitFor(10, SECONDS, () -> Integer.valueOf(2).equals(store.snapshot().get("slow")));
    }

    @Test
    void intervalActionRunsRepeatedlyUntilRemovedOrReplacedByAnImport() throws Exception {
        // Besides counting, the script stores currentValue, which arrives as the string "21.5",
        // the server's start value.
        NodeAction tick = action("tick", TriggerType.ON_INTERVAL, COUNT + " global.last = currentValue;");
        tick.setIntervalMs(100);
        service.addAction(tick);
        // At 100 ms per run, three runs come well within the ten-second limit.
        waitFor(10, SECONDS, () -> store.snapshot().get("tick") instanceof Integer n && n >= 3);
        assertEquals("21.5", store.snapshot().get("last"));

        service.removeAction(TEMP, "tick");
        // The first pause lets a run already in progress finish; then the count must not change
        // over 500 ms, about five intervals.
        Thread.sleep(300);
        Object runs = store.snapshot().get("tick");
        Thread.sleep(500);
        assertEquals(runs, store.snapshot().get("tick"));

        service.addAction(tick);
        // Adding the same action again resumes the schedule, seen as the count moving off the
        // value captured after removal.
        waitFor(10, SECONDS, () -> !runs.equals(store.snapshot().get("tick")));
        // Importing an empty map replaces all actions, and the same quiet-period check shows this
        // also stops the interval run.
        service.importActions(Map.of());
        Thread.sleep(300);
        Object afterImport = store.snapshot().get("tick");
        Thread.sleep(500);
        assertEquals(afterImport, store.snapshot().get("tick"));
    }

    @Test
    void exportImportRoundTrip() throws Exception {
        // Sets every optional field, with the action disabled, and adds a second action whose
        // one-minute interval cannot fire during the test.
        NodeAction a = action("voll", TriggerType.ON_GREATER_THAN, "global.x = 1;");
        a.setTriggerValue("5");
        a.setEnabled(false);
        a.setInitEnabled(true);
        a.setInitScript("var f = 2;");
        a.setConditionEnabled(true);
        a.setConditionScript("currentValue > 7");
        a.setConditionNodeIds(List.of("ns=3;s=AirConditioner_1.Humidity"));
        a.setNodeAliases(Map.of("ns=3;s=AirConditioner_1.Humidity", "feuchte"));
        NodeAction b = new NodeAction("ns=3;s=AirConditioner_1.Humidity", "takt", TriggerType.ON_INTERVAL, "1");
        b.setIntervalMs(60_000);
        service.addAction(a);
        service.addAction(b);

        ObjectMapper om = new ObjectMapper();
        String json = om.writeValueAsString(service.exportActions());
        // An empty import clears everything, so the second import alone must rebuild both actions.
        service.importActions(Map.of());
        assertTrue(service.getAllActionsFlat().isEmpty());
        // The JSON is read back as a plain Map, the same shape exportActions produced.
        service.importActions(om.readValue(json, Map.class));
        // Comparing JsonNode trees makes the check independent of key order while still covering
        // every exported value.
        assertEquals(om.readTree(json), om.readTree(om.writeValueAsString(service.exportActions())));
        assertEquals(2, service.getAllActionsFlat().size());
    }

    @Test
    void initializeAllActionsCounts() {
        // ok's init script succeeds, bad's throws, disabled is turned off, and initOff has a
        // script but init is not enabled.
        NodeAction ok = action("ok", TriggerType.ON_CHANGE, "1");
        ok.setInitEnabled(true);
        ok.setInitScript(COUNT + " global.initValue = currentValue;");
        NodeAction bad = action("bad", TriggerType.ON_CHANGE, "1");
        bad.setInitEnabled(true);
        bad.setInitScript("throw 'kaputt';");
        NodeAction disabled = action("disabled", TriggerType.ON_CHANGE, "1");
        disabled.setInitEnabled(true);
        disabled.setInitScript(COUNT);
        disabled.setEnabled(false);
        NodeAction initOff = action("initOff", TriggerType.ON_CHANGE, "1");
        initOff.setInitScript(COUNT);
        for (NodeAction a : List.of(ok, bad, disabled, initOff)) {
            service.addAction(a);
        }

        Map<String, Object> r = service.initializeAllActions("test", false);
        // Trace: ok and bad are the two init actions, and one succeeds and one fails, so success
        // is false; disabled and initOff are the two skipped; details holds three entries.
        assertEquals(List.of(false, 2, 1, 1, 2, 3),
                List.of(r.get("success"), r.get("initActions"), r.get("initialized"), r.get("failed"), r.get("skipped"),
                        ((List<?>) r.get("details")).size()));
        // The init script ran with the node's current value, read as the string "21.5".
        assertEquals("21.5", store.snapshot().get("initValue"));
        // Neither skipped action ran its script.
        assertNull(store.snapshot().get("disabled"));
        assertNull(store.snapshot().get("initOff"));

        // A blank reason is reported as "manual". A second call with false still reports one
        // initialized and one failed, yet ok's counter stays 1, so ok's init script is not run
        // again.
        r = service.initializeAllActions(" ", false);
        assertEquals(List.of("manual", 1, 1), List.of(r.get("reason"), r.get("initialized"), r.get("failed")));
        assertEquals(1, store.snapshot().get("ok"));
        // Passing true runs ok's init script a second time.
        service.initializeAllActions("again", true);
        assertEquals(2, store.snapshot().get("ok"));
    }
}
