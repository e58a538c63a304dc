// Stand-in for the host platform (kd.bos): JSON serialization (fastjson). Maps and lists read back are
// plain HashMap / ArrayList.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        if (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type) || type == Object.class) {
            return (T) plain(JSON.parse(json));
        }
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return json == null ? null : JSON.parseArray(json, type);
    }

    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(String.valueOf(k), plain(x)));
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object x : (List<?>) v) {
                list.add(plain(x));
            }
            return list;
        }
        return v;
    }
}
