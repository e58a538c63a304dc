// Stand-in for the host platform (kd.bos): queries the in-memory store into flat rows keyed by the selected
// fields as written ("a.b", or the alias after " as "); base data become their ids. A field or filter that
// goes through an entry of the entity joins it: one row per entry row (a header without rows keeps one).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Filters are applied in memory here, to every stored record of the entity after its entry rows
 * are joined, instead of going into a database query as they do on the platform.
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    /** A flat row: takes any key, dotted ones included. */
    private static final class Row extends DynamicObject {
        Row(EntityType type) {
            super(type);
        }

        @Override
        public Object get(String path) {
            return containsProperty(path) ? getRaw(path) : super.get(path);
        }
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        EntityType main = Meta.get(entityName);
        Map<String, String> fields = new LinkedHashMap<>();
        Set<String> entries = new LinkedHashSet<>();
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
                addEntry(main, parts[0], entries);
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.allProperties().forEach(p -> addEntry(main, p, entries));
                }
            }
        }
        EntityType rowType = new EntityType();
        rowType.init(entityName, entityName, null, true);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        Map<DynamicObject, Object[]> from = new java.util.IdentityHashMap<>();
        for (DynamicObject obj : Store.get().query(entityName, null)) {
            List<Map<String, DynamicObject>> joins = new ArrayList<>();
            joins.add(new LinkedHashMap<>());
            for (String entry : entries) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> j : joins) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
                    for (DynamicObject r : rows.isEmpty() ? java.util.Collections.<DynamicObject>singletonList(null) : rows) {
                        Map<String, DynamicObject> m = new LinkedHashMap<>(j);
                        m.put(entry, r);
                        next.add(m);
                    }
                }
                joins = next;
            }
            for (Map<String, DynamicObject> j : joins) {
                if (!QFilter.testAll(filters, obj, j)) {
                    continue;
                }
                Row row = new Row(rowType);
                fields.forEach((key, path) -> {
                    List<Object> vs = QFilter.values(obj, path, j);
                    row.putRaw(key, QFilter.plain(vs.isEmpty() ? null : vs.get(0)));
                });
                out.add(row);
                from.put(row, new Object[] {obj, j});
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> cmp = null;
            for (String o : orderBy.split(",")) {
                String[] p = o.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> compare(orderValue(a, p[0], from), orderValue(b, p[0], from));
                c = p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            out.sort(cmp);
        }
        return out;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void addEntry(EntityType main, String path, Set<String> entries) {
        String head = path.trim().split("\\.")[0];
        DynamicProperty p = (DynamicProperty) main.getFields().get(head);
        if (p != null && "entry".equals(p.getFieldType())) {
            entries.add(head);
        }
    }

    /** The value a row is ordered by: its selected field, or that field of the record (and entry rows) it came from. */
    @SuppressWarnings("unchecked")
    private static Object orderValue(DynamicObject row, String path, Map<DynamicObject, Object[]> from) {
        if (row.containsProperty(path)) {
            return row.get(path);
        }
        List<Object> vs = QFilter.values((DynamicObject) from.get(row)[0], path, (Map<String, DynamicObject>) from.get(row)[1]);
        return QFilter.plain(vs.isEmpty() ? null : vs.get(0));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : ((Comparable) a).compareTo(b);
    }
}
