/*
 * Serves a JSON HTTP API and a few static files in front of an OPC UA connection, the action and
 * script services and the stored settings. The constructor fills a path-to-method route table
 * once, and start() binds a single catch-all context per server that sends each request through
 * dispatch. Dispatch checks Basic auth, then the static file map, then the route table, and turns
 * thrown exceptions into JSON error answers with a status code. Handlers return maps or model
 * objects that the shared Jackson mapper writes, and OPC UA calls are awaited with a timeout on
 * the request thread. The recursive tree walk serves both browse-tree and a background digital
 * twin build, whose last result sits in a volatile field read by /api/export while an atomic flag
 * allows one build at a time.
 */
package de.lorvarex.app.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.lorvarex.app.config.AppPaths;
import de.lorvarex.app.config.ConfigSecurity;
import de.lorvarex.app.config.Settings;
import de.lorvarex.app.config.SettingsService;
import de.lorvarex.app.model.NodeAction;
import de.lorvarex.app.model.ScriptTemplate;
import de.lorvarex.app.model.SystemInitScript;
import de.lorvarex.app.model.TreeNodeRef;
import de.lorvarex.app.opc.OpcUaService;
import de.lorvarex.app.scripting.ScriptSnippetBuilder;
import de.lorvarex.app.service.ActionService;
import de.lorvarex.app.service.ScriptTemplateService;
import de.lorvarex.app.service.SystemInitScriptService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.milo.opcua.stack.core.UaRuntimeException;
import org.graalvm.polyglot.Value;

/**
 * REST API on the JDK's HTTP server: the routes of the help page (HelpPageHandler, sections 5 and
 * 1a), the help page itself, the static Web UI files and the digital twin export. Answers are JSON.
 * The Settings are read through SettingsService on every request, so auth changes apply at once;
 * ports are only read at start().
 */
public class OpcUaRestApi {

    /** Depth limit of the digital twin walk from the root folder. */
    private static final int DIGITAL_TWIN_MAX_DEPTH = 8;
    /**
     * Used by /api/browse-tree when the body has no maxDepth; with 3 the walk returns the start
     * node's children, grandchildren and great-grandchildren.
     */
    private static final int DEFAULT_TREE_DEPTH = 3;

    /**
     * Passed in by the caller; gives connection state and the asynchronous read, write and browse
     * calls that the handlers wait on.
     */
    private final OpcUaService opc;
    /**
     * start() binds this port, not the httpPort stored in Settings, which only feeds the security
     * view.
     */
    private final int port;
    private final ActionService actionService;
    /**
     * Handlers call load() on each request rather than keeping a Settings copy here, so a saved
     * change is seen by the next request.
     */
    private final SettingsService settingsService = new SettingsService();
    private final SystemInitScriptService systemInitScripts = new SystemInitScriptService();
    private final ScriptTemplateService scriptTemplates = new ScriptTemplateService();
    /**
     * Writes its own answer for GET /help, which is why that route returns null.
     */
    private final HelpPageHandler helpPage = new HelpPageHandler();
    // Polyglot values (e.g. functions kept in globals) are sent as their text.
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModule(new SimpleModule().addSerializer(Value.class, ToStringSerializer.instance));

    /** path -> (method -> route); a path missing here is 404, a method missing is 405. */
    private final Map<String, Map<String, Route>> routes = new LinkedHashMap<>();
    /** path -> classpath resource and content type of the static Web UI files. */
    private final Map<String, String[]> staticFiles = Map.of(
            "/", new String[]{"/web/index.html", "text/html; charset=UTF-8"},
            "/api/openapi.json", new String[]{"/web/openapi.json", "application/json"},
            "/assets/opcua-client-logo.svg", new String[]{"/web/assets/opcua-client-logo.svg", "image/svg+xml"},
            "/favicon.ico", new String[]{"/web/favicon.ico", "image/x-icon"});

    /**
     * All three stay null until start(); stop() checks each one, so it may run before start() or
     * after HTTPS failed to start.
     */
    private HttpServer httpServer;
    private HttpsServer httpsServer;
    private ExecutorService executor;

    // Digital twin: the last finished build; null until one has finished.
    private volatile Map<String, Object> digitalTwin;
    /**
     * Message of the last failed build, cleared by a successful one; /api/export shows it only
     * while no twin exists, since a stored twin is returned first.
     */
    private volatile String digitalTwinError;
    /**
     * True while a build thread runs; set by compareAndSet in triggerDigitalTwinBuild and reset in
     * that thread's finally block.
     */
    private final AtomicBoolean digitalTwinBuilding = new AtomicBoolean(false);

    @FunctionalInterface
    private interface Route {
        /**
         * Returns the object to send as JSON with status 200, or null when the handler wrote the
         * response itself; body is an empty object for every method but POST.
         */
        Object handle(HttpExchange exchange, ObjectNode body) throws Exception;
    }

    /** Carries the HTTP status of an error answer (400 missing field, 503 not connected, ...). */
    private static final class ApiException extends RuntimeException {
        /**
         * dispatch sends this status with the exception message as the error text.
         */
        private final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public OpcUaRestApi(OpcUaService opc, int port, ActionService actionService) {
        this.opc = opc;
        this.port = port;
        this.actionService = actionService;
        // The route table is filled here, before any server thread exists, and is only read
        // afterwards.
        registerRoutes();
    }

    /**
     * Starts HTTP on the given port. HTTPS is started too when httpsEnabled is set; a keystore that
     * cannot be loaded is logged and leaves HTTP running. Only a failing HTTP bind throws.
     */
    public void start() throws IOException {
        // Numbers the pool threads for their names: rest-api-1, rest-api-2 and so on.
        AtomicInteger threadNo = new AtomicInteger();
        // A cached pool adds a thread per concurrent request and reuses idle ones; daemon threads
        // do not keep the JVM alive, and HTTP and HTTPS share this pool.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rest-api-" + threadNo.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        // A backlog of 0 lets the JDK pick its default queue length for pending connections.
        httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        // The context "/" matches every path, so all routing, auth and 404/405 handling happen in
        // dispatch.
        httpServer.createContext("/", this::dispatch);
        httpServer.setExecutor(executor);
        httpServer.start();
        System.out.println("[REST API] Started on http://localhost:" + port + "/ (Hilfe: /help)");

        // Read after HTTP is already up, so a bad HTTPS setting cannot stop the HTTP server.
        Settings settings = settingsService.load();
        if (settings.httpsEnabled()) {
            try {
                httpsServer = HttpsServer.create(new InetSocketAddress(settings.httpsPort()), 0);
                httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(settings)));
                httpsServer.createContext("/", this::dispatch);
                httpsServer.setExecutor(executor);
                httpsServer.start();
                System.out.println("[REST API] HTTPS started on https://localhost:" + settings.httpsPort() + "/");
            } catch (Exception e) {
                // Reset so that stop() does not touch a server that failed during setup.
                httpsServer = null;
                System.err.println("[REST API] HTTPS nicht gestartet (Keystore " + settings.keystorePath() + "): " + e);
            }
        }
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for open exchanges; shutdownNow then
        // interrupts handler threads still running.
        if (httpServer != null) httpServer.stop(0);
        if (httpsServer != null) httpsServer.stop(0);
        if (executor != null) executor.shutdownNow();
        System.out.println("[REST API] Stopped");
    }

    /**
     * Builds the digital twin in a background thread: the tree from the root folder with the values
     * of all Variables. A trigger while a build is running is dropped.
     */
    public void triggerDigitalTwinBuild() {
        // compareAndSet fails when the flag is already true, so a second trigger returns here
        // without starting a thread.
        if (!digitalTwinBuilding.compareAndSet(false, true)) {
            System.out.println("[REST API] Digital Twin Build läuft bereits - Trigger übersprungen");
            return;
        }
        // A dedicated thread outside the request pool, because the walk blocks up to 30 s per
        // browse and 5 s per Variable read.
        Thread t = new Thread(() -> {
            long started = System.currentTimeMillis();
            try {
                // A null nodeId starts at the root folder; with depth limit 8 the twin holds up to
                // eight levels below it.
                List<Map<String, Object>> tree = browseTreeRecursive(null, 0, DIGITAL_TWIN_MAX_DEPTH);
                Map<String, Object> twin = new LinkedHashMap<>();
                twin.put("built", true);
                twin.put("builtAt", Instant.now().toString());
                // Measures only the walk, taken from started before the browse began.
                twin.put("durationMs", System.currentTimeMillis() - started);
                twin.put("nodeCount", countTreeNodes(tree));
                twin.put("tree", tree);
                // The map is complete before it is published through the volatile field, so
                // /api/export sees either the old twin or the whole new one.
                digitalTwin = twin;
                digitalTwinError = null;
                System.out.println("[REST API] Digital Twin built: " + twin.get("nodeCount") + " nodes in " + twin.get("durationMs") + " ms");
            } catch (Exception e) {
                // The previous twin, if any, stays in digitalTwin and is still served by
                // /api/export.
                digitalTwinError = e.getMessage();
                System.err.println("[REST API] Digital Twin Build fehlgeschlagen: " + e.getMessage());
            } finally {
                // Reset even after a failure, so the next trigger can start a new build.
                digitalTwinBuilding.set(false);
            }
        }, "digital-twin-build");
        t.setDaemon(true);
        t.start();
    }

    // ==================== Routes ====================

    private void route(String method, String path, Route route) {
        // Registering the same method and path again replaces the earlier route; the 405 Allow
        // header lists methods in registration order.
        routes.computeIfAbsent(path, k -> new LinkedHashMap<>()).put(method, route);
    }

    private void registerRoutes() {
        // Reachable without credentials (see dispatch), so a client can learn whether it must send
        // Basic auth.
        route("GET", "/api/auth/status", (ex, body) -> {
            Settings s = settingsService.load();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("enabled", s.restAuthEnabled());
            m.put("user", s.restAuthUser());
            // Auth is only enforced once a password hash is stored.
            m.put("passwordSet", s.hasRestPassword());
            return m;
        });
        route("GET", "/api/config/security", (ex, body) -> securityView(settingsService.load()));
        route("POST", "/api/config/security", (ex, body) -> saveSecurity(body));
        route("GET", "/api/status", (ex, body) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("connected", opc.isConnected());
            m.put("endpoint", settingsService.load().endpoint());
            return m;
        });
        route("GET", "/api/health", (ex, body) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("status", "UP");
            m.put("connected", opc.isConnected());
            m.put("timestamp", Instant.now().toString());
            return m;
        });

        // The field check runs before requireConnected, so a missing nodeId gives 400 even when
        // disconnected and 503 comes only for a valid body.
        route("POST", "/api/read", (ex, body) -> {
            String nodeId = text(body, "nodeId", true);
            requireConnected();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("nodeId", nodeId);
            m.put("value", await(opc.readValue(nodeId), 10));
            return m;
        });
        route("POST", "/api/write", (ex, body) -> {
            String nodeId = text(body, "nodeId", true);
            if (!body.has("value")) throw new ApiException(400, "Feld 'value' fehlt");
            // Jackson turns the JSON value into plain Java types (String, Boolean, a number type,
            // List or Map) before writeValue receives it.
            Object value = mapper.treeToValue(body.get("value"), Object.class);
            requireConnected();
            // A failed or timed-out write throws from await as IllegalStateException, which
            // dispatch answers with 500.
            boolean ok = await(opc.writeValue(nodeId, value), 10);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", ok);
            m.put("nodeId", nodeId);
            m.put("value", value);
            return m;
        });
        route("POST", "/api/browse", (ex, body) -> {
            String nodeId = text(body, "nodeId", false);
            requireConnected();
            // Without nodeId the root folder is browsed; a browse gets 30 s, three times the read
            // and write limit.
            List<TreeNodeRef> nodes = await(nodeId == null ? opc.browseRoot() : opc.browse(nodeId), 30);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("nodeId", nodeId);
            m.put("nodes", nodes);
            return m;
        });
        route("POST", "/api/browse-tree", (ex, body) -> {
            String nodeId = text(body, "nodeId", false);
            // A missing maxDepth gives 3; 0 or a negative value gives an empty tree because the
            // walk stops at depth 0.
            int maxDepth = body.path("maxDepth").asInt(DEFAULT_TREE_DEPTH);
            requireConnected();
            // The blocking walk runs on the request thread with no overall limit, only 30 s per
            // browse and 5 s per read.
            List<Map<String, Object>> tree = browseTreeRecursive(nodeId, 0, maxDepth);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("nodeId", nodeId);
            m.put("maxDepth", maxDepth);
            m.put("nodeCount", countTreeNodes(tree));
            m.put("tree", tree);
            return m;
        });
        route("GET", "/api/export", (ex, body) -> {
            // Read once into a local so the null check and the return see the same map.
            Map<String, Object> twin = digitalTwin;
            if (twin != null) return twin;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("built", false);
            // Lets a client poll until a running build has finished.
            m.put("building", digitalTwinBuilding.get());
            m.put("message", digitalTwinError != null
                    ? "Digital Twin Build fehlgeschlagen: " + digitalTwinError
                    : "Noch kein Digital Twin erstellt (wird nach dem OPC UA Connect aufgebaut)");
            return m;
        });

        route("GET", "/api/actions", (ex, body) -> actionService.exportActions());
        route("POST", "/api/actions", (ex, body) -> {
            // Only validates; the whole body is then mapped to NodeAction, and unknown fields are
            // ignored by the mapper setting.
            text(body, "nodeId", true);
            text(body, "actionName", true);
            NodeAction action = mapper.treeToValue(body, NodeAction.class);
            // Same node and name replaces the existing action.
            actionService.addAction(action);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", true);
            m.put("nodeId", action.getNodeId());
            m.put("actionName", action.getActionName());
            return m;
        });
        route("POST", "/api/actions/test", (ex, body) -> {
            String nodeId = text(body, "nodeId", true);
            String actionName = text(body, "actionName", true);
            // A scalar value becomes its text, e.g. 5 gives "5" and true gives "true"; a missing
            // value, an object or an array gives "".
            String value = body.path("value").isValueNode() ? body.get("value").asText() : "";
            // Checked first so an unknown action name gives 404 instead of a started test.
            if (actionService.getActions(nodeId).stream().noneMatch(a -> actionName.equals(a.getActionName()))) {
                throw new ApiException(404, "Action nicht gefunden: " + nodeId + "::" + actionName);
            }
            // Runs in the action worker; the answer does not wait for the script.
            actionService.testAction(nodeId, actionName, value);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", true);
            m.put("message", "Action test started");
            m.put("value", value);
            return m;
        });

        route("GET", "/api/system-init", (ex, body) -> systemInitScripts.load());
        route("POST", "/api/system-init", (ex, body) -> {
            // Fields absent from the body take the constructor defaults (disabled, run after
            // connect, empty script), not the stored values; an explicit null script becomes ""
            // through the setter.
            SystemInitScript config = mapper.treeToValue(body, SystemInitScript.class);
            systemInitScripts.save(config);
            return config;
        });
        route("POST", "/api/system-init/run", (ex, body) -> {
            String reason = text(body, "reason", false);
            // force runs the script even while the stored config is disabled.
            boolean force = body.path("force").asBoolean(false);
            SystemInitScript config = systemInitScripts.load();
            if (!config.isEnabled() && !force) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("success", false);
                m.put("skipped", true);
                m.put("message", "System Init Script ist deaktiviert (force:true führt es trotzdem aus)");
                return m;
            }
            // A blank or missing reason is reported as rest-manual.
            return actionService.executeSystemInitScript(config.getScript(), reason == null ? "rest-manual" : reason, true);
        });

        // Polyglot Value entries in the snapshot are written as their text by the serializer
        // registered on the mapper.
        route("GET", "/api/globals", (ex, body) -> actionService.getScriptEngine().getGlobalScope().snapshot());
        route("POST", "/api/globals", (ex, body) -> {
            String name = text(body, "name", true);
            Object value = mapper.treeToValue(body.path("value"), Object.class);
            actionService.getScriptEngine().getGlobalScope().put(name, value);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", true);
            m.put("name", name);
            m.put("value", value);
            return m;
        });

        // Blank mode or writeExpression is passed as null; a body without nodes gives an empty
        // node list.
        route("POST", "/api/script/snippet", (ex, body) -> Map.of("code", ScriptSnippetBuilder.build(
                text(body, "mode", false), nodes(body), text(body, "writeExpression", false))));
        route("GET", "/api/script/templates", (ex, body) -> scriptTemplates.load());
        route("POST", "/api/script/templates", (ex, body) -> {
            // Only the name is required; the no-argument constructor sets enabled, so a body
            // without enabled yields an enabled template.
            text(body, "name", true);
            return scriptTemplates.upsert(mapper.treeToValue(body, ScriptTemplate.class));
        });
        route("POST", "/api/script/template-snippet", (ex, body) -> Map.of("code",
                scriptTemplates.render(text(body, "template", true), nodes(body))));

        route("GET", "/help", (ex, body) -> {
            // Returns null after writing so dispatch does not send a second response.
            helpPage.handle(ex);
            return null;
        });
    }

    // ==================== Dispatch ====================

    /**
     * One context for all paths: auth first, then static files, then the route table. Every error
     * becomes a JSON answer; nothing here stops the server.
     */
    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // Upper-cased so a request method such as get still matches the GET keys of the route
            // table.
            String method = ex.getRequestMethod().toUpperCase();
            // /help skips auth for any method, but only GET has a route there, so other methods
            // get 405.
            boolean open = "/help".equals(path) || ("/api/auth/status".equals(path) && "GET".equals(method));
            if (!open && !authorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"OPC UA Client\", charset=\"UTF-8\"");
                sendJson(ex, 401, error("Authentifizierung erforderlich"));
                return;
            }
            // Static files are matched before routes, so a POST to "/" misses this branch and,
            // having no route, gets 404 instead of 405.
            String[] file = staticFiles.get(path);
            if (file != null && "GET".equals(method)) {
                serveResource(ex, file[0], file[1]);
                return;
            }
            Map<String, Route> byMethod = routes.get(path);
            if (byMethod == null) {
                sendJson(ex, 404, error("Nicht gefunden: " + path));
                return;
            }
            Route route = byMethod.get(method);
            if (route == null) {
                // The Allow header lists the methods the path does have, e.g. "GET, POST" for
                // /api/config/security.
                ex.getResponseHeaders().set("Allow", String.join(", ", byMethod.keySet()));
                sendJson(ex, 405, error("Methode " + method + " nicht erlaubt für " + path));
                return;
            }
            // Only POST reads the request body; a body sent with GET is ignored.
            Object result = route.handle(ex, "POST".equals(method) ? readBody(ex) : mapper.createObjectNode());
            // The help page writes its own answer.
            if (result != null) sendJson(ex, 200, result);
        } catch (ApiException e) {
            sendJson(ex, e.status, error(e.getMessage()));
        } catch (JsonProcessingException | IllegalArgumentException e) {
            sendJson(ex, 400, error(e.getMessage()));
        } catch (UaRuntimeException e) {
            // Thrown before any request is sent, e.g. by NodeId.parse for a malformed node id.
            sendJson(ex, 400, error("OPC UA Fehler: " + e.getStatusCode()));
        } catch (Exception e) {
            // Only unexpected failures are logged; the other branches answer without logging.
            System.err.println("[REST API] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + e.getMessage());
            sendJson(ex, 500, error(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        } finally {
            // Closing in finally ends the exchange even when sending the answer throws.
            ex.close();
        }
    }

    /**
     * Auth applies only when restAuthEnabled is set and a password hash is stored; then the Basic
     * user must be restAuthUser and the password must match the hash.
     */
    private boolean authorized(HttpExchange ex) {
        Settings s = settingsService.load();
        // With either switch off every request passes; enabling auth without a stored password has
        // no effect.
        if (!s.restAuthEnabled() || !s.hasRestPassword()) return true;
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // The scheme is compared case-insensitively, so "basic " is accepted too.
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            // Malformed Base64 throws IllegalArgumentException, caught below and answered as 401
            // rather than 400.
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            // The first colon splits user and password: "admin:pa:ss" gives user "admin" and
            // password "pa:ss", so a user name cannot contain a colon.
            int colon = decoded.indexOf(':');
            return colon >= 0
                    && decoded.substring(0, colon).equals(s.restAuthUser())
                    && ConfigSecurity.matchesPassword(decoded.substring(colon + 1), s.restAuthPasswordHash());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private ObjectNode readBody(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        // An empty body counts as {} (e.g. browse from the root).
        if (raw.length == 0 || new String(raw, StandardCharsets.UTF_8).isBlank()) return mapper.createObjectNode();
        JsonNode node;
        try {
            node = mapper.readTree(raw);
        } catch (JsonProcessingException e) {
            throw new ApiException(400, "Ungültiges JSON: " + e.getOriginalMessage());
        }
        // A valid JSON value that is not an object, such as [1] or 5, is rejected with 400.
        if (!(node instanceof ObjectNode obj)) throw new ApiException(400, "JSON-Objekt erwartet");
        return obj;
    }

    private void serveResource(HttpExchange ex, String resource, String contentType) throws IOException {
        // The leading slash resolves the name from the classpath root.
        try (InputStream in = OpcUaRestApi.class.getResourceAsStream(resource)) {
            if (in == null) {
                // A missing resource gets a JSON 404 even when HTML was asked for.
                sendJson(ex, 404, error("Nicht gefunden: " + resource));
                return;
            }
            send(ex, 200, contentType, in.readAllBytes());
        }
    }

    private void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", mapper.writeValueAsBytes(body));
    }

    private void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        // For HttpExchange, -1 means no body while 0 would mean a chunked body of unknown length.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        // Closing the response stream finishes the response.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Every error answer has this shape: success false plus the message under error.
        m.put("success", false);
        m.put("error", message);
        return m;
    }

    // ==================== Helpers ====================

    /** A text field; required and missing or blank gives 400. Optional and blank gives null. */
    private String text(ObjectNode body, String field, boolean required) {
        JsonNode v = body.get(field);
        // JSON null counts as missing, and a number is taken as its text, so {"nodeId": 5} gives
        // "5".
        String s = v == null || v.isNull() ? null : v.asText();
        if (s == null || s.isBlank()) {
            if (required) throw new ApiException(400, "Feld '" + field + "' fehlt");
            return null;
        }
        return s;
    }

    private List<ScriptSnippetBuilder.NodeSpec> nodes(ObjectNode body) {
        List<ScriptSnippetBuilder.NodeSpec> nodes = new ArrayList<>();
        // path returns a missing node when nodes is absent, and iterating it yields nothing, so
        // the list is empty.
        for (JsonNode n : body.path("nodes")) {
            // An entry without nodeId or alias passes null for that part.
            nodes.add(new ScriptSnippetBuilder.NodeSpec(n.path("nodeId").asText(null), n.path("alias").asText(null)));
        }
        return nodes;
    }

    private void requireConnected() {
        if (!opc.isConnected()) throw new ApiException(503, "Nicht mit OPC UA Server verbunden");
    }

    /** Waits for an OPC UA call; its failure is thrown with the cause's message. */
    private <T> T await(CompletableFuture<T> future, int seconds) throws Exception {
        try {
            // Blocks the request thread for at most the given seconds; an interrupt propagates and
            // dispatch answers 500.
            return future.get(seconds, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            // IllegalStateException is not caught by the 400 branch, so a failed OPC UA call
            // becomes 500, e.g. "OPC UA Fehler: " followed by the cause's message.
            throw new IllegalStateException("OPC UA Fehler: " + (cause.getMessage() != null ? cause.getMessage() : cause), cause);
        } catch (TimeoutException e) {
            throw new IllegalStateException("OPC UA Timeout nach " + seconds + " s");
        }
    }

    private Map<String, Object> securityView(Settings s) {
        // Passwords and the password hash are never sent back.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("endpoint", s.endpoint());
        m.put("httpEnabled", s.httpEnabled());
        m.put("httpPort", s.httpPort());
        m.put("httpsEnabled", s.httpsEnabled());
        m.put("httpsPort", s.httpsPort());
        m.put("configDirectory", AppPaths.describe());
        m.put("configEncryptionEnabled", s.configEncryptionEnabled());
        // The password fields are sent empty so a form can show them; restAuthPasswordSet tells
        // whether one is stored.
        m.put("configEncryptionPassword", "");
        m.put("restAuthEnabled", s.restAuthEnabled());
        m.put("restAuthUser", s.restAuthUser());
        m.put("restAuthPassword", "");
        m.put("restAuthPasswordSet", s.hasRestPassword());
        return m;
    }

    /**
     * Fields missing in the body keep their stored values. A blank restAuthPassword or
     * configEncryptionPassword keeps the stored one (GET never sends them), a new REST password is
     * stored only as its salted PBKDF2 hash. Port changes apply after a restart.
     */
    private Object saveSecurity(ObjectNode body) throws IOException {
        Settings s = settingsService.load();
        int httpPort = body.path("httpPort").asInt(s.httpPort());
        // text returns null for blank, which keeps the stored value below.
        String restPassword = text(body, "restAuthPassword", false);
        String encryptionPassword = text(body, "configEncryptionPassword", false);
        // A blank user keeps the stored one, so this route cannot clear the user name.
        String user = text(body, "restAuthUser", false);
        // Keystore and script logging settings are copied unchanged; this route cannot change
        // them.
        Settings updated = new Settings(
                body.hasNonNull("endpoint") ? body.get("endpoint").asText() : s.endpoint(),
                "http://localhost:" + httpPort,
                body.path("httpEnabled").asBoolean(s.httpEnabled()),
                httpPort,
                body.path("httpsEnabled").asBoolean(s.httpsEnabled()),
                body.path("httpsPort").asInt(s.httpsPort()),
                s.keystorePath(),
                s.keystorePassword(),
                s.keystoreType(),
                s.scriptLoggingEnabled(),
                s.scriptLogLevel(),
                s.scriptLogDirectory(),
                body.path("configEncryptionEnabled").asBoolean(s.configEncryptionEnabled()),
                encryptionPassword != null ? encryptionPassword : s.configEncryptionPassword(),
                body.path("restAuthEnabled").asBoolean(s.restAuthEnabled()),
                user != null ? user : s.restAuthUser(),
                restPassword != null ? ConfigSecurity.hashPassword(restPassword) : s.restAuthPasswordHash());
        settingsService.save(updated);
        // The answer is built from the saved values, not read back from storage.
        Map<String, Object> m = securityView(updated);
        m.put("success", true);
        m.put("message", "Gespeichert. Port-Änderungen werden nach einem Neustart wirksam.");
        return m;
    }

    private SSLContext sslContext(Settings s) throws Exception {
        if (s.keystorePath() == null || s.keystorePath().isBlank()) {
            // Thrown as IOException so start() logs it and runs without HTTPS.
            throw new IOException("kein Keystore konfiguriert");
        }
        // A null keystore password is treated as an empty one.
        char[] password = s.keystorePassword() == null ? new char[0] : s.keystorePassword().toCharArray();
        // A blank keystore type falls back to JKS.
        KeyStore keyStore = KeyStore.getInstance(s.keystoreType() == null || s.keystoreType().isBlank() ? "JKS" : s.keystoreType());
        try (InputStream in = Files.newInputStream(Path.of(s.keystorePath()))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password opens the keystore and its private keys.
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make SSLContext use its default ones.
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    // ==================== Tree walk (browse-tree, digital twin) ====================

    /**
     * Browsed rekursiv durch den ganzen OPC UA Tree bis zur maxDepth
     */
    private List<Map<String, Object>> browseTreeRecursive(String nodeId, int depth, int maxDepth) throws Exception {
        // Depth counts from 0. maxDepth 0 returns an empty list, and maxDepth 2 returns the
        // children and their children. A null nodeId browses from the root.
        if (depth >= maxDepth) {
            return new ArrayList<>();
        }

        // Browse Children
        CompletableFuture<List<TreeNodeRef>> childrenFuture;
        if (nodeId == null) {
            // The same null-means-root rule as /api/browse.
            childrenFuture = opc.browseRoot();
        } else {
            childrenFuture = opc.browse(nodeId);
        }

        // This is a blocking wait of up to 30 s per browse, so the method must not run on the FX
        // thread. A timeout or browse error propagates and aborts the whole walk.
        List<TreeNodeRef> children = childrenFuture.get(30, TimeUnit.SECONDS);
        List<Map<String, Object>> result = new ArrayList<>();

        for (TreeNodeRef child : children) {
            // HashMap gives no fixed key order in the JSON, unlike the LinkedHashMap answers
            // elsewhere.
            Map<String, Object> node = new HashMap<>();
            node.put("nodeId", child.nodeId());
            node.put("displayName", child.displayName());
            node.put("browseName", child.browseName());
            node.put("nodeClass", child.nodeClass());
            node.put("dataType", child.dataType());
            node.put("accessLevel", child.accessLevel());

            // Wenn es eine Variable ist, lies den Wert
            if ("Variable".equals(child.nodeClass())) {
                try {
                    // Each Variable read gets 5 s; a failing read stores a null value and the walk
                    // goes on, unlike a browse failure.
                    String val = opc.readValue(child.nodeId()).get(5, TimeUnit.SECONDS);
                    node.put("value", val);
                } catch (Exception e) {
                    node.put("value", null);
                }
            }

            // Rekursiv die Kinder holen
            List<Map<String, Object>> descendants = browseTreeRecursive(child.nodeId(), depth + 1, maxDepth);
            // Every node gets a children list, empty at the depth limit.
            node.put("children", descendants);

            result.add(node);
        }

        return result;
    }

    /**
     * Zählt alle Nodes in der Tree-Struktur (rekursiv)
     */
    private int countTreeNodes(List<Map<String, Object>> tree) {
        // This counts every level. For example, 2 top nodes where one has 3 children gives 2 + 3 =
        // 5.
        int count = tree.size();
        for (Map<String, Object> node : tree) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> children = (List<Map<String, Object>>) node.get("children");
            // Nodes without a children entry or with an empty list add nothing beyond their own
            // count.
            if (children != null && !children.isEmpty()) {
                count += countTreeNodes(children);
            }
        }
        return count;
    }
}
