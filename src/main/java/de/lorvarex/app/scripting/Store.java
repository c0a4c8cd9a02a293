package de.lorvarex.app.scripting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyArray;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * Scope object shared by scripts ("global"/"globals", "session", the console's "store").
 * Scripts use property syntax (global.token = ...). Values written from JavaScript are kept as
 * plain Java (objects as maps, arrays as lists), so they outlive the script and its context and
 * serialise to JSON.
 */
public class Store implements ProxyObject {

    private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<>());

    public void put(String name, Object value) {
        values.put(name, value);
    }

    /**
     * Plain Java copy of all entries, e.g. for GET /api/globals.
     */
    public Map<String, Object> snapshot() {
        synchronized (values) {
            return new LinkedHashMap<>(values);
        }
    }

    @Override
    public Object getMember(String key) {
        return toScript(values.get(key));
    }

    @Override
    public Object getMemberKeys() {
        synchronized (values) {
            return ProxyArray.fromList(new ArrayList<>(values.keySet()));
        }
    }

    @Override
    public boolean hasMember(String key) {
        return values.containsKey(key);
    }

    @Override
    public void putMember(String key, Value value) {
        values.put(key, toJava(value));
    }

    @Override
    public boolean removeMember(String key) {
        return values.remove(key) != null;
    }

    // ==================== Java <-> JavaScript ====================

    /**
     * Maps and lists are handed to scripts as live proxies, so "global.session.token" reads
     * through and writes land in the stored Java object.
     */
    @SuppressWarnings("unchecked")
    static Object toScript(Object value) {
        if (value instanceof Map<?, ?> map) return new MapProxy((Map<String, Object>) map);
        if (value instanceof List<?> list) return new ListProxy((List<Object>) list);
        return value;
    }

    /**
     * Numbers become Integer, Long or Double; functions stay polyglot values (usable only in the
     * context that made them).
     */
    static Object toJava(Value v) {
        if (v == null || v.isNull()) return null;
        if (v.isBoolean()) return v.asBoolean();
        if (v.isString()) return v.asString();
        if (v.isNumber()) {
            if (v.fitsInInt()) return v.asInt();
            if (v.fitsInLong()) return v.asLong();
            return v.asDouble();
        }
        if (v.isProxyObject()) {
            Object proxy = v.asProxyObject();
            if (proxy instanceof MapProxy p) return p.map;
            if (proxy instanceof ListProxy p) return p.list;
            return proxy;
        }
        if (v.isHostObject()) return v.asHostObject();
        if (v.hasArrayElements()) {
            List<Object> list = new ArrayList<>();
            for (long i = 0; i < v.getArraySize(); i++) list.add(toJava(v.getArrayElement(i)));
            return list;
        }
        if (v.canExecute()) return v;
        if (v.hasMembers()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : v.getMemberKeys()) map.put(key, toJava(v.getMember(key)));
            return map;
        }
        return v.toString();
    }

    private record MapProxy(Map<String, Object> map) implements ProxyObject {
        public Object getMember(String key) { return toScript(map.get(key)); }
        public Object getMemberKeys() { return ProxyArray.fromList(new ArrayList<>(map.keySet())); }
        public boolean hasMember(String key) { return map.containsKey(key); }
        public void putMember(String key, Value v) { map.put(key, toJava(v)); }
        public boolean removeMember(String key) { return map.remove(key) != null; }
    }

    private record ListProxy(List<Object> list) implements ProxyArray {
        public Object get(long index) { return toScript(list.get((int) index)); }
        public void set(long index, Value v) {
            if (index == list.size()) list.add(toJava(v)); else list.set((int) index, toJava(v));
        }
        public long getSize() { return list.size(); }
    }
}
