/*
 * Starts StandInOpcUaServer in process on a free port, connects an OpcUaService to it, wraps that
 * service in an ActionService and serves OpcUaRestApi on a second free port; each test then calls
 * the API over HTTP with JSON bodies. The server, the client, the actions and the API are static
 * and shared, so actions, globals and templates saved by one test stay visible to the others.
 * Tests that change shared settings, basic auth and HTTPS, restore them in finally blocks. The
 * static block points opcua.config.dir at a fresh temporary directory before any settings are
 * loaded, so settings.json and the test keystore are written there.
 */
package de.lorvarex.app.rest;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testfx.util.WaitForAsyncUtils.waitFor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.lorvarex.app.config.Settings;
import de.lorvarex.app.config.SettingsService;
import de.lorvarex.app.opc.OpcUaService;
import de.lorvarex.app.scripting.Store;
import de.lorvarex.app.service.ActionService;
import de.lorvarex.stubs.StandInOpcUaServer;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A real OpcUaRestApi on a free port against the in-process stand-in server.
 */
class OpcUaRestApiTest {

    private static final Path CONFIG_DIR;

    static {
        try {
            CONFIG_DIR = Files.createTempDirectory("rest-api-test");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("opcua.config.dir", CONFIG_DIR.toString());
    }

    /**
     * Prefix of the string node ids on the test server; each test appends a variable name such as
     * Temperature or ResultText.
     */
    private static final String NS = "ns=3;s=AirConditioner_1.";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static StandInOpcUaServer server;
    private static OpcUaService opc;
    private static ActionService actions;
    private static OpcUaRestApi api;
    private static String base;

    @BeforeAll
    static void startAll() throws Exception {
        int opcPort = freePort();
        server = new StandInOpcUaServer(opcPort);
        server.start();
        opc = new OpcUaService();
        // connect returns a future; get() blocks so that every test starts against an open
        // session.
        opc.connect("opc.tcp://localhost:" + opcPort).get();
        actions = new ActionService(opc, new Store());
        int port = freePort();
        // The API gets the same ActionService, so actions saved through REST run on this OPC UA
        // connection.
        api = new OpcUaRestApi(opc, port, actions);
        api.start();
        base = "http://localhost:" + port;
    }

    @AfterAll
    static void stopAll() throws Exception {
        // Shuts down in the reverse order of startAll: HTTP first, then the action executor, then
        // the client session, then the server.
        api.stop();
        actions.shutdown();
        opc.disconnect().get();
        server.stop();
    }

    @Test
    void readWriteRoundTripAndErrorAnswers() throws Exception {
        JsonNode write = json(post("/api/write", "{\"nodeId\":\"" + NS + "ResultText\",\"value\":\"OK\"}"));
        assertTrue(write.get("success").asBoolean());
        // Read returns the node value as text, so the written "OK" comes back unchanged.
        assertEquals("OK", json(post("/api/read", "{\"nodeId\":\"" + NS + "ResultText\"}")).get("value").asText());
        // text that looks like a number stays text on a String node
        assertTrue(json(post("/api/write", "{\"nodeId\":\"" + NS + "ResultText\",\"value\":\"42\"}")).get("success").asBoolean());
        assertEquals("42", json(post("/api/read", "{\"nodeId\":\"" + NS + "ResultText\"}")).get("value").asText());

        // A body without nodeId, a write without value and a body that is not JSON are each
        // answered with 400. The last one still carries a JSON "error" field.
        assertEquals(400, post("/api/read", "{}").statusCode());
        assertEquals(400, post("/api/write", "{\"nodeId\":\"" + NS + "ResultText\"}").statusCode());
        HttpResponse<String> notJson = post("/api/read", "nodeId=x");
        assertEquals(400, notJson.statusCode());
        assertTrue(notJson.body().contains("\"error\""), notJson.body());
        HttpResponse<String> badNode = post("/api/read", "{\"nodeId\":\"kein-node\"}");
        // An unknown node id is not rejected as a bad request; the failure shows up in the body as
        // success false.
        assertFalse(json(badNode).get("success").asBoolean(), badNode.body());
        // GET on a POST-only route gives 405, and an unknown path gives 404.
        assertEquals(405, get("/api/read").statusCode());
        assertEquals(404, get("/nicht/da").statusCode());
        // none of these stops the server
        assertEquals(200, get("/api/health").statusCode());
    }

    @Test
    void browseOneLevelAndSubtreeWithValues() throws Exception {
        // An empty body browses from the root, whose children include Objects; i=85 is the
        // standard Objects folder, which contains AirConditioner_1.
        assertTrue(post("/api/browse", "{}").body().contains("\"displayName\":\"Objects\""));
        assertTrue(post("/api/browse", "{\"nodeId\":\"i=85\"}").body().contains("ns=3;s=AirConditioner_1\""));

        // With maxDepth 2 each top-level node carries its children with their current values; the
        // loop finds Humidity among those children. If Humidity is missing, the next line fails
        // with a NullPointerException.
        JsonNode tree = json(post("/api/browse-tree", "{\"nodeId\":\"i=85\",\"maxDepth\":2}"));
        JsonNode humidity = null;
        for (JsonNode top : tree.get("tree")) {
            for (JsonNode child : top.get("children")) {
                if ((NS + "Humidity").equals(child.get("nodeId").asText())) humidity = child;
            }
        }
        assertEquals("45.0", humidity.get("value").asText());
        // nodeCount counts every node in the tree, children included, so it exceeds the number of
        // top-level entries.
        assertTrue(tree.get("nodeCount").asInt() > tree.get("tree").size());
    }

    @Test
    void actionSavedListedAndTestedWritesItsNode() throws Exception {
        String action = "{\"nodeId\":\"" + NS + "Temperature\",\"actionName\":\"RestTest\",\"triggerType\":\"ON_CHANGE\","
                + "\"script\":\"opc.write('" + NS + "ResultValue', Number(currentValue) * 2)\"}";
        // The script doubles the value it is given, so the test call with value 21 must write 42
        // to ResultValue.
        assertEquals(200, post("/api/actions", action).statusCode());
        assertEquals("RestTest", json(get("/api/actions")).get(NS + "Temperature").get(0).get("actionName").asText());
        // An action with only a nodeId lacks its name and script and is rejected with 400.
        assertEquals(400, post("/api/actions", "{\"nodeId\":\"" + NS + "Temperature\"}").statusCode());

        assertEquals(200, post("/api/actions/test", "{\"nodeId\":\"" + NS + "Temperature\",\"actionName\":\"RestTest\",\"value\":\"21\"}").statusCode());
        // The script runs asynchronously, so this polls for up to 60 seconds; "42.0" is accepted
        // as well because the node may hold a floating-point number.
        waitFor(60, SECONDS, () -> "42".equals(opc.readValueSync(NS + "ResultValue")) || "42.0".equals(opc.readValueSync(NS + "ResultValue")));
    }

    @Test
    void systemInitSavedAndRunOnlyWhenEnabledOrForced() throws Exception {
        // Saved as disabled; the script builds the token from initReason, so a run with reason
        // "manual" must produce "T-manual".
        post("/api/system-init", "{\"enabled\":false,\"runAfterConnect\":true,\"script\":\"global.token = 'T-' + initReason; 1\"}");
        assertEquals("global.token = 'T-' + initReason; 1", json(get("/api/system-init")).get("script").asText());

        // Without force, a disabled system init is reported as skipped and leaves the globals
        // untouched.
        assertTrue(json(post("/api/system-init/run", "{\"reason\":\"manual\"}")).get("skipped").asBoolean());
        assertFalse(json(get("/api/globals")).has("token"));

        JsonNode run = json(post("/api/system-init/run", "{\"reason\":\"manual\",\"force\":true}"));
        assertTrue(run.get("success").asBoolean(), run.toString());
        assertEquals("T-manual", json(get("/api/globals")).get("token").asText());
    }

    @Test
    void globalsSetAndRead() throws Exception {
        // A global may hold a JSON object, and it reads back as a nested object. A request without
        // a name gets 400.
        assertEquals(200, post("/api/globals", "{\"name\":\"limits\",\"value\":{\"max\":30}}").statusCode());
        assertEquals(30, json(get("/api/globals")).get("limits").get("max").asInt());
        assertEquals(400, post("/api/globals", "{\"value\":1}").statusCode());
    }

    @Test
    void snippetAndTemplateRender() throws Exception {
        // One node with an explicit alias; readNumber mode turns it into a single var line that
        // wraps the read in Number().
        String nodes = "\"nodes\":[{\"nodeId\":\"" + NS + "Temperature\",\"alias\":\"Temperatur\"}]";
        assertEquals("var Temperatur = Number(opc.read(\"" + NS + "Temperature\"));\n",
                json(post("/api/script/snippet", "{\"mode\":\"readNumber\"," + nodes + "}")).get("code").asText());

        // The template's placeholders are filled from the first node's alias and id, and an
        // unknown template name gives 400.
        post("/api/script/templates", "{\"name\":\"Mein Template\",\"script\":\"// {{firstAlias}} = {{firstNodeId}}\"}");
        assertTrue(get("/api/script/templates").body().contains("\"name\":\"Mein Template\""));
        assertEquals("// Temperatur = " + NS + "Temperature", json(post("/api/script/template-snippet",
                "{\"template\":\"Mein Template\"," + nodes + "}")).get("code").asText());
        assertEquals(400, post("/api/script/template-snippet", "{\"template\":\"Gibt es nicht\"}").statusCode());
    }

    @Test
    void basicAuthAfterEnablingItThroughTheSecurityRoute() throws Exception {
        JsonNode saved = json(post("/api/config/security", "{\"restAuthEnabled\":true,\"restAuthUser\":\"admin\",\"restAuthPassword\":\"geheim\"}"));
        // The route returns the password blanked, and settings.json must not contain it in plain
        // text.
        assertEquals("", saved.get("restAuthPassword").asText());
        String stored = Files.readString(CONFIG_DIR.resolve("settings.json"));
        assertFalse(stored.contains("geheim"), stored);
        try {
            // Without credentials a protected route answers 401 with a Basic challenge; a wrong
            // password also gets 401, while /api/auth/status and /help stay reachable.
            HttpResponse<String> denied = get("/api/status");
            assertEquals(401, denied.statusCode());
            assertTrue(denied.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
            assertEquals(401, send(HttpRequest.newBuilder(URI.create(base + "/api/status"))
                    .header("Authorization", basic("admin:falsch")).build()).statusCode());
            assertEquals(200, get("/api/auth/status").statusCode());
            assertEquals(200, get("/help").statusCode());

            HttpResponse<String> ok = send(HttpRequest.newBuilder(URI.create(base + "/api/config/security"))
                    .header("Authorization", basic("admin:geheim")).build());
            assertEquals(200, ok.statusCode());
            // Even an authorised response must not reveal the password hash that is stored in the
            // settings.
            assertFalse(ok.body().contains(new SettingsService().load().restAuthPasswordHash()), ok.body());
        } finally {
            // Turns auth off again with valid credentials, so later tests on the shared server are
            // not locked out; the check below confirms it.
            send(HttpRequest.newBuilder(URI.create(base + "/api/config/security")).header("Authorization", basic("admin:geheim"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"restAuthEnabled\":false}")).build());
        }
        assertEquals(200, get("/api/status").statusCode());
    }

    @Test
    void helpPageInBothLanguages() throws Exception {
        // Without a lang parameter the help page is German; lang=en switches it to English.
        HttpResponse<String> de = get("/help");
        assertTrue(de.body().contains("<html lang=\"de\">") && de.body().contains("OPC UA Client Hilfe"));
        assertTrue(de.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(get("/help?lang=en").body().contains("<title>OPC UA Client Help</title>"));
    }

    @Test
    void exportAfterDigitalTwinBuild() throws Exception {
        // Before triggerDigitalTwinBuild the export reports built false; the build runs in the
        // background, so the test polls until it reports true.
        assertFalse(json(get("/api/export")).get("built").asBoolean());
        api.triggerDigitalTwinBuild();
        waitFor(60, SECONDS, () -> json(get("/api/export")).get("built").asBoolean());
        HttpResponse<String> export = get("/api/export");
        JsonNode twin = json(export);
        assertTrue(twin.get("nodeCount").asInt() > 10);
        assertTrue(twin.has("builtAt"));
        assertTrue(export.body().contains("\"nodeId\":\"" + NS + "Humidity\""));
    }

    @Test
    void httpsWithAKeystoreTheTestMakes() throws Exception {
        Path keystore = CONFIG_DIR.resolve("test.p12");
        // Uses keytool from the running JDK to make a self-signed PKCS12 key with the subject
        // alternative name localhost, so TLS hostname verification to localhost passes.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "rest", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        SettingsService settingsService = new SettingsService();
        Settings s = settingsService.load();
        int httpsPort = freePort();
        // Saves a copy of the loaded settings with the new keystore path, its password and type
        // and a fresh HTTPS port; the other positions are copied from the loaded settings or set
        // as shown.
        settingsService.save(new Settings(s.endpoint(), s.host(), true, s.httpPort(), true, httpsPort,
                keystore.toString(), "changeit", "PKCS12", s.scriptLoggingEnabled(), s.scriptLogLevel(),
                s.scriptLogDirectory(), false, "", false, "admin", ""));

        // This second API instance is created after the save, so it reads the HTTPS settings when
        // it starts.
        OpcUaRestApi httpsApi = new OpcUaRestApi(opc, freePort(), actions);
        httpsApi.start();
        try {
            // The client trusts the same keystore, which makes the self-signed certificate
            // acceptable; the SSLContext gets trust managers only, with no client key.
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore.toFile())) {
                trust.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            HttpResponse<String> status = HttpClient.newBuilder().sslContext(ssl).build().send(
                    HttpRequest.newBuilder(URI.create("https://localhost:" + httpsPort + "/api/status")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, status.statusCode());
            assertTrue(JSON.readTree(status.body()).get("connected").asBoolean());
        } finally {
            // Stops the extra instance and saves the original settings back, even if an assertion
            // failed.
            httpsApi.stop();
            settingsService.save(s);
        }
    }

    // ==================== helpers ====================

    private static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).build());
    }

    private static HttpResponse<String> post(String path, String body) throws Exception {
        // Every POST is sent as application/json.
        return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build());
    }

    private static HttpResponse<String> send(HttpRequest request) throws Exception {
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }

    private static String basic(String userAndPassword) {
        // Builds a Basic Authorization value: for example, "admin:geheim" is UTF-8 encoded, Base64
        // encoded and prefixed with "Basic ".
        return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
    }

    private static int freePort() throws Exception {
        // Binding port 0 makes the OS pick a free port; the socket closes on return, leaving only
        // the number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
