// Stand-in for the host platform (kd.bos): a query condition, evaluated for real against the in-memory
// store (=, <>, !=, >, <, >=, <=, in, not in, like, is null, is not null; and/or; dotted paths that go
// through base data and entries, and "x_id" for the id of base data x).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Conditions are checked here in memory, one stored record at a time, through test and testAll.
 * The platform's QFilter instead becomes part of an SQL statement that the database runs.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this.property = property;
        this.cp = compareOp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter f) {
        nests.add(new Object[] {"AND", f});
        return this;
    }

    public QFilter or(QFilter f) {
        nests.add(new Object[] {"OR", f});
        return this;
    }

    public QFilter or(String property, String compareOp, Object value) {
        return or(new QFilter(property, compareOp, value));
    }

    /** The host's part: the properties this filter and its nested filters test. */
    public List<String> allProperties() {
        List<String> out = new ArrayList<>();
        out.add(property);
        for (Object[] nest : nests) {
            out.addAll(((QFilter) nest[1]).allProperties());
        }
        return out;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Evaluates the condition on a data object; rows gives the entry row to use for an entry's fields. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> rows) {
        boolean result = testOwn(obj, rows);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj, rows);
            result = "AND".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject obj, Map<String, DynamicObject> rows) {
        List<Object> found = values(obj, property, rows);
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object v : found) {
            boolean hit = compare(v);
            if (negative && !hit) {
                return false;
            }
            if (!negative && hit) {
                return true;
            }
        }
        return negative;
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return items().stream().anyMatch(i -> same(v, i));
            case "not in":
                return items().stream().noneMatch(i -> same(v, i));
            case "like":
                return v != null && like(v.toString(), String.valueOf(value));
            case "not like":
                return v == null || !like(v.toString(), String.valueOf(value));
            case "is null":
                return isEmpty(v);
            case "is not null":
                return !isEmpty(v);
            case ">":
                return order(v) > 0;
            case "<":
                return order(v) < 0;
            case ">=":
                return order(v) >= 0;
            case "<=":
                return order(v) <= 0;
            default:
                throw new IllegalArgumentException("compare operator " + cp);
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) {
                l.add(x);
            }
            return l;
        }
        return Collections.singletonList(value);
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && new BigDecimal(v.toString()).signum() == 0);
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return s.matches(re.toString());
    }

    private int order(Object v) {
        if (v instanceof java.util.Date && value instanceof java.util.Date) {
            return ((java.util.Date) v).compareTo((java.util.Date) value);
        }
        BigDecimal a = number(v);
        BigDecimal b = number(value);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return String.valueOf(plain(v)).compareTo(String.valueOf(plain(value)));
    }

    /** A value as compared: base data by its id, a localized text by its text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        v = plain(v);
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        // an empty base data field is stored as id 0
        if (a == null && number(b) != null) {
            a = 0L;
        } else if (b == null && number(a) != null) {
            b = 0L;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicProperty.toBoolean(a) == DynamicProperty.toBoolean(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return String.valueOf(a == null ? "" : a).equals(String.valueOf(b == null ? "" : b));
    }

    /** The values a dotted path reaches: it fans out over entries and multi-basedata rows. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        List<Object> current = new ArrayList<>();
        String[] parts = path.trim().split("\\.");
        int start = 0;
        if (rows != null && rows.containsKey(parts[0])) {
            current.add(rows.get(parts[0]));
            start = 1;
        } else {
            current.add(obj);
        }
        for (int i = start; i < parts.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) o) {
                        next.add(row.get(parts[i]));
                    }
                } else if (o instanceof DynamicObject) {
                    next.add(((DynamicObject) o).get(parts[i]));
                }
            }
            current = next;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : current) {
            if (o instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) o) {
                    out.add(row.getDataEntityType().getProperty("fbasedataid") != null ? row.get("fbasedataid") : row);
                }
            } else {
                out.add(o);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.contains("null")) {
            sb.append(' ').append(value instanceof Collection || value instanceof Object[] ? items() : plain(value) instanceof String ? "'" + value + "'" : plain(value));
        }
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
