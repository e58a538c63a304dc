// Stand-in for another app's helper (kd.mpscmm): values of a bill's fields as display text (base data
// by name, else number; decimals plain; dates yyyy-MM-dd). A path walks through base data ("a.b").
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public final class DynamicObjectHelper {
    private DynamicObjectHelper() {
    }

    public static Object getValue4Head(DynamicObject bill, String fieldKey, boolean format) {
        return text(value(bill, fieldKey));
    }

    /** One String[] per row of the entry (null when the bill has no such entry). */
    public static List<Object[]> getValue4Entry(DynamicObject bill, String entryKey, List<String> fields, boolean format) {
        Object rows = value(bill, entryKey);
        if (!(rows instanceof DynamicObjectCollection)) {
            return null;
        }
        List<Object[]> out = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) rows) {
            String[] values = new String[fields.size()];
            for (int i = 0; i < values.length; i++) {
                String v = text(value(row, fields.get(i)));
                values[i] = v == null ? "" : v;
            }
            out.add(values);
        }
        return out;
    }

    private static Object value(DynamicObject obj, String path) {
        Object v = obj;
        for (String key : path.split("\\.")) {
            if (!(v instanceof DynamicObject) || ((DynamicObject) v).getDataEntityType().getFields().get(key) == null) {
                return null;
            }
            v = ((DynamicObject) v).get(key);
        }
        return v;
    }

    private static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> texts = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                texts.add(text(row.getDataEntityType().getFields().containsKey("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return String.join(",", texts);
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            String name = o.getDataEntityType().getFields().containsKey("name") ? text(o.get("name")) : null;
            String number = o.getDataEntityType().getFields().containsKey("number") ? text(o.get("number")) : null;
            return name != null && !name.isEmpty() ? name : number != null && !number.isEmpty() ? number : String.valueOf(o.getPkValue());
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return v.toString();
    }
}
