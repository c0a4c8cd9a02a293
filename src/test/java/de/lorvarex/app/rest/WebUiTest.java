/*
 * Starts a real OpcUaRestApi whose OpcUaService is never connected, so only routing is checked,
 * not OPC UA results. The test checks three things: "/" serves the configuration page; for each
 * path in /api/openapi.json the documented methods equal those the server registers; every API
 * path named on the help page appears in openapi.json. The static block moves the config directory
 * to a temporary folder first.
 */
package de.lorvarex.app.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.lorvarex.app.opc.OpcUaService;
import de.lorvarex.app.scripting.Store;
import de.lorvarex.app.service.ActionService;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Through a real OpcUaRestApi (no OPC UA server): "/" serves the page; /api/openapi.json holds
 * exactly the methods the server answers and every path the help page names.
 */
class WebUiTest {

    static {
        try {
            System.setProperty("opcua.config.dir", Files.createTempDirectory("web-ui-test").toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static String base;

    @Test
    void pageAndOpenApiCoverEveryRoute() throws Exception {
        ActionService actions = new ActionService(new OpcUaService(), new Store());
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        OpcUaRestApi api = new OpcUaRestApi(new OpcUaService(), port, actions);
        api.start();
        base = "http://localhost:" + port;
        try {
            var page = send("/", "GET");
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("⚙ Configuration"));

            var paths = new ObjectMapper().readTree(send("/api/openapi.json", "GET").body()).path("paths");
            for (var it = paths.fields(); it.hasNext(); ) {
                var p = it.next();
                var documented = new TreeSet<String>();
                // Method names in the OpenAPI document are lower case; upper-casing them lets them
                // be compared with the Allow header.
                p.getValue().fieldNames().forEachRemaining(m -> documented.add(m.toUpperCase()));
                // No route has DELETE: a route answers 405 with its methods in Allow, a static file 404.
                var probe = send(p.getKey(), "DELETE");
                // A registered route answers DELETE with 405 and lists its methods in Allow, so
                // "GET, POST" becomes {GET, POST}. Any other answer means a static file, which is
                // served by GET alone.
                var registered = probe.statusCode() == 405
                        ? new TreeSet<>(Set.of(probe.headers().firstValue("Allow").orElse("").split(",\\s*")))
                        : Set.of("GET");
                assertEquals(registered, documented, p.getKey());
                for (String m : documented) {
                    // Every documented method must reach a handler; any status other than 404 or
                    // 405 passes, including 400 for the empty body.
                    int status = send(p.getKey(), m).statusCode();
                    assertTrue(status != 404 && status != 405, m + " " + p.getKey() + " -> " + status);
                }
            }
            // Section 5's table and the curl samples of section 1a.
            var m = Pattern.compile("<code>(/api/[\\w/-]+)</code>|localhost:8081(/api/[\\w/-]+)").matcher(send("/help", "GET").body());
            while (m.find()) {
                assertTrue(paths.has(m.group(m.group(1) != null ? 1 : 2)), "fehlt in openapi.json: " + m.group());
            }
        } finally {
            api.stop();
            actions.shutdown();
        }
    }

    private static HttpResponse<String> send(String path, String method) throws Exception {
        // POST requests carry "{}" and all other methods an empty body; each call uses a new
        // HttpClient.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).method(method,
                HttpRequest.BodyPublishers.ofString("POST".equals(method) ? "{}" : "")).build(), HttpResponse.BodyHandlers.ofString());
    }
}
