/*
 * Guards and fills in the template fields of a contract change bill. The two pickers are handled
 * in order: a template can only be picked once a contract type is set, and a version only once an
 * enabled template is set. Picking a template fills in its default enabled version, and clearing
 * the template clears the version. The "officeedit" operation needs both fields set before it may
 * run. For the purchase entity with collaborative consultation ticked, it also needs an allowed
 * confirm status read from the stored record. The payment toolbar's row-modify button is passed on
 * to AmountHelper.
 */
package kd.scmc.conm.formplugin.contract;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.conm.business.helper.AmountHelper;
import kd.scmc.conm.enums.BizConfirmStatusEnum;
import kd.scmc.conm.utils.CommonUtils;

public class XContractTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering both toolbars is what routes their button clicks into itemClick below.
        this.addItemClickListeners("tbmain", "tbpayentry");
        // Either picker may be missing from the layout, hence the null checks; this one listener
        // serves both pickers, and beforeF7Select tells them apart by property name.
        BasedataEdit templateEdit = this.getView().getControl("xtemplate");
        if (templateEdit != null)
            templateEdit.addBeforeF7SelectListener(this);
        BasedataEdit templateversion = this.getView().getControl("xtemplateversion");
        if (templateversion != null)
            templateversion.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "modifyrow_pay":
                // Only "modifyrow_pay" has an action; the amount plan work is left to
                // AmountHelper, which gets the current view.
                AmountHelper.getAmountPlan(getView());
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate to read the operation key; only "officeedit" is
        // checked, and every other operation runs unchecked.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        String dataEntityName = this.getModel().getDataEntityType().getName();
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        switch (key) {
            case "officeedit":
                // The confirm-status check runs only for the entity named "conm_xpurcontract" with
                // "iscollaconsult" true; any other entity, or an unticked flag, goes straight to
                // the template checks.
                if ("conm_xpurcontract".equalsIgnoreCase(dataEntityName)) {
                    Boolean iscollaconsult = (Boolean) this.getModel().getValue("iscollaconsult");
                    // 当界面选择“是否协同咨询”时需校验确认状态
                    if (Boolean.TRUE.equals(iscollaconsult)) {
                        QFilter qFilter = new QFilter("id", "=", pkValue);
                        // Confirm status is read from the stored record by primary key, not from
                        // the value on the form. A bill not saved yet has no status.
                        DynamicObject storedBill =BusinessDataServiceHelper.loadSingle(dataEntityName,
                            "confirmstatus", new QFilter[] { qFilter });
                        //确认状态
                        String confirmStatus = storedBill == null ? null : storedBill.getString("confirmstatus");
                        // A missing record or status, an empty status, or INACTIVE, CONSULT or
                        // CONFIRM lets the operation go on; any other stored status shows the tip
                        // and cancels before the template checks run.
                        if (confirmStatus == null || "".equals(confirmStatus) || BizConfirmStatusEnum.INACTIVE.getValue().equals(confirmStatus)
                            || BizConfirmStatusEnum.CONSULT.getValue().equals(confirmStatus)
                            || BizConfirmStatusEnum.CONFIRM.getValue().equals(confirmStatus)) {
                            // 状态允许编辑，继续校验模板
                        } else {
                            String str = String.format(ResManager.loadKDString("确认状态为“空”、“磋商中”、“已确认”或“未启用”时，才能进行编辑文本操作。",
                                    "CollaPurContractPlugin_2", "scmc-conm-formplugin", new Object[] { }));
                            getView().showTipNotification(str);
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                // 校验模板;
                DynamicObject xtemplate = (DynamicObject) this.getModel().getValue("xtemplate");
                // Template, then version: the first missing one shows its own tip and cancels, so
                // one attempt gives at most one message.
                if (xtemplate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单模板。", "XContractTplPlugin_1",
                            "scmc-conm-formplugin", new Object[] { }));
                    args.setCancel(true);
                    return;
                }
                // 校验版本;
                DynamicObject xtemplateversion = (DynamicObject) this.getModel().getValue("xtemplateversion");
                if (xtemplateversion == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单模板版本。", "XContractTplPlugin_3",
                            "scmc-conm-formplugin", new Object[] { }));
                    args.setCancel(true);
                    return;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (key) {
            // 变更模板
            case "xtemplate":
                DynamicObject type = (DynamicObject) model.getValue("type");
                // Without a contract type the template list cannot open; the tip asks the user to
                // pick the type first.
                if (type == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“合同类型”。", "XContractTplPlugin_0",
                            "scmc-conm-formplugin", new Object[] { }));
                    e.setCancel(true);
                }
                break;

            case "xtemplateversion":
                DynamicObject xtemplate = (DynamicObject) model.getValue("xtemplate");
                // A version can only be picked under a chosen template; a template whose "enable"
                // value equals the string "0" blocks the picker and asks for another template.
                if (xtemplate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单模板。", "XContractTplPlugin_1",
                            "scmc-conm-formplugin", new Object[] { }));
                    e.setCancel(true);
                } else {
                    if ("0".equals(xtemplate.get("enable"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("变更单模板已被禁用，请重新选择。", "XContractTplPlugin_2",
                                "scmc-conm-formplugin", new Object[] { }));
                        e.setCancel(true);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the first entry of the change set is read, and a change that CommonUtils does not
        // count as real leaves the version as it is.
        if(!CommonUtils.isRealChanged(e.getChangeSet()[0]))
            return;
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propName) {
            case "xtemplate":
                if (newValue != null) {
                    DynamicObjectCollection attachmentEntry =
                        ((DynamicObject) newValue).getDynamicObjectCollection("attachmententry");
                    DynamicObject version = null;
                    // Takes the first attachment row that is both the default version and enabled,
                    // and loads it by primary key as "conm_tempfileentry". For example, with rows
                    // [default but disabled, default and enabled], the second row is loaded. If no
                    // row matches, version stays null and the field is cleared.
                    for (DynamicObject entry : attachmentEntry) {
                        boolean defVersion = entry.getBoolean("isdefversion");
                        boolean enable = entry.getBoolean("rowenablestatus");
                        if (defVersion && enable) {
                            Object pkValue = entry.getPkValue();
                            version = BusinessDataServiceHelper.loadSingle(pkValue, "conm_tempfileentry");
                            break;
                        }
                    }
                    this.getModel().setValue("xtemplateversion", version);
                } else {
                    // Clearing the template also clears the version, so "officeedit" will again
                    // ask for both.
                    this.getModel().setValue("xtemplateversion", null);
                }
                break;

            default:
                break;
        }
    }

}
