// Stand-in for the host platform (kd.bos): the view of an open form. It holds the form's plug-ins (as
// its metadata lists them) and records what it shows: notifications, confirms, forms shown, locks,
// visibility, data returned to the parent, close (which hands that data to the showing page's close callback).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WebOffice;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    private static final Map<String, Supplier<Control>> CONTROLS = new HashMap<>();

    static {
        CONTROLS.put("button", Button::new);
        CONTROLS.put("toolbar", Toolbar::new);
        CONTROLS.put("entrygrid", EntryGrid::new);
        CONTROLS.put("attachmentpanel", AttachmentPanel::new);
        CONTROLS.put("weboffice", WebOffice::new);
        CONTROLS.put("treeview", TreeView::new);
        CONTROLS.put("search", Search::new);
    }

    private final String pageId;
    private final MainEntityType type;
    private final FormShowParameter parameter;
    private final FormModel model;
    private final IPageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, CloseCallBack> closeCallBacks = new HashMap<>();
    private final Map<String, ConfirmCallBackListener> confirms = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private Object returnedData;
    private boolean closed;

    public FormView(String pageId, MainEntityType type, FormShowParameter parameter) {
        this.pageId = pageId;
        this.type = type;
        this.parameter = parameter;
        this.model = new FormModel(type, this);
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    /** What the view did, in order, since the form opened. */
    public List<String> events() {
        return events;
    }

    public void log(String event) {
        events.add(event);
    }

    public List<FormShowParameter> shownForms() {
        return shownForms;
    }

    public Object returnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnable(String key) {
        return enable.get(key);
    }

    public MainEntityType getEntityType() {
        return type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            if (c == null) {
                return null;
            }
            c.init(key, this);
            controls.put(key, c);
        }
        return (T) c;
    }

    public List<Control> createdControls() {
        return new ArrayList<>(controls.values());
    }

    private Control newControl(String key) {
        Map<String, Object> declared = type.getControls().get(key);
        if (declared != null) {
            return CONTROLS.getOrDefault(String.valueOf(declared.get("type")), Control::new).get();
        }
        if (type.getAllEntities().containsKey(key) && !type.getName().equals(key)) {
            return new EntryGrid();
        }
        DynamicProperty p = (DynamicProperty) type.findProperty(key);
        if (p == null) {
            return null;
        }
        FieldEdit edit;
        if ("basedata".equals(p.getFieldType()) || "mulbasedata".equals(p.getFieldType())) {
            edit = new BasedataEdit();
        } else if ("decimal".equals(p.getFieldType())) {
            edit = "qty".equals(p.getControlType()) ? new QtyEdit() : new AmountEdit();
        } else {
            edit = new FieldEdit();
        }
        edit.setProperty(p);
        return edit;
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    /**
     * The requested type is ignored: every call gets a new client view proxy for this view,
     * whereas the platform's view gives the service of the type asked for.
     */
    @Override
    public Object getService(Class<?> serviceType) {
        return new kd.bos.mvc.form.ClientViewProxy(this);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        Map<String, Object> declared = type.getOperations().get(operateKey);
        String opType = declared == null ? "donothing" : String.valueOf(declared.get("type"));
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            log("operation " + operateKey + ": cancelled");
            return new OperationResult(false, "cancelled");
        }
        OperationResult result = Host.execute(this, opType, declared);
        log("operation " + operateKey + ": " + (result.isSuccess() ? "success" : "failed " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
        log("return to parent: " + Host.json(data));
    }

    @Override
    public void close() {
        closed = true;
        log("close");
        // a form shown by a page hands its returned data to that page's close callback
        FormView parent = Host.view(parameter.getParentPageId());
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.childClosed(parameter.getCloseCallBack().getActionId(), returnedData);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enable.put(k, value);
        }
        log("enable " + value + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enable.put(k + "#" + row, value);
        }
        log("enable " + value + " row " + row + ": " + String.join(",", keys));
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
        log("visible " + value + ": " + String.join(",", keys));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    /**
     * Nothing is shown. This stub only keeps the listener under its callback id and logs the
     * message, ignoring options and types, unlike the platform, which opens a confirm box on the
     * client. The answer arrives only when the runner calls answer.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirms.put(listener.getCallBackId(), listener);
        log("confirm [" + listener.getCallBackId() + "]: " + msg);
    }

    /**
     * This message and the notifications below are only logged here, where the platform shows them
     * to the user on the client.
     */
    @Override
    public void showMessage(String msg) {
        log("message: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        log("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        log("success: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        log("tip: " + msg);
    }

    @Override
    public void showForm(FormShowParameter shown) {
        if (shown.getParentPageId() == null) {
            shown.setParentPageId(pageId);
        }
        shownForms.add(shown);
        if (shown.getCloseCallBack() != null) {
            closeCallBacks.put(shown.getCloseCallBack().getActionId(), shown.getCloseCallBack());
        }
        log("show form: " + shown);
    }

    /**
     * Both updateView overloads do nothing in this stub, unlike the platform, which refreshes the
     * control, or its row, on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /** The host's part: the user answers a confirm. */
    public void answer(String callBackId, boolean yes) {
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        for (AbstractFormPlugin p : targets(listener == null ? null : listener.getPlugin(), null)) {
            p.confirmCallBack(e);
        }
    }

    /** The host's part: a form shown by this one closes and hands back data. */
    public void childClosed(String actionId, Object data) {
        CloseCallBack cb = closeCallBacks.remove(actionId);
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
        for (AbstractFormPlugin p : targets(cb == null ? null : cb.getPlugin(), cb == null ? null : cb.getClassName())) {
            p.closedCallBack(e);
        }
    }

    private List<AbstractFormPlugin> targets(Object plugin, String className) {
        if (plugin instanceof AbstractFormPlugin) {
            return Arrays.asList((AbstractFormPlugin) plugin);
        }
        List<AbstractFormPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (className == null || p.getClass().getName().equals(className)) {
                out.add(p);
            }
        }
        return out;
    }

    /** The host's part: raises an event on each plug-in of the form, in their order. */
    void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** The host's part: creates the plug-ins the metadata lists and lets them register their listeners. */
    void attach(List<String> pluginClasses) {
        for (String cls : pluginClasses) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + cls + " of " + type.getName(), e);
            }
        }
        fire(p -> p.registerListener(new EventObject(this)));
    }
}
