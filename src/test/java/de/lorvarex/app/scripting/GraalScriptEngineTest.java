/*
 * Drives actions and system init scripts through ActionService, connected to StandInOpcUaServer
 * running in process on a free port. The OPC UA client, the Store and the ActionService are shared
 * by all tests; globals are read back through store.snapshot(). Action scripts run asynchronously,
 * so tests poll with waitFor and sleep between triggers, while executeSystemInitScript returns a
 * summary map that is checked directly. The static block points the config directory at a
 * temporary folder before anything loads settings.
 */
package de.lorvarex.app.scripting;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testfx.util.WaitForAsyncUtils.waitFor;

import com.sun.net.httpserver.HttpServer;

import de.lorvarex.app.model.NodeAction;
import de.lorvarex.app.opc.OpcUaService;
import de.lorvarex.app.service.ActionService;
import de.lorvarex.stubs.StandInOpcUaServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Actions and system init scripts through ActionService, as ServiceMain and MainController join it,
 * against the stand-in OPC UA server.
 */
class GraalScriptEngineTest {
    static {
        try {
            System.setProperty("opcua.config.dir", Files.createTempDirectory("engine-test").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final String NS = "ns=3;s=AirConditioner_1.";
    private static StandInOpcUaServer server;
    private static OpcUaService opc;
    private static Store store;
    private static ActionService actions;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new StandInOpcUaServer(port);
        server.start();
        opc = new OpcUaService();
        opc.connect("opc.tcp://localhost:" + port).get();
        store = new Store();
        // The ActionService writes script globals into this Store, so the tests can inspect them
        // without going through a script.
        actions = new ActionService(opc, store);
    }

    @AfterAll
    static void stop() throws Exception {
        actions.shutdown();
        opc.disconnect().get();
        server.stop();
    }

    @Test
    void onChangeActionReadsTwoNodesAndWritesTheResultToAThird() throws Exception {
        actions.addAction(new NodeAction(NS + "Temperature", "Sum", NodeAction.TriggerType.ON_CHANGE,
                "var t = Number(opc.read(\"" + NS + "Temperature\"));\n"
                        + "var h = Number(opc.read(\"" + NS + "Humidity\"));\n"
                        + "opc.write(\"" + NS + "ResultValue\", t + h);"));
        // The new value is fed to processValueChange by hand, as there is no subscription; with
        // Humidity at 45.0, the sum is 30.5 + 45.0 = 75.5.
        opc.writeValue(NS + "Temperature", 30.5).get();
        actions.processValueChange(NS + "Temperature", opc.readValueSync(NS + "Temperature"));
        waitFor(15, SECONDS, () -> "75.5".equals(opc.readValueSync(NS + "ResultValue")));
    }

    @Test
    void initFunctionsAndSessionStayForLaterTriggersAndAFalseConditionSkips() throws Exception {
        // The init script runs once, defining bump and setting session.calls to 0; session then
        // keeps its value across later runs of the same action. The condition decides whether the
        // main script runs.
        NodeAction action = new NodeAction(NS + "Humidity", "Counter", NodeAction.TriggerType.ON_CHANGE,
                "session.calls = bump(session.calls); global.counter = session.calls;");
        action.setInitEnabled(true);
        action.setInitScript("function bump(n) { return n + 1; }\nsession.calls = 0;");
        action.setConditionEnabled(true);
        action.setConditionScript("Number(currentValue) > 10");
        actions.addAction(action);

        // 50 passes the condition, so the first run raises calls from 0 to 1 and copies it into
        // global.counter.
        actions.processValueChange(NS + "Humidity", "50");
        waitFor(15, SECONDS, () -> Integer.valueOf(1).equals(store.snapshot().get("counter")));
        // The run ends just after its script has set the counter; a trigger before that is dropped.
        Thread.sleep(500);
        actions.processValueChange(NS + "Humidity", "60");
        waitFor(15, SECONDS, () -> Integer.valueOf(2).equals(store.snapshot().get("counter")));
        Thread.sleep(500);
        // Condition false: the main script does not run.
        actions.processValueChange(NS + "Humidity", "5");
        Thread.sleep(500);
        // A counter of 3 after 70 shows that the 5 run was skipped and that the session still held
        // 2.
        actions.processValueChange(NS + "Humidity", "70");
        waitFor(15, SECONDS, () -> Integer.valueOf(3).equals(store.snapshot().get("counter")));
    }

    @Test
    void systemInitGlobalsAreSeenByActionsAndTheHttpBindingsWork() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Answers with a token that records whether the body contained user "opc" and which
        // Content-Type came with it, so the token shows how postJson encoded the request.
        http.createContext("/api/reglogin", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] answer = ("{\"token\":\"T-" + body.contains("\"user\":\"opc\"") + "-" + type + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        http.createContext("/api/process", ex -> {
            // Echoes the Authorization header, which lets the action prove that it sent the token
            // from system init.
            byte[] answer = ("{\"value\":42,\"auth\":\"" + ex.getRequestHeaders().getFirst("Authorization") + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        http.start();
        String base = "http://localhost:" + http.getAddress().getPort();
        try {
            Map<String, Object> summary = actions.executeSystemInitScript(
                    "var response = http.postJson(\"" + base + "/api/reglogin\", { user: \"opc\" });\n"
                            + "if (response.status !== 200) throw \"RegLogin fehlgeschlagen: HTTP \" + response.status;\n"
                            + "var result = JSON.parse(response.body);\n"
                            + "global.session = result; global.token = result.token; log.info(\"RegLogin OK\");",
                    "test", true);
            assertEquals(true, summary.get("success"), String.valueOf(summary));
            // "T-true-application/json" means postJson sent a JSON body containing user "opc" with
            // an application/json content type.
            assertEquals("T-true-application/json", ((Map<?, ?>) summary.get("globals")).get("token"));

            actions.addAction(new NodeAction(NS + "TemperatureSetPoint", "Get", NodeAction.TriggerType.ON_CHANGE,
                    "var r = http.get(\"" + base + "/api/process\", { Authorization: \"Bearer \" + global.session.token });\n"
                            + "global.apiResult = JSON.parse(r.body);\n"
                            + "opc.write(\"" + NS + "ResultText\", global.apiResult.auth + \"/\" + global.apiResult.value);"));
            // The expected text joins the echoed Bearer header and the value 42, which shows that
            // the action saw global.session from system init.
            actions.processValueChange(NS + "TemperatureSetPoint", "25");
            waitFor(15, SECONDS, () -> "Bearer T-true-application/json/42".equals(opc.readValueSync(NS + "ResultText")));
            // The object that JSON.parse created inside the script reaches the Store as a Map,
            // where the number 42 is an Integer.
            assertEquals(42, ((Map<?, ?>) store.snapshot().get("apiResult")).get("value"));
        } finally {
            // Stops the local HTTP server without waiting for open exchanges, even when an
            // assertion failed.
            http.stop(0);
        }
    }

    @Test
    void throwingScriptGivesAFailedSummaryWithItsMessage() {
        // A thrown JavaScript string does not escape as an exception; it comes back as success
        // false with the message in the summary's error entry.
        Map<String, Object> summary = actions.executeSystemInitScript(
                "throw \"RegLogin fehlgeschlagen: HTTP \" + 503;", "test", true);
        assertFalse((Boolean) summary.get("success"));
        assertTrue(String.valueOf(summary.get("error")).contains("RegLogin fehlgeschlagen: HTTP 503"), String.valueOf(summary));
    }
}
