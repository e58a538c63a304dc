// Stand-in for the host platform (kd.bos): a field of an entity type, read from the form metadata
// files; it knows its field type and converts a value given to it into that type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String fieldType;
    private String refEntity;
    private String caption;
    private Object defaultValue;
    private String control;
    private IDataEntityType parent;

    public void init(String name, String fieldType, String refEntity, String caption, Object defaultValue,
            String control, IDataEntityType parent) {
        this.name = name;
        this.fieldType = fieldType;
        this.refEntity = refEntity;
        this.caption = caption;
        this.defaultValue = defaultValue;
        this.control = control;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    /** The field type of the metadata file: text, localetext, decimal, integer, long, bigint, boolean, date, combo,
     * basedata, mulbasedata, attachment, picture, entry, or object (an entity without metadata). */
    public String getFieldType() {
        return fieldType;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public String getControlType() {
        return control;
    }

    public boolean isRef() {
        return "basedata".equals(fieldType);
    }

    public boolean isCollection() {
        return "entry".equals(fieldType) || "mulbasedata".equals(fieldType) || "attachment".equals(fieldType);
    }

    /** The value an unset field reads as (a date's default "today": this day's start). */
    public Object newDefault(DynamicObject owner) {
        if (defaultValue != null) {
            return convert("today".equals(defaultValue) ? new SimpleDateFormat("yyyy-MM-dd").format(new Date()) : defaultValue);
        }
        switch (fieldType) {
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
            case "bigint":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
            case "picture":
                return "";
            case "entry":
            case "mulbasedata":
            case "attachment":
                return new DynamicObjectCollection(owner, this);
            default:
                return null;
        }
    }

    /** Converts a value given to this field into the field's type (a basedata pk is loaded from the store). */
    public Object convert(Object v) {
        if (v == null) {
            // a decimal field set to null holds 0, as it reads unset
            return "decimal".equals(fieldType) ? BigDecimal.ZERO : null;
        }
        switch (fieldType) {
            case "text":
            case "combo":
            case "picture":
                return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : String.valueOf(v);
            case "localetext":
                return v instanceof OrmLocaleValue ? v : new OrmLocaleValue(v.toString());
            case "decimal":
                return toDecimal(v);
            case "integer":
                return toDecimal(v).intValue();
            case "long":
            case "bigint":
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : (Object) toDecimal(v).longValue();
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "basedata":
                if (v instanceof DynamicObject) {
                    return v;
                }
                if ("".equals(v) || Long.valueOf(0L).equals(v) || Integer.valueOf(0).equals(v)) {
                    return null;
                }
                return Store.get().loadRef(refEntity, v);
            default:
                return v;
        }
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    /** A boolean, "1" or "true" (any case) is true; anything else, null too, false. */
    public static boolean toBoolean(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    /** A collection value given to a collection field: the ids (or objects) of a multi-basedata field. */
    public void fillCollection(DynamicObjectCollection coll, Object v) {
        // the items are taken before the clear: the value may be this same collection
        Collection<?> items = v == null ? java.util.Collections.emptyList() : v instanceof Collection ? new java.util.ArrayList<>((Collection<?>) v)
                : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : java.util.Collections.singleton(v);
        coll.clear();
        for (Object item : items) {
            if (item instanceof DynamicObject && "entry".equals(fieldType)) {
                coll.add((DynamicObject) item);
            } else {
                DynamicObject row = coll.addNew();
                DynamicObject ref = item instanceof DynamicObject ? (DynamicObject) item : Store.get().loadRef(refEntity, item);
                if (ref != null && ref.getDataEntityType().getFields().containsKey("fbasedataid")) {
                    ref = ref.getDynamicObject("fbasedataid");
                }
                row.set("fbasedataid", ref);
            }
        }
    }
}
