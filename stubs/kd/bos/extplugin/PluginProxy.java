// Stand-in for the host platform (kd.bos): calls the implementations registered for an extension point.
// None is registered unless a test registers one, so callReplace gives an empty list.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new HashMap<>();
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** The host's part (tests): registers an implementation of an extension point. */
    public static synchronized void register(String extPointName, Object plugin) {
        EXTENSIONS.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(plugin);
    }

    public static synchronized void clear() {
        EXTENSIONS.clear();
    }

    public static synchronized <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPointName,
            String filter) {
        List<T> plugins = new ArrayList<>();
        for (Object p : EXTENSIONS.getOrDefault(extPointName, new ArrayList<>())) {
            plugins.add(type.cast(p));
        }
        return new PluginProxy<>(plugins);
    }

    /** Calls each implementation and returns what they returned. */
    public List<Object> callReplace(Function<T, Object> fn) {
        List<Object> out = new ArrayList<>();
        for (T p : plugins) {
            out.add(fn.apply(p));
        }
        return out;
    }
}
