package de.lorvarex.app.scripting;

import java.util.function.Consumer;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.proxy.ProxyExecutable;

/**
 * JavaScript for the window's script console: one Context, used on the FX thread. Objects put
 * here are reachable by name (store.x = 1, settings.endpoint(), opc.isConnected()); a Consumer
 * is callable as a function, e.g. log("text").
 */
public class ScriptService {

    private Context context;

    public ScriptService() {
        try {
            context = Context.newBuilder("js")
                    .allowHostAccess(HostAccess.ALL)
                    .option("engine.WarnInterpreterOnly", "false")
                    .build();
        } catch (Exception | LinkageError e) {
            System.err.println("[Scripting] JavaScript engine not available: " + e.getMessage());
            context = null;
        }
    }

    public boolean isAvailable() {
        return context != null;
    }

    @SuppressWarnings("unchecked")
    public void put(String name, Object value) {
        if (value instanceof Consumer<?> consumer) {
            Consumer<Object> c = (Consumer<Object>) consumer;
            value = (ProxyExecutable) args -> {
                c.accept(args.length > 0 ? Store.toJava(args[0]) : null);
                return null;
            };
        }
        context.getBindings("js").putMember(name, value);
    }

    /**
     * Returns the value of the last expression as plain Java.
     */
    public Object eval(String code) {
        return Store.toJava(context.eval("js", code));
    }
}
