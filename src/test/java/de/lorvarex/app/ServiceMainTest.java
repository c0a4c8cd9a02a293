/*
 * Starts the application in service mode in a child JVM against an in-process OPC UA test server
 * and checks the whole run end to end. The server starts only after the service has logged a
 * failed connect, so the reconnect path is taken. The test then expects the saved Echo action to
 * write its trigger value back, a REST write to be accepted and the init script's global to show
 * on /api/globals. After the process is stopped, it expects a complete shutdown with no reconnect
 * attempts and the actions file saved again.
 */
package de.lorvarex.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testfx.util.WaitForAsyncUtils.waitFor;

import de.lorvarex.app.opc.OpcUaService;
import de.lorvarex.stubs.StandInOpcUaServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * MainApp --service in a child JVM with its own config folder, against the in-process stand-in.
 */
class ServiceMainTest {

    /**
     * Node id prefix shared by the trigger node Temperature and the output node ResultText.
     */
    private static final String NS = "ns=3;s=AirConditioner_1.";

    @Test
    void serviceRetriesTheConnectRunsTheSavedActionOnAChangeAndShutsDownCleanly() throws Exception {
        int opcPort = freePort();
        int httpPort = freePort();
        // Each run gets its own config folder, passed to the child by opcua.config.dir.
        Path dir = Files.createTempDirectory("service-test");
        Files.writeString(dir.resolve("settings.json"),
                "{\"Endpoint\":\"opc.tcp://localhost:" + opcPort + "\",\"httpPort\":" + httpPort + "}");
        // Echo writes "fired " plus the new value to ResultText on each change; Busy spins only
        // once the value is 33.5, and loose == lets a number match the text too.
        Files.writeString(dir.resolve("actions.json"), "[{\"nodeId\":\"" + NS + "Temperature\",\"actionName\":\"Echo\","
                + "\"triggerType\":\"ON_CHANGE\",\"enabled\":true,"
                + "\"script\":\"opc.write('" + NS + "ResultText', 'fired ' + currentValue)\"},"
                // still running when the service stops, so the shutdown waits for it
                + "{\"nodeId\":\"" + NS + "Temperature\",\"actionName\":\"Busy\",\"triggerType\":\"ON_INTERVAL\","
                + "\"intervalMs\":100,\"enabled\":true,\"script\":\"var t = Date.now();"
                + " while (currentValue == '33.5' && Date.now() - t < 3000) {}\"}]");
        // runAfterConnect makes the init script run on connect, storing the initReason in
        // global.token.
        Files.writeString(dir.resolve("system-init-script.json"),
                "{\"enabled\":true,\"runAfterConnect\":true,\"script\":\"global.token = 'T-' + initReason\"}");
        Path log = dir.resolve("service.log");
        // Output and errors go to service.log, which the waits below poll.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dopcua.config.dir=" + dir,
                MainApp.class.getName(), "--service")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        OpcUaService opc = new OpcUaService();
        StandInOpcUaServer server = new StandInOpcUaServer(opcPort);
        try {
            // The server comes up only after the first connect failed: the read loop retries.
            waitFor(60, SECONDS, () -> Files.readString(log).contains("[OPC UA] ❌ Connection failed"));
            server.start();
            waitFor(60, SECONDS, () -> Files.readString(log).contains("[OPC UA] ✅ Reconnected"));
            opc.connect("opc.tcp://localhost:" + opcPort).get();
            // The first echo shows the node's value before any write, 21.5.
            waitFor(60, SECONDS, () -> opc.readValueSync(NS + "ResultText").equals("fired 21.5"));

            HttpResponse<String> write = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create("http://localhost:" + httpPort + "/api/write"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"nodeId\":\"" + NS + "Temperature\",\"value\":33.5}"))
                    .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
            // The REST write reports success in its response body.
            assertTrue(write.body().contains("true"), write.body());
            String globals = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + httpPort + "/api/globals")).build(), HttpResponse.BodyHandlers.ofString()).body();
            // The initReason was service-reconnect, because the first connect failed.
            assertTrue(globals.contains("T-service-reconnect"), globals);
            waitFor(60, SECONDS, () -> opc.readValueSync(NS + "ResultText").equals("fired 33.5"));
        } finally {
            process.destroy();
            process.waitFor(60, TimeUnit.SECONDS);
            opc.disconnect().get();
            server.stop();
        }
        String output = Files.readString(log);
        assertTrue(output.contains("[Service] ✅ Shutdown complete"), output);
        String shutdown = output.substring(output.indexOf("[Service] Shutdown signal received"));
        // Only the log after the shutdown signal is checked: reconnect attempts before it are
        // expected, none after it.
        assertFalse(shutdown.contains("attempting reconnect"), shutdown);
        // The spaced separator appears only if the service rewrote actions.json, since the test
        // wrote it compact.
        assertTrue(Files.readString(dir.resolve("actions.json")).contains("\"actionName\" : \"Echo\""));
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a port that is free at that moment; the socket is closed
        // before the child uses it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
