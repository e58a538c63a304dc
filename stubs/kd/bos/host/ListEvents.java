// Stand-in for the host platform (kd.bos): the events a list raises when it opens (pre-open, filters,
// data provider), and the rows it then shows from the store.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

final class ListEvents {
    private ListEvents() {
    }

    static void open(FormView view, ListShowParameter parameter) {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        for (AbstractFormPlugin p : view.plugins()) {
            if (p instanceof AbstractListPlugin) {
                plugins.add((AbstractListPlugin) p);
            }
        }
        for (AbstractListPlugin p : plugins) {
            p.preOpenForm(new PreOpenFormEventArgs(view, parameter));
        }
        view.log("open list " + parameter);
        List<QFilter> filters = new ArrayList<>();
        BillList list = new BillList(parameter.getBillFormId());
        list.init("billlistap", view);
        for (AbstractListPlugin p : plugins) {
            p.setFilter(new SetFilterEvent(list, filters, null));
        }
        view.log("list filters: " + filters);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
        args.setListDataProvider(new ListDataProvider());
        for (AbstractListPlugin p : plugins) {
            p.beforeCreateListDataProvider(args);
        }
        view.log("list select-all fetches " + (args.getListDataProvider().onlyPK4SelectedAllRows() ? "primary keys only" : "full rows"));
        // The platform's list loads its rows through the data provider that plug-ins may replace;
        // this stub only asks the provider about select-all, queries the store with the filters
        // directly and just logs the ids.
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.get().query(parameter.getBillFormId(), filters.toArray(new QFilter[0]))) {
            ids.add(row.getPkValue());
        }
        view.log("list rows: " + ids);
    }
}
