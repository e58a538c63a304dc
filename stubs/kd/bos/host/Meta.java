// Stand-in for the host platform (kd.bos): reads the form metadata files (metadata/<key>.json on the
// class path: the app's forms under src/main/resources, the platform's entities under stubs/) into
// entity types. An entity without a file becomes an open type that takes properties on first set.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;

/**
 * Builds entity types from JSON metadata resources on the class path and caches each one by key,
 * so later calls to get for that key return the same instance. When no resource exists for a key,
 * the type holds only a long id field and registers itself as its own entity. Otherwise, load
 * reads the type's kind, plug-in lists, controls and operations, then fill adds the fields and
 * walks the entries recursively. Each entry type is registered in the main type's entity map and
 * also added to its parent as an entry property. rowType climbs to the root main type to find an
 * entry's rows, and for any other collection field it caches a generated row type, keyed by parent
 * and field name, with id and fbasedataid fields.
 */
public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, EntityType> ROW_TYPES = new HashMap<>();

    private Meta() {
    }

    public static boolean exists(String key) {
        return key != null && Meta.class.getClassLoader().getResource("metadata/" + key + ".json") != null;
    }

    public static synchronized MainEntityType get(String key) {
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            type = load(key);
            TYPES.put(key, type);
        }
        return type;
    }

    private static MainEntityType load(String key) {
        InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json");
        if (in == null) {
            MainEntityType open = new MainEntityType();
            open.init(key, key, null, true);
            addField(open, "id", "long", null, null, null);
            open.getAllEntities().put(key, open);
            return open;
        }
        JSONObject json;
        try (InputStream s = in) {
            json = JSON.parseObject(new String(readAll(s), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + key, e);
        }
        String kind = json.getString("kind");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType()
                : "basedata".equals(kind) ? new BasedataEntityType() : new MainEntityType();
        type.init(key, json.getString("name"), null, false);
        type.setAppId(json.getString("appId"));
        type.getAllEntities().put(key, type);
        addStrings(type.getPlugins(), json.get("plugins"));
        addStrings(type.getImportPlugins(), json.get("importPlugins"));
        addStrings(type.getListPlugins(), json.get("listPlugins"));
        addMaps(type.getControls(), json.getJSONObject("controls"));
        addMaps(type.getOperations(), json.getJSONObject("operations"));
        addField(type, "id", "long", null, null, null);
        fill(type, type, json);
        return type;
    }

    private static void fill(MainEntityType main, EntityType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                JSONObject f = fields.getJSONObject(name);
                DynamicProperty p = addField(type, name, f.getString("type"), f.getString("ref"), f.getString("name"), f);
                if (p instanceof OrgProp) {
                    ((OrgProp) p).setOrgFunc(f.getString("orgFunc"));
                }
                if (p instanceof TextProp && f.containsKey("maxLength")) {
                    ((TextProp) p).setMaxLength(f.getIntValue("maxLength"));
                }
                if (p instanceof BasedataProp) {
                    ((BasedataProp) p).setOrgProp(f.getString("orgProp"));
                }
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject e = entries.getJSONObject(name);
                EntryType entry = new EntryType();
                entry.init(name, e.getString("name"), type, false);
                addField(entry, "id", "long", null, null, null);
                addField(entry, "seq", "integer", null, null, null);
                main.getAllEntities().put(name, entry);
                addField(type, name, "entry", null, e.getString("name"), null);
                fill(main, entry, e);
            }
        }
    }

    private static DynamicProperty addField(EntityType type, String name, String fieldType, String ref, String caption,
            JSONObject f) {
        DynamicProperty p;
        switch (fieldType) {
            case "text":
            case "localetext":
                p = new TextProp();
                break;
            case "long":
                p = new LongProp();
                break;
            case "bigint":
                p = new BigIntProp();
                break;
            case "basedata":
                p = "bos_org".equals(ref) ? new OrgProp() : new BasedataProp();
                break;
            case "mulbasedata":
                p = new MulBasedataProp();
                break;
            case "attachment":
                p = new AttachmentProp();
                ref = ref == null ? "bd_attachment" : ref;
                break;
            case "picture":
                p = new PictureProp();
                break;
            case "entry":
                p = new EntryProp();
                break;
            default:
                p = new DynamicProperty();
        }
        p.init(name, fieldType, ref, caption, f == null ? null : f.get("default"), f == null ? null : f.getString("control"), type);
        type.getFields().put(name, p);
        return p;
    }

    /** The type of the rows of a collection field: the entry's type, or (multi-basedata) rows with fbasedataid. */
    public static synchronized EntityType rowType(DynamicProperty prop) {
        if ("entry".equals(prop.getFieldType())) {
            EntityType owner = (EntityType) prop.getParent();
            while (owner.getParent() != null) {
                owner = owner.getParent();
            }
            return ((MainEntityType) owner).getAllEntities().get(prop.getName());
        }
        String key = prop.getParent().getName() + "." + prop.getName();
        EntityType rows = ROW_TYPES.get(key);
        if (rows == null) {
            rows = new EntryType();
            rows.init(prop.getName(), prop.getName(), (EntityType) prop.getParent(), false);
            addField(rows, "id", "long", null, null, null);
            addField(rows, "fbasedataid", "basedata", prop.getRefEntity(), null, null);
            ROW_TYPES.put(key, rows);
        }
        return rows;
    }

    private static void addStrings(List<String> to, Object from) {
        if (from instanceof List) {
            for (Object o : (List<?>) from) {
                to.add(o.toString());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void addMaps(Map<String, Map<String, Object>> to, JSONObject from) {
        if (from != null) {
            for (String k : from.keySet()) {
                to.put(k, (Map<String, Object>) from.get(k));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
