// Stand-in for the host platform (kd.bos): the data model of an open form. setValue converts and
// stores the value and raises propertyChanged on every plug-in of the form; adding and deleting rows
// raise their events.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * Holds one record of a form's entity and each entry's current row, which defaults to 0. Header
 * fields live on the record, entry fields on rows of their entry, and a sub-entry's rows come from
 * the current row of its parent entry. setValue raises propertyChanged only when no beginInit is
 * open and the stored value really differs, comparing base data by primary key and decimals by
 * compareTo, so 1.0 and 1.00 count as the same. Adding and deleting rows raise their events.
 */
public class FormModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private int init;
    private boolean changed;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    public void createNewData() {
        data = new DynamicObject(type);
        changed = false;
    }

    public void load(DynamicObject obj) {
        data = obj;
        changed = false;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private DynamicProperty prop(String key) {
        DynamicProperty p = (DynamicProperty) type.findProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
        }
        return p;
    }

    private boolean isHeader(DynamicProperty p) {
        return p.getParent() == type;
    }

    /** The rows of an entry (of the current row of its parent entry, for a sub-entry). */
    private DynamicObjectCollection rows(String entryKey) {
        EntityType entry = type.getAllEntities().get(entryKey);
        if (entry == null || entry == type) {
            throw new IllegalArgumentException("form " + type.getName() + " has no entry " + entryKey);
        }
        EntityType parent = entry.getParent();
        if (parent == type) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parentRows = rows(parent.getName());
        int row = getEntryCurrentRowIndex(parent.getName());
        // A parent current row past the end gives a new collection that is not part of the record,
        // so rows added to it are not kept.
        return row < parentRows.size() ? parentRows.get(row).getDynamicObjectCollection(entryKey) : new DynamicObjectCollection(entry);
    }

    private DynamicObject owner(DynamicProperty p, int row) {
        if (isHeader(p)) {
            return data;
        }
        DynamicObjectCollection rows = rows(p.getParent().getName());
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        if (type.getAllEntities().containsKey(key) && !type.getName().equals(key)) {
            return rows(key);
        }
        DynamicProperty p = prop(key);
        return getValue(key, isHeader(p) ? 0 : getEntryCurrentRowIndex(p.getParent().getName()));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(prop(key), row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty p = prop(key);
        setValue(key, value, isHeader(p) ? 0 : getEntryCurrentRowIndex(p.getParent().getName()));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty p = prop(key);
        DynamicObject owner = owner(p, row);
        if (owner == null) {
            throw new IndexOutOfBoundsException("row " + row + " of " + p.getParent().getName());
        }
        Object old = owner.get(key);
        owner.set(key, value);
        Object now = owner.get(key);
        changed = true;
        if (init == 0 && !same(old, now)) {
            PropertyChangedArgs e = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(row, owner, old, now)});
            view.fire(plugin -> plugin.propertyChanged(e));
        }
    }

    static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public Object getProperty(String key) {
        return type.findProperty(key);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows.size();
            added[i] = new RowDataEntity(indexes[i], rows.addNew());
        }
        changed = true;
        // A count of 0 adds nothing, leaves the current row as it was and raises no event.
        if (count > 0) {
            setEntryCurrentRowIndex(entryKey, indexes[count - 1]);
            fireAdded(entryKey, added);
        }
        return indexes;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        DynamicObject added = new DynamicObject(rows.getDynamicObjectType());
        rows.add(Math.min(row, rows.size()), added);
        changed = true;
        setEntryCurrentRowIndex(entryKey, row);
        fireAdded(entryKey, new RowDataEntity[] {new RowDataEntity(row, added)});
        return row;
    }

    private void fireAdded(String entryKey, RowDataEntity[] added) {
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(entryProp(entryKey), added);
        view.fire(plugin -> plugin.afterAddRow(e));
    }

    private EntryProp entryProp(String entryKey) {
        return (EntryProp) type.getAllEntities().get(entryKey).getParent().getFields().get(entryKey);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        rows.remove(row);
        // The seq field is renumbered from 1 after the removal, so deleting the middle one of
        // three rows leaves seq values 1 and 2.
        renumber(rows);
        changed = true;
        AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs(entryProp(entryKey));
        view.fire(plugin -> plugin.afterDeleteRow(e));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
        changed = true;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        // endInit never goes below zero, so an extra endInit does not throw off later beginInit
        // and endInit pairs.
        init = Math.max(0, init - 1);
    }
}
