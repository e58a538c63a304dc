/*
 * Filters the F7 lookups on a record scheme's entry rows and keeps each row's rule, perform bill
 * and record bill consistent. The rule lookup shows only rules for the row's perform bill. The
 * perform-bill lookup hides bills already used on any row. Picking a rule copies that rule's
 * record bill onto the row, and changing the perform bill clears both the rule and the record
 * bill.
 */
package kd.scmc.conm.formplugin.basedata;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.conm.utils.CommonUtils;

/**
 * @Description 登记方案单据插件
 */
public class RecordSchemePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    private static final String RECORDRULE = "recordrule";
    private static final String PERFORMBILL = "performbill";
    private static final String RECORDBILL = "recordbill";
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Listeners are added only when the controls exist on the form, so a layout without either
     * field does not fail here.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        BasedataEdit recordRule = this.getControl(RECORDRULE);
        BasedataEdit performBill = this.getControl(PERFORMBILL);
        if (recordRule!=null) {
            recordRule.addBeforeF7SelectListener(this);
        }
        if (performBill!=null) {
            performBill.addBeforeF7SelectListener(this);
        }
    }


    /**
     *弹出表单事件监听
     * @param e 弹出表单监听类
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        switch (name){
            case RECORDRULE:
                // Reads the perform bill from the current entry row, which is the row whose rule
                // lookup is being opened.
                int index = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                DynamicObject performBill = (DynamicObject) getModel().getValue(PERFORMBILL, index);
                if (!CommonUtils.isNull(performBill)){
                    // Limits the rule list to rules whose perform bill equals this row's. Without
                    // a perform bill, the lookup is cancelled with a tip.
                    QFilter filter = new QFilter(PERFORMBILL, "=", performBill.getPkValue());
                    ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
                }else {
                    getView().showTipNotification(ResManager.loadKDString("请填写履行单据。", "RecordSchemePlugin_0", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            case PERFORMBILL:
                // Collects the perform bills of every row, including the current one, and skips
                // rows where it is empty.
                Object[] pks = getModel().getEntryEntity(ENTRYENTITY).stream().filter(entity->entity.getDynamicObject(PERFORMBILL) != null).map(entity->entity.getDynamicObject(PERFORMBILL).getPkValue()).toArray();
                if(pks.length>0){
                    // Adds a "not in" filter only when at least one bill was found, so the same
                    // perform bill cannot be picked on two rows.
                    QFilter pkFilter = new QFilter("id", "not in", pks);
                    ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(pkFilter);
                }

                break;
            default:
                break;
        }
    }

    /**
     * 属性修改监听事件
     *
     * @param e 属性修改事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();

        for (ChangeData changeData : valueSet) {
            if (CommonUtils.isRealChanged(changeData)) {
                Object newValue = changeData.getNewValue();
                int rowIndex = changeData.getRowIndex();
                switch (fieldName) {
                    case RECORDRULE:
                        // Clearing the rule clears the record bill on the changed row.
                        if (CommonUtils.isNull(newValue)){
                            getModel().setValue(RECORDBILL, null, rowIndex);
                        }else {
                            DynamicObject recordRule = (DynamicObject) newValue;
                            // Reloads the rule through the cache by its primary key so that its
                            // record bill is available, then writes that bill's primary key to the
                            // record bill of the changed row.
                            Map<Object, DynamicObject> recordRuleMap = BusinessDataServiceHelper.loadFromCache(new Object[]{recordRule.getPkValue()}, recordRule.getDynamicObjectType().getName());
                            recordRule = recordRuleMap.get(recordRule.getPkValue());
                            getModel().setValue(RECORDBILL, recordRule.getDynamicObject(RECORDBILL).getPkValue(), rowIndex);
                        }
                        break;
                    case PERFORMBILL:
                        // Changing or clearing the perform bill makes the row's rule and record
                        // bill stale, so both are cleared.
                        getModel().setValue(RECORDBILL, null, rowIndex);
                        getModel().setValue(RECORDRULE, null, rowIndex);
                        break;
                    default:
                        break;
                }
            }
        }
    }


}
