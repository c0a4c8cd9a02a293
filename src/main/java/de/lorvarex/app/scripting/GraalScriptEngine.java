/*
 * Runs JavaScript for actions and the system init on GraalJS and gives every script opc, http and
 * log helpers. Each execute call puts the bindings into a Context and evaluates the script. When
 * the bindings carry a SessionScope under "session", the run reuses that scope's long-lived
 * Context under its lock; otherwise a throwaway Context is built and closed. All contexts share
 * one Engine, and every run, failed or not, is recorded by the ScriptLogger. close ends all
 * sessions before the logger and the Engine.
 */
package de.lorvarex.app.scripting;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.lorvarex.app.config.Settings;
import de.lorvarex.app.config.SettingsService;
import de.lorvarex.app.logging.ScriptLogger;
import de.lorvarex.app.opc.OpcUaService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * JavaScript engine for actions and the system init script (GraalJS).
 *
 * - Every session scope (one per action key "nodeId::actionName", one for the system init) owns
 *   its own polyglot Context. Functions and variables an init script declares stay there for the
 *   later condition and main scripts of the same action, until resetSessionScope.
 * - A Context is only used by one thread at a time: runs lock their session.
 * - The global scope (Store) is shared by all contexts and holds plain Java values.
 */
public class GraalScriptEngine {

    /**
     * Shared Jackson mapper that turns a script's POST body into JSON text.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final OpcUaService opcService;
    private final Store globalScope;
    /**
     * Session scopes by key, created on demand by getSessionScope and removed by
     * resetSessionScope, so a later lookup with the same key starts with a fresh scope and
     * Context.
     */
    private final Map<String, SessionScope> sessions = new ConcurrentHashMap<>();
    /**
     * One Engine for every Context built here; close shuts it only after the sessions.
     */
    private final Engine engine;
    private final HttpClient httpClient;
    private final ScriptLogger scriptLogger;

    public GraalScriptEngine(OpcUaService opcService, Store globalScope) {
        this.opcService = opcService;
        this.globalScope = globalScope != null ? globalScope : new Store();
        this.engine = Engine.newBuilder().option("engine.WarnInterpreterOnly", "false").build();
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        // The logger is set up from the settings as they are loaded at construction.
        Settings settings = new SettingsService().load();
        this.scriptLogger = new ScriptLogger(settings.scriptLogDirectory(), settings.scriptLoggingEnabled(), settings.getLogLevel());
    }

    public Store getGlobalScope() {
        return globalScope;
    }

    public Store getSessionScope(String key) {
        // Returns the SessionScope itself; passing it to execute as the "session" binding is what
        // makes runs share its Context.
        return sessions.computeIfAbsent(key, k -> new SessionScope());
    }

    /**
     * Drops the session's state and closes its Context; a run still in progress finishes first.
     */
    public void resetSessionScope(String key) {
        // Removing first gives new lookups a new scope. The lock then waits for a run that holds
        // this one, and closed sends any later execute with the old object to a one-off Context
        // instead of reopening one that nobody would close.
        SessionScope session = sessions.remove(key);
        if (session != null) {
            synchronized (session) {
                session.closed = true;
                if (session.context != null) session.context.close();
                session.context = null;
            }
        }
    }

    /**
     * Runs the script with every binding as a top-level variable and returns the value of the last
     * expression as plain Java. A script error is thrown as IllegalStateException with the
     * script's message.
     */
    public Object execute(String script, Map<String, Object> bindings) {
        // Null bindings count as none, so the log line below reads "null" for action and node.
        Map<String, Object> b = bindings != null ? bindings : Map.of();
        boolean success = false;
        String result = null;
        try {
            Object value;
            // Only a SessionScope under "session" selects a persistent Context; any other value,
            // or none, runs once in a fresh one.
            if (b.get("session") instanceof SessionScope session) {
                synchronized (session) {
                    if (session.closed) {
                        value = runOnce(script, b);
                    } else {
                        // The Context is built on first use, so a scope that never runs a script
                        // holds none.
                        if (session.context == null) session.context = newContext();
                        // Bindings put into the persistent Context stay there after the run, along
                        // with what the script declares, until the scope is reset.
                        value = run(session.context, script, b);
                    }
                }
            } else {
                value = runOnce(script, b);
            }
            success = true;
            result = String.valueOf(value);
            return value;
        } catch (PolyglotException e) {
            result = e.getMessage();
            throw new IllegalStateException(e.getMessage());
        } finally {
            // Runs in finally, so every call is logged; trigger defaults to "value-change" when
            // the bindings have no such entry, and a non-script failure is logged with success
            // false and result null.
            scriptLogger.logScriptExecution(String.valueOf(b.get("actionName")), String.valueOf(b.get("nodeId")),
                    String.valueOf(b.getOrDefault("trigger", "value-change")), String.valueOf(b.get("currentValue")),
                    success, result);
        }
    }

    /**
     * true or false from the script's last expression (JavaScript truthiness).
     */
    public boolean executeCondition(String script, Map<String, Object> bindings) {
        Object value = execute(script, bindings);
        if (value == null) return false;
        if (value instanceof Boolean bool) return bool;
        // Zero and NaN are false, so 0.0 gives false and 2 gives true.
        if (value instanceof Number n) return n.doubleValue() != 0.0 && !Double.isNaN(n.doubleValue());
        if (value instanceof String s) return !s.isEmpty();
        // Any other value, such as a map, list or function, counts as true.
        return true;
    }

    public void close() {
        // The key view of a ConcurrentHashMap tolerates the removals resetSessionScope makes
        // during the iteration.
        sessions.keySet().forEach(this::resetSessionScope);
        scriptLogger.close();
        engine.close();
    }

    // ==================== Contexts ====================

    private Object runOnce(String script, Map<String, Object> bindings) {
        // try-with-resources closes the one-off Context even when the script throws.
        try (Context context = newContext()) {
            return run(context, script, bindings);
        }
    }

    private Object run(Context context, String script, Map<String, Object> bindings) {
        Value js = context.getBindings("js");
        // Maps and lists go in as live proxies, so a script's writes to them change the caller's
        // Java objects.
        bindings.forEach((name, value) -> js.putMember(name, Store.toScript(value)));
        return Store.toJava(context.eval("js", script == null ? "" : script));
    }

    private Context newContext() {
        Context context = Context.newBuilder("js").engine(engine).build();
        Value js = context.getBindings("js");
        // opc.read returns the node's value as text from a synchronous read; opc.write converts
        // its second argument to plain Java, or passes null when it is missing.
        js.putMember("opc", ProxyObject.fromMap(Map.of(
                "read", (ProxyExecutable) args -> opcRead(args[0].asString()),
                "write", (ProxyExecutable) args -> opcWrite(args[0].asString(), args.length > 1 ? Store.toJava(args[1]) : null))));
        // A missing body argument makes http.postJson behave like http.get.
        js.putMember("http", ProxyObject.fromMap(Map.of(
                "get", (ProxyExecutable) args -> httpCall(args[0].asString(), null, args.length > 1 ? args[1] : null),
                "postJson", (ProxyExecutable) args -> httpCall(args[0].asString(), args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null))));
        js.putMember("log", ProxyObject.fromMap(Map.of(
                "debug", (ProxyExecutable) args -> log(ScriptLogger.Level.DEBUG, args),
                "info", (ProxyExecutable) args -> log(ScriptLogger.Level.INFO, args),
                "warn", (ProxyExecutable) args -> log(ScriptLogger.Level.WARN, args),
                "error", (ProxyExecutable) args -> log(ScriptLogger.Level.ERROR, args))));
        return context;
    }

    // ==================== opc / http / log ====================

    private String opcRead(String nodeId) {
        try {
            return opcService.readValueSync(nodeId);
        } catch (Exception e) {
            throw new IllegalStateException("opc.read(" + nodeId + ") fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    private boolean opcWrite(String nodeId, Object value) {
        try {
            // Blocks up to 10 seconds for the write's result; a timeout lands in the catch like
            // any other failure.
            return opcService.writeValue(nodeId, value).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("opc.write(" + nodeId + ") fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    /**
     * GET without body, POST with the object as JSON. Returns { status, body }.
     */
    private Object httpCall(String url, Value body, Value headers) {
        try {
            // Each request may take 30 seconds, on top of the client's 10-second connect limit.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30));
            // Headers apply only when they convert to a map; keys and values become strings, so
            // {n: 1} sends "1".
            if (Store.toJava(headers) instanceof Map<?, ?> map) {
                map.forEach((k, v) -> request.header(String.valueOf(k), String.valueOf(v)));
            }
            // Any body makes the request a JSON POST; without one the builder's default, GET, is
            // used.
            if (body != null) {
                request.header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(Store.toJava(body))));
            }
            HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("status", response.statusCode());
            result.put("body", response.body());
            // Returned as a proxy, so the script reads response.status and response.body.
            return Store.toScript(result);
        } catch (Exception e) {
            throw new IllegalStateException("HTTP " + url + " fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    private Object log(ScriptLogger.Level level, Value... args) {
        List<String> parts = new ArrayList<>();
        // Strings pass unchanged and other values use their display text, joined with spaces:
        // log.info("t", 5) logs "t 5".
        for (Value arg : args) parts.add(arg.isString() ? arg.asString() : arg.toString());
        String message = String.join(" ", parts);
        switch (level) {
            case DEBUG -> scriptLogger.debug(message);
            case WARN -> scriptLogger.warn(message);
            case ERROR -> scriptLogger.error(message);
            default -> scriptLogger.info(message);
        }
        return null;
    }

    /**
     * The session scope of one action or of the system init, with the Context its scripts run in.
     */
    private static final class SessionScope extends Store {
        private Context context;
        private boolean closed;
    }
}
