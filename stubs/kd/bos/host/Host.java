// Stand-in for the host platform (kd.bos): what the platform does when a user works in a form. It opens
// forms with the plug-ins their metadata lists and raises their events in the platform's order, runs
// operations (save/submit/audit write the store) and imports. Used by the Runner and by the tests.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;

public final class Host {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static int pages;

    private Host() {
    }

    public static synchronized void reset() {
        VIEWS.clear();
        pages = 0;
        Store.get().clear();
        FileFolder.clear();
    }

    public static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    private static FormView newView(String formId, FormShowParameter parameter) {
        MainEntityType type = Meta.get(formId);
        parameter.setFormId(formId);
        if (parameter.getAppId() == null) {
            parameter.setAppId(type.getAppId());
        }
        FormView view = new FormView("page" + (++pages), type, parameter);
        VIEWS.put(view.getPageId(), view);
        return view;
    }

    private static List<String> formPlugins(MainEntityType type) {
        List<String> all = new ArrayList<>(type.getPlugins());
        all.addAll(type.getImportPlugins());
        return all;
    }

    /** Opens a form on new data, with custom parameters. */
    public static FormView open(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().putAll(params);
        return show(parameter);
    }

    /** Opens on new data a form that a page showed, with the parameter it set (custom parameters, parent page). */
    public static FormView show(FormShowParameter parameter) {
        FormView view = newView(parameter.getFormId(), parameter);
        view.attach(formPlugins(view.getEntityType()));
        view.getModel().createNewData();
        view.fire(p -> p.afterCreateNewData(new EventObject(view)));
        bind(view);
        view.getModel().setDataChanged(false);
        return view;
    }

    /** Opens a form on an existing record of the store. */
    public static FormView edit(String formId, Object pk) {
        FormShowParameter parameter = new kd.bos.bill.BillShowParameter();
        ((kd.bos.bill.BillShowParameter) parameter).setPkId(pk);
        FormView view = newView(formId, parameter);
        DynamicObject data = stored(formId, pk);
        view.attach(formPlugins(view.getEntityType()));
        view.getModel().load(data);
        bind(view);
        return view;
    }

    private static DynamicObject stored(String formId, Object pk) {
        DynamicObject data = Store.get().loadRef(formId, pk);
        if (data == null) {
            throw new IllegalArgumentException("no " + formId + " with id " + pk);
        }
        return data;
    }

    private static void bind(FormView view) {
        view.fire(p -> p.beforeBindData(new EventObject(view)));
        view.fire(p -> p.afterBindData(new EventObject(view)));
        for (Control c : view.createdControls()) {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).fireBindData();
            }
        }
    }

    /** Opens the list of a bill with the list plug-ins of its metadata (open bos_list billFormId=...). */
    public static FormView openList(String billFormId, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getCustomParams().putAll(params);
        // lookup=true opens the list as an F7 lookup
        parameter.setLookUp("true".equals(String.valueOf(parameter.getCustomParams().remove("lookup"))));
        FormView view = newView(billFormId, parameter);
        view.attach(view.getEntityType().getListPlugins());
        ListEvents.open(view, parameter);
        return view;
    }

    /** Runs an operation's own work: save, submit and audit write the store; refresh reloads the bill; deleteentry deletes
     * the selected rows of its entry. */
    static OperationResult execute(FormView view, String opType, Map<String, Object> declared) {
        DynamicObject data = view.getModel().getDataEntity();
        boolean hasStatus = data.getDataEntityType().getProperty("billstatus") != null;
        switch (opType) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
                if (hasStatus) {
                    String status = "submit".equals(opType) ? "B" : "audit".equals(opType) ? "C" : "unaudit".equals(opType) ? "A" : null;
                    if (status != null) {
                        data.set("billstatus", status);
                    } else if (data.getString("billstatus") == null || data.getString("billstatus").isEmpty()) {
                        data.set("billstatus", "A");
                    }
                }
                Store.get().put(data);
                data.getDataEntityState().setFromDatabase(true);
                view.getModel().setDataChanged(false);
                break;
            case "delete":
                Store.get().delete(data.getDataEntityType().getName(), data.getPkValue());
                break;
            case "refresh":
                DynamicObject stored = Store.get().loadRef(data.getDataEntityType().getName(), data.getPkValue());
                if (stored != null) {
                    view.getModel().load(stored);
                    bind(view);
                }
                break;
            case "deleteentry":
                String entry = String.valueOf(declared.get("entry"));
                int[] rows = ((EntryGrid) view.getControl(entry)).getSelectRows().clone();
                java.util.Arrays.sort(rows);
                for (int i = rows.length - 1; i >= 0; i--) {
                    view.getModel().deleteEntryRow(entry, rows[i]);
                }
                break;
            default:
                // an operation without work of its own succeeds for the bill it ran on (a saved one)
                if (data.getPkValue() == null || Long.valueOf(0L).equals(data.getPkValue())) {
                    return new OperationResult(true, "");
                }
        }
        OperationResult result = new OperationResult(true, "");
        result.successPkIdList().add(data.getPkValue());
        return result;
    }

    /** Imports one row through the form's plug-ins as the platform does: init, before, fill, new data, after, save. */
    public static FormView importRow(String formId, Map<String, Object> row) {
        FormView view = newView(formId, new FormShowParameter());
        view.attach(formPlugins(view.getEntityType()));
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        FormModel model = view.getModel();
        view.fire(p -> p.initImportData(new InitImportDataEventArgs(model, rows)));
        model.createNewData();
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, row);
        view.fire(p -> p.beforeImportData(before));
        if (before.isCancel()) {
            List<String> errors = new ArrayList<>(before.getCancelMessages());
            if (before.getCancelMessage() != null) {
                errors.add(0, before.getCancelMessage());
            }
            view.log("import cancelled: " + String.join(" ", errors));
            return view;
        }
        model.beginInit();
        fill(model, model.getDataEntity(), row);
        model.endInit();
        // the new bill is built from the row's values, so its new-data event sees them (org, supplier, entries)
        view.fire(p -> p.afterCreateNewData(new EventObject(view)));
        if (before.isFireAfterImportData()) {
            view.fire(p -> p.afterImportData(new ImportDataEventArgs(model, row)));
        }
        view.invokeOperation("save");
        return view;
    }

    /** Copies a record of the store into a new form (no ids), raising afterCopyData before binding. */
    public static FormView copy(String formId, Object pk) {
        FormView view = newView(formId, new kd.bos.bill.BillShowParameter());
        DynamicObject data = stored(formId, pk);
        clearIds(data);
        view.attach(formPlugins(view.getEntityType()));
        view.getModel().load(data);
        view.fire(p -> p.afterCopyData(new EventObject(view)));
        bind(view);
        view.getModel().setDataChanged(false);
        return view;
    }

    private static void clearIds(DynamicObject o) {
        o.getDataEntityState().setFromDatabase(false);
        o.set("id", o.getParent() == null ? 0L : Store.get().newId());
        for (String k : o.getDataEntityType().getFields().keySet()) {
            if ("entry".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) o.getDataEntityType().getFields().get(k)).getFieldType())) {
                for (DynamicObject row : o.getDynamicObjectCollection(k)) {
                    clearIds(row);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void fill(FormModel model, DynamicObject target, Map<String, Object> row) {
        EntityType type = target.getDataEntityType();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            IDataEntityProperty prop = type.getFields().get(e.getKey());
            if (prop == null) {
                continue;
            }
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) prop;
            Object v = e.getValue();
            if ("entry".equals(p.getFieldType()) && v instanceof Collection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                for (Object r : (Collection<?>) v) {
                    fill(model, rows.addNew(), (Map<String, Object>) r);
                }
            } else if (p.isRef() && v instanceof Map) {
                target.set(e.getKey(), findRef(p.getRefEntity(), (Map<String, Object>) v));
            } else {
                target.set(e.getKey(), v);
            }
        }
    }

    /** A base data record named by an import value: {"number": ..., "importprop": "number"} (or id/name). */
    private static DynamicObject findRef(String entity, Map<String, Object> v) {
        String by = v.get("importprop") != null ? v.get("importprop").toString()
                : v.containsKey("id") ? "id" : v.containsKey("number") ? "number" : "name";
        List<DynamicObject> found = Store.get().query(entity,
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter(by, "=", v.get(by))});
        return found.isEmpty() ? null : found.get(0);
    }

    /** A plain value for printing: base data by number (or id), entries as lists of rows. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getDataEntityType().getFields().containsKey("fbasedataid")) {
                return plain(o.get("fbasedataid"));
            }
            if (o.getDataEntityType() instanceof MainEntityType && o.getParent() == null) {
                Object number = o.getDataEntityType().getFields().containsKey("number") ? o.get("number") : null;
                return number == null || "".equals(number) ? o.getPkValue() : number;
            }
            return toMap(o);
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                rows.add(plain(r));
            }
            return rows;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v;
    }

    /** The fields of a record that hold a value, with its entries. */
    public static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : o.getDataEntityType().getFields().keySet()) {
            if (o.containsProperty(k)) {
                out.put(k, plain(o.get(k)));
            }
        }
        return out;
    }

    public static String json(Object data) {
        if (data instanceof DynamicObject) {
            return JSON.toJSONString(toMap((DynamicObject) data));
        }
        return JSON.toJSONString(data);
    }
}
