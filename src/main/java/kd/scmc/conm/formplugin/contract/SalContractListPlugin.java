/*
 * Swaps in a list data provider whose primary-key-only behaviour for select-all depends on whether
 * the list was opened as a lookup.
 */
package kd.scmc.conm.formplugin.contract;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 销售合同列表页面插件
 */
public class SalContractListPlugin extends AbstractListPlugin {
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 非查找模式下全选行时只取主键
        args.setListDataProvider(new ListDataProvider() {
            @Override
            protected boolean isOnlyPK4SelectedAllRows() {
                // The cast requires the form to be opened with a ListShowParameter.
                ListShowParameter listShowParameter = (ListShowParameter) SalContractListPlugin.this.getView().getFormShowParameter();
                return !listShowParameter.isLookUp();
            }
        });
        super.beforeCreateListDataProvider(args);
    }
}
