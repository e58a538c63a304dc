// Stand-in for the host platform (kd.bos): the start. It plays the platform's part for one user: loads
// a data file into the store, then runs a script of user actions (one a line, '#' comments) on forms
// and prints, after each line, what the views did; a form of the app with plug-ins that a plug-in shows opens as
// the current form until it closes. See README.md for the commands.
package kd.bos.host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.list.ListShowParameter;

/**
 * Plays a script against a stack of form views, where the top view is the current form, and
 * remembers how many events of each view it has already printed. Each line is echoed and then
 * dispatched on its first word, and any command not handled here goes to Commands.run. After the
 * command, new events are flushed, current form first. Then every form the acting view showed
 * during that line opens on the stack, but only if its metadata exists and lists plug-ins. A
 * runtime exception is printed rather than thrown, so the script goes on to the next line. Closed
 * views are popped from the top afterwards. Data handed back to a parent turns JSON integers into
 * Long values, and turns an array into selected list rows.
 */
public class Runner {
    private final PrintStream out;
    private final List<FormView> stack = new ArrayList<>();
    private final Map<FormView, Integer> printed = new LinkedHashMap<>();

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: Runner DATA.json SCRIPT.txt");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        Runner runner = new Runner(out);
        runner.loadData(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            runner.run(line);
        }
    }

    public void loadData(String json) {
        Host.reset();
        Store.get().loadData(JSON.parseObject(json));
    }

    public FormView current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Runs one script line and prints what the views did. */
    public void run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        out.println("> " + trimmed);
        FormView acting = current();
        int shown = acting == null ? 0 : acting.shownForms().size();
        try {
            execute(trimmed);
            flush();
            // a form of this app with plug-ins that the line showed opens as the current form; the others wait for `return`
            List<FormShowParameter> opened = acting == null ? new ArrayList<>()
                    : new ArrayList<>(acting.shownForms().subList(shown, acting.shownForms().size()));
            for (FormShowParameter p : opened) {
                if (Meta.exists(p.getFormId()) && !Meta.get(p.getFormId()).getPlugins().isEmpty()) {
                    push(Host.show(p));
                    out.println("  opened " + p.getFormId() + " (" + current().getPageId() + " from " + p.getParentPageId()
                            + "): the next lines act in it");
                }
            }
        } catch (RuntimeException e) {
            out.println("  exception: " + e);
        }
        flush();
        while (current() != null && current().isClosed()) {
            stack.remove(stack.size() - 1);
        }
    }

    /** Prints what the views did since the last line: the current form first, then the others (as "[form] ..."). */
    private void flush() {
        List<FormView> views = new ArrayList<>(printed.keySet());
        if (views.remove(current())) {
            views.add(0, current());
        }
        for (FormView v : views) {
            List<String> events = v.events();
            for (int i = printed.get(v); i < events.size(); i++) {
                out.println("  " + (v == current() ? "" : "[" + v.getEntityId() + "] ") + events.get(i));
            }
            printed.put(v, events.size());
        }
    }

    private void push(FormView view) {
        stack.add(view);
        printed.put(view, 0);
    }

    private void execute(String line) {
        String[] w = line.split("\\s+", 2);
        String cmd = w[0];
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        FormView view = current();
        switch (cmd) {
            case "open":
                Map<String, Object> params = new LinkedHashMap<>();
                for (int i = 1; i < a.length; i++) {
                    int eq = a[i].indexOf('=');
                    String pv = a[i].substring(eq + 1);
                    // a value in [...] or {...} is JSON (a list or map parameter, as a parent form passes it)
                    params.put(a[i].substring(0, eq), pv.startsWith("[") || pv.startsWith("{") ? JSON.parse(pv) : pv);
                }
                if ("bos_list".equals(a[0])) {
                    push(Host.openList(String.valueOf(params.remove("billFormId")), params));
                } else {
                    push(Host.open(a[0], params));
                }
                break;
            case "edit":
                push(Host.edit(a[0], Store.keyOf(a[1])));
                break;
            case "copy":
                push(Host.copy(a[0], Store.keyOf(a[1])));
                break;
            case "set":
                String[] s = rest.split("\\s+", 2);
                String value = s.length > 1 ? s[1] : null;
                Integer row = null;
                if (value != null && value.matches(".*\\s\\d+$") && !value.startsWith("\"")) {
                    row = Integer.valueOf(value.substring(value.lastIndexOf(' ') + 1));
                    value = value.substring(0, value.lastIndexOf(' '));
                }
                if (value != null && value.startsWith("\"")) {
                    int end = value.lastIndexOf('"');
                    String tail = value.substring(end + 1).trim();
                    row = tail.isEmpty() ? row : Integer.valueOf(tail);
                    value = value.substring(1, end);
                }
                Object v = "null".equals(value) ? null : value;
                if (row == null) {
                    view.getModel().setValue(s[0], v);
                } else {
                    // typing into a row's cell makes that row the entry's current row
                    view.getModel().setEntryCurrentRowIndex(((DynamicProperty) view.getEntityType().findProperty(s[0])).getParent().getName(), row);
                    view.getModel().setValue(s[0], v, row);
                }
                break;
            case "addrow":
                out.println("  row " + view.getModel().createNewEntryRow(a[0]) + " added");
                break;
            case "delrow":
                view.getModel().deleteEntryRow(a[0], Integer.parseInt(a[1]));
                break;
            case "focus":
                // focus ENTRY ROW[,ROW...] [FIELD]: the first row has the focus, the others are selected too
                int[] rows = java.util.Arrays.stream(a[1].split(",")).mapToInt(Integer::parseInt).toArray();
                view.getModel().setEntryCurrentRowIndex(a[0], rows[0]);
                ((EntryGrid) view.getControl(a[0])).focus(rows[0], a.length > 2 ? a[2] : null, java.util.Arrays.copyOfRange(rows, 1, rows.length));
                break;
            case "click":
                control(view, a[0]).fireClick();
                break;
            case "item":
                Toolbar bar = toolbarOf(view, a[0]);
                if (bar == null) {
                    throw new IllegalArgumentException("no toolbar has item " + a[0]);
                }
                if (!bar.fireItemClick(a[0])) {
                    out.println("  item " + a[0] + " cancelled");
                }
                break;
            case "f7":
                f7(view, a);
                break;
            case "op":
                // op KEY [k=v ...]: the operation's option variables (as the item's operation parameters give them)
                kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
                for (int i = 1; i < a.length; i++) {
                    option.setVariableValue(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
                }
                view.invokeOperation(a[0], option);
                break;
            case "answer":
                view.answer(a[0], "yes".equalsIgnoreCase(a[1]));
                break;
            case "return":
                String[] r = rest.split("\\s+", 2);
                view.childClosed(r[0], r.length > 1 ? returnData(JSON.parse(r[1])) : null);
                break;
            case "import":
                String form = rest.startsWith("{") ? view.getEntityId() : a[0];
                String json = rest.startsWith("{") ? rest : rest.substring(a[0].length()).trim();
                FormView imported = Host.importRow(form, JSON.parseObject(json));
                printed.put(imported, 0);
                if (!Long.valueOf(0L).equals(imported.getModel().getDataEntity().getPkValue())) {
                    out.println("  imported: " + Host.json(imported.getModel().getDataEntity()));
                }
                break;
            case "link":
                DynamicProperty p = (DynamicProperty) view.getEntityType().findProperty(a[0]);
                ((EntryGrid) view.getControl(p.getParent().getName())).fireHyperLinkClick(a[0], Integer.parseInt(a[1]));
                break;
            case "show":
                out.println("  " + Host.json(view.getModel().getDataEntity()));
                break;
            default:
                Commands.run(this, view, cmd, rest, out);
        }
    }

    private static Control control(FormView view, String key) {
        Control c = view.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("form " + view.getEntityId() + " has no control " + key);
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    private static Toolbar toolbarOf(FormView view, String item) {
        for (Map.Entry<String, Map<String, Object>> c : view.getEntityType().getControls().entrySet()) {
            Object items = c.getValue().get("items");
            if ("toolbar".equals(c.getValue().get("type")) && items instanceof List && ((List<Object>) items).contains(item)) {
                return view.getControl(c.getKey());
            }
        }
        return null;
    }

    private void f7(FormView view, String[] a) {
        DynamicProperty p = (DynamicProperty) view.getEntityType().findProperty(a[0]);
        int row = -1;
        if (p.getParent() != view.getEntityType()) {
            row = a.length > 1 ? Integer.parseInt(a[1]) : view.getModel().getEntryCurrentRowIndex(p.getParent().getName());
            view.getModel().setEntryCurrentRowIndex(p.getParent().getName(), row);
        }
        BeforeF7SelectEvent e = ((BasedataEdit) control(view, a[0])).fireBeforeF7Select(row);
        if (e.isCancel()) {
            out.println("  f7 " + a[0] + ": cancelled");
        } else {
            ListShowParameter lookup = (ListShowParameter) e.getFormShowParameter();
            out.println("  f7 " + a[0] + ": " + lookup.getListFilterParameter() + " params " + lookup.getCustomParams());
        }
    }

    /** Data a child form hands back: an object as a HashMap, an array as the chosen list rows. */
    static Object returnData(Object json) {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                Object v = e.getValue();
                map.put(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : (JSONArray) json) {
                rows.add(new ListSelectedRow(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk));
            }
            return rows;
        }
        return json;
    }
}
