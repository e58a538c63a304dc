// Stand-in for the host platform (kd.bos): cached metadata of entities (from their metadata files): the
// type, and the operations as maps of key, type and name (by language).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Meta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.get(entityNumber);
    }

    /** The operations of the entity (null for an entity without metadata). */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        if (!Meta.exists(entityNumber)) {
            return null;
        }
        List<Map<String, Object>> ops = new ArrayList<>();
        Meta.get(entityNumber).getOperations().forEach((key, declared) -> {
            Map<String, Object> name = new HashMap<>();
            name.put("zh_CN", declared.get("name") == null ? key : declared.get("name"));
            Map<String, Object> op = new HashMap<>();
            op.put("key", key);
            op.put("type", declared.get("type"));
            op.put("name", name);
            ops.add(op);
        });
        return ops;
    }
}
