/*
 * Keeps string values in one static concurrent map shared by all callers in the JVM until they are
 * removed.
 */
package kd.scmc.conm.business.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 合同应用级缓存，跨页面共享（如请求号对应的合同页面）
 */
public class ConmAppCacheHelper {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, String value) {
        CACHE.put(key, value);
    }

    public static <T> T get(String key, Class<T> type) {
        Object value = key == null ? null : CACHE.get(key);
        // A value that is not an instance of type, or a missing or null key, gives null.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
