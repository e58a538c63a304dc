/*
 * Drives the contract header form: it guards the type, template and template-version lookups,
 * keeps dependent fields in step when they change, and persists or deletes signed attachments as
 * they are uploaded or removed. Status operations bizvalid, bizinvalid and bizterminate use a
 * two-pass pattern. beforeDoOperation cancels the first call and shows a confirm dialog, and
 * confirmCallBack re-invokes the same operation with the "afterconfirm" option set, so the second
 * pass goes through. Payment-plan recalculation is funnelled through changePayEntry, and
 * setHeadStatus always ends by refreshing toolbar visibility through barBtnProcess. The page cache
 * is shared state: it holds "billcretype", "oldTemplateId", the "contractAtt" big object and the
 * temporary attachment cache keyed by page id.
 */
package kd.scmc.conm.formplugin.tpl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.AmountHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.BillTypeParameterHelper;
import kd.scmc.conm.business.helper.ConmAppCacheHelper;
import kd.scmc.conm.business.helper.CurrencyHelper;
import kd.scmc.conm.business.helper.WebOfficeShowHelper;
import kd.scmc.conm.business.pojo.ContractAtt;
import kd.scmc.conm.business.pojo.ContractAttData;
import kd.scmc.conm.enums.BizChangeStatusEnum;
import kd.scmc.conm.enums.BizReviewStatusEnum;
import kd.scmc.conm.enums.BizSignStatusEnum;
import kd.scmc.conm.enums.BizTerminateStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;
import kd.scmc.conm.enums.ContractBizModeEnum;
import kd.scmc.conm.enums.ContractSuitScopeEnum;
import kd.scmc.conm.enums.EnableStatusEnum;
import kd.scmc.conm.enums.FilingStatusEnum;
import kd.scmc.conm.enums.StatusEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * ClassName:       ContractTplPlugin
 * Description:     销售合同 采购合同 基础信息表单插件
 */
public class ContractTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, UploadListener {


    /**
     * Used only in the tda branch of beforeDoOperation, to log the serialized attachment payload
     * before it is cached.
     */
    private static final Log logger = LogFactory.getLog(ContractTplPlugin.class);

    // 确认参数
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";


    /**
     * The three F7 listeners are attached only when their controls exist on the form. The
     * signattachment panel is used directly, so forms using this plugin are expected to contain
     * it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit typeEdit = this.getView().getControl("type");
        if (typeEdit != null) {
            typeEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit templateEdit = this.getView().getControl("template");
        if (templateEdit != null) {
            templateEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit templateversion = this.getView().getControl("templateversion");
        if (templateversion != null) {
            templateversion.addBeforeF7SelectListener(this);
        }

        AttachmentPanel signattachment = this.getView().getControl("signattachment");
        signattachment.addUploadListener(this);


        this.addItemClickListeners("tbmain", "tbpayentry");
    }

    /**
     * Refreshes toolbar visibility from the loaded statuses, then enables suitscope only in the
     * unified-negotiation sub-sign mode. propertyChanged applies the same rule when bizmode is
     * edited, so the two places must stay consistent.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 页面按钮显示设置
        barBtnProcess();

        String bizMode = (String) this.getModel().getValue("bizmode");
        if (!ContractBizModeEnum.UNIFIEDNEGO_SUBSIGN.getValue().equals(bizMode)) {
            this.getView().setEnable(false, "suitscope");
        } else {
            this.getView().setEnable(true, "suitscope");
        }
    }


    /**
     * Header defaults are filled only for bills created by import that did not come through the
     * API. Manually created bills and API-created bills keep the values they already have. This
     * relies on "billcretype" having been put into the page cache before this event.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String billcretype = this.getPageCache().get("billcretype");
        // 非导入生成的单据不处理
        if (!BillImportHelper.isImport(billcretype)) {
            return;
        }
        // 通过API生成的单据不处理
        if (BillImportHelper.isAPI(billcretype)) {
            return;
        }

        headDefaultValue();
    }


    /**
     * A new payentry row triggers payment-plan recalculation. Each new suitentry row has suitorg
     * cleared, so every added scope row starts without an organization whatever default it
     * received.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        final RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        final String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "payentry":
                changePayEntry();
                break;
            case "suitentry":
                if (rowDataEntities != null && rowDataEntities.length > 0) {
                    for (RowDataEntity rowDataEntity : rowDataEntities) {
                        int rowIndex = rowDataEntity.getRowIndex();
                        this.getModel().setValue("suitorg", null, rowIndex);
                    }
                }
                break;
        }
    }

    /**
     * Enforces the selection order category, then type, then template, then templateversion. Each
     * lookup opens only when its prerequisite header field is filled; otherwise a tip is shown and
     * the F7 is cancelled.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel bill = this.getModel();
        switch (key) {
            case "type":
                DynamicObject category = (DynamicObject) bill.getValue("category");
                if (category == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护合同种类信息。", "ContractTplPlugin_0", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            case "template":
                DynamicObject type = (DynamicObject) bill.getValue("type");
                if (type == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“合同类型”。", "ContractTplPlugin_1", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            case "templateversion":
                DynamicObject template = (DynamicObject) bill.getValue("template");
                if (template == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择合同模板信息。", "ContractTplPlugin_12", "scmc-conm-formplugin"));
                    e.setCancel(true);
                    // Leaving the switch here keeps the enable check below from reading a null
                    // template.
                    break;
                }
                // A template whose enable value is the string "0" is treated as disabled, so
                // picking one of its versions is refused.
                if ("0".equals(template.get("enable"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("合同模板已禁用，请重新选择。", "ContractTplPlugin_15", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
        }
    }

    /**
     * Handles a picker that returns a template attachment-entry id under action id "template",
     * compared case-insensitively. The owning template is found by querying conm_template on
     * attachmententry.id. The version is written after the template because setting the template
     * fires the template branch of propertyChanged, which resets the version to the default.
     * Writing the picked version last makes it win.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if ("template".equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null or empty selection leaves the template fields untouched.
            if (returnData == null || returnData.size() <= 0) {
                return;
            }

            // The previous template id is kept in the page cache under "oldTemplateId" before it
            // is overwritten.
            DynamicObject template = this.getModel().getDataEntity().getDynamicObject("template");
            if (template != null) {
                this.getPageCache().put("oldTemplateId", template.getPkValue().toString());
            }
            // If no template owns the chosen entry, the template stays as it was, but the version
            // is still set below.
            final DynamicObject entry = QueryServiceHelper.queryOne("conm_template", "id,attachmententry.version", new QFilter("attachmententry.id", "=", returnData.get(0).getPrimaryKeyValue()).toArray());
            if (entry != null) {
                this.getModel().setValue("template", entry.get("id"));
            }
            this.getModel().setValue("templateversion", returnData.get(0).getPrimaryKeyValue());
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is examined. The method stops when
        // CommonUtils.isRealChanged reports that change as not real.
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }

        final String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            // Any change to the total amount, pay rate or pay amount recomputes the payment plan.
            case "totalallamount":
            case "payrate":
            case "payamount":
                changePayEntry();
                break;
            case "term":
                setTermConText(newValue, rowIndex);
                break;
            // Changing the type clears the template, which in turn clears the version through the
            // template branch. It copies conmprop from the new type and recomputes sign, review
            // and filing statuses. When the type is cleared, conmprop keeps its old value and
            // setHeadStatus sets every status to inactive.
            case "type":
                getModel().setValue("template", null);
                if (newValue != null) {
                    getModel().setValue("conmprop", ((DynamicObject) newValue).getString("conmprop"));
                }
                // 设置表头状态
                setHeadStatus();
                break;
            // Clearing the bill type is undone by writing the old value back. That write fires
            // this branch again with a non-null value, which passes without action.
            case "billtype":
                // 单据类型不能为空
                if (newValue == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据类型不能为空。", "ContractTplPlugin_10", "scmc-conm-formplugin"));
                    getModel().setValue("billtype", e.getChangeSet()[0].getOldValue());
                }
                break;
            // Picks the first attachment entry that is both the default version and row-enabled.
            // For example, with entries A(default false, enabled), B(default true, disabled) and
            // C(default true, enabled), C is loaded as conm_tempfileentry. If no entry qualifies,
            // version stays null and the version field is cleared.
            case "template":
                if (newValue != null) {
                    DynamicObjectCollection attachmentEntry = ((DynamicObject) newValue).getDynamicObjectCollection("attachmententry");
                    DynamicObject version = null;
                    for (DynamicObject entry : attachmentEntry) {
                        boolean defVersion = entry.getBoolean("isdefversion");
                        boolean enable = entry.getBoolean("rowenablestatus");
                        if (defVersion && enable) {
                            Object pkValue = entry.getPkValue();
                            version = BusinessDataServiceHelper.loadSingle(pkValue, "conm_tempfileentry");
                            break;
                        }
                    }
                    getModel().setValue("templateversion", version);
                } else {
                    getModel().setValue("templateversion", null);
                }
                break;
            // A biz-mode change empties the scope entry. Unified-negotiation sub-sign unlocks
            // suitscope and defaults it to all organizations; any other mode locks it to the
            // current organization. Setting suitscope fires its own branch below, which empties
            // the entry again.
            case "bizmode":
                if (newValue != null) {
                    getModel().deleteEntryData("suitentry");
                    if (ContractBizModeEnum.UNIFIEDNEGO_SUBSIGN.getValue().equals(newValue.toString())) {
                        this.getView().setEnable(true, "suitscope");
                        getModel().setValue("suitscope", ContractSuitScopeEnum.ALLORG.getValue());
                    } else {
                        this.getView().setEnable(false, "suitscope");
                        getModel().setValue("suitscope", ContractSuitScopeEnum.CURRENTORG.getValue());
                    }
                }
                break;
            case "suitscope":
                if (newValue != null) {
                    getModel().deleteEntryData("suitentry");
                }
                break;
        }
    }

    /**
     * All three confirmations use the same gate. The first call lacks the "afterconfirm" variable,
     * so a dialog is shown and the call is cancelled. The re-invocation from confirmCallBack
     * carries it, and only its presence is tested, not its value.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate;
        RefObject<String> refObject;
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // The current time is taken once and compared with the contract start date in every
        // bizvalid case.
        Date nowTime = new Date(System.currentTimeMillis());
        switch (key) {
            // Change-bill entities conm_xpurcontract and conm_xsalcontract skip the
            // early-validation prompt, as do bills without an organization.
            case "bizvalid":
                String billname = this.getModel().getDataEntityType().getName();
                if ("conm_xpurcontract".equals(billname) || "conm_xsalcontract".equals(billname)) {
                    break;
                }
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                if (org != null) {
                    Date biztimebegin = (Date) getModel().getValue("biztimebegin");
                    String validStatus = (String) this.getModel().getValue("validstatus");
                    String signStatus = (String) this.getModel().getValue("signstatus");
                    String reviewStatus = (String) this.getModel().getValue("reviewstatus");
                    String auditStatus = (String) this.getModel().getValue("billstatus");
                    Boolean isCheck = false;

                    // Three cases count as early validation, and each requires "not valid" and now
                    // before biztimebegin. First, sign and review both inactive and the bill
                    // audited. Second, sign inactive and review passed. Third, already signed. For
                    // example, sign inactive, review passed, not valid and start tomorrow matches
                    // the second case. Only the first case looks at billstatus.
                    if (BizSignStatusEnum.INACTIVE.getValue().equals(signStatus)
                            && BizReviewStatusEnum.INACTIVE.getValue().equals(reviewStatus)
                            && StatusEnum.AUDIT.getValue().equals(auditStatus)
                            && BizValidStatusEnum.UNVALID.getValue().equals(validStatus)
                            && nowTime.before(biztimebegin)) {
                        isCheck = true;
                    } else if (BizSignStatusEnum.INACTIVE.getValue().equals(signStatus)
                            && !BizReviewStatusEnum.INACTIVE.getValue().equals(reviewStatus)
                            && BizReviewStatusEnum.PASS.getValue().equals(reviewStatus)
                            && BizValidStatusEnum.UNVALID.getValue().equals(validStatus)
                            && nowTime.before(biztimebegin)) {
                        isCheck = true;
                    } else if (BizSignStatusEnum.SIGN.getValue().equals(signStatus)
                            && BizValidStatusEnum.UNVALID.getValue().equals(validStatus)
                            && nowTime.before(biztimebegin)) {
                        isCheck = true;
                    }

                    // When no case matches, the operation runs without a prompt.
                    if (isCheck) {
                        formOperate = (FormOperate) args.getSource();
                        refObject = new RefObject<String>();
                        if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, refObject)) {
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizvalid", this);
                            this.getView().showConfirm(ResManager.loadKDString("当前操作时间小于合同起始日期，是否提前生效？", "ContractTplPlugin_3", "scmc-conm-formplugin"),
                                    MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                            args.setCancel(true);
                        }
                    }
                }
                break;
            // Invalidation always asks for confirmation once, because the message states that it
            // cannot be undone.
            case "bizinvalid":
                formOperate = (FormOperate) args.getSource();
                refObject = new RefObject<String>();
                if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, refObject)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizinvalid", this);
                    this.getView().showConfirm(ResManager.loadKDString("合同失效后无法重新生效，是否失效？", "ContractTplPlugin_4", "scmc-conm-formplugin"),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    args.setCancel(true);
                }
                break;
            // Applies only to conm_purcontract and conm_salcontract. The statuses are reloaded
            // from the database instead of read from the form. Termination is refused with a
            // message when the bill is being changed, is not yet valid or is already terminated;
            // otherwise it goes through the confirm gate.
            case "bizterminate":
                String formId = this.getModel().getDataEntityType().getName();
                if (!"conm_purcontract".equals(formId) && !"conm_salcontract".equals(formId)) {
                    break;
                }
                // The primary key is cast to Long, so the entity's key must be a Long. When no
                // stored bill is found, neither the check nor the confirm runs.
                Long billId = (Long) this.getModel().getDataEntity().getPkValue();
                DynamicObject conmBill = BusinessDataServiceHelper.loadSingle(billId, formId, "id,validstatus,changestatus,terminatestatus");
                if (conmBill != null) {
                    String valid = conmBill.getString("validstatus");
                    String changeStatus = conmBill.getString("changestatus");
                    String terminateStatus = conmBill.getString("terminatestatus");
                    if (BizChangeStatusEnum.CHANGING.getValue().equals(changeStatus) || BizValidStatusEnum.UNVALID.getValue().equals(valid) || BizTerminateStatusEnum.TERMINATE.getValue().equals(terminateStatus)) {
                        this.getView().showMessage(ResManager.loadKDString("请选择“已生效/已失效”、“未终止”且非“变更中”的有效数据进行终止操作。", "ContractTplPlugin_6", "scmc-conm-formplugin"));
                        args.setCancel(true);
                    } else {
                        formOperate = (FormOperate) args.getSource();
                        refObject = new RefObject<String>();
                        if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, refObject)) {
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizterminate", this);
                            this.getView().showConfirm(ResManager.loadKDString("“终止”操作后，终止状态不可撤销，是否终止操作？", "ContractTplPlugin_5", "scmc-conm-formplugin"),
                                    MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                            args.setCancel(true);
                        }
                    }
                }
                break;
            case "tdahistory":
            case "tda":
                // tda and tdahistory need a saved bill: a null key or a Long zero key stops the
                // operation with a message.
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                if (pkValue == null || Long.valueOf(0L).equals(pkValue)) {
                    this.getView().showMessage(ResManager.loadKDString("请先保存单据后再试。", "ContractTplPlugin_16", "scmc-conm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                DynamicObject templateVersion = (DynamicObject) this.getModel().getValue("templateversion");
                DynamicObject template = (DynamicObject) this.getModel().getValue("template");
                // Collects metadata for the selected template version's files and stores it as
                // JSON in the page cache under "contractAtt". When nothing is found, the entry is
                // removed, so data from an earlier template does not remain.
                List<ContractAttData> attDataList = new ArrayList<>();
                if (templateVersion != null && template != null) {
                    // The template is reloaded to read its attachment entries with their files.
                    // Only the entry whose key equals the chosen version contributes.
                    DynamicObject loadedTemplate = ORM.create().queryOne("conm_template", new QFilter[]{
                            new QFilter("id", "=", template.getPkValue())
                    });
                    if (loadedTemplate != null) {
                        DynamicObjectCollection entryCollection = loadedTemplate.getDynamicObjectCollection("attachmententry");
                        for (DynamicObject entry : entryCollection) {
                            if (entry.getPkValue().equals(templateVersion.getPkValue())) {
                                String filename = entry.getString("filename");
                                DynamicObjectCollection attachmentFile = entry.getDynamicObjectCollection("attachmentfile");
                                // Only the first file of the matching entry is used, and an entry
                                // without files adds nothing.
                                if (attachmentFile != null && attachmentFile.size() >= 1) {
                                    DynamicObject file = attachmentFile.get(0);
                                    DynamicObject fBaseDataId = file.getDynamicObject("fbasedataid");
                                    String uid = fBaseDataId.getString("uid");
                                    DynamicObject creatorId = fBaseDataId.getDynamicObject("creator");
                                    // The creator name stays an empty string when the file has no
                                    // creator or the bos_user record cannot be loaded.
                                    String creatorName = "";
                                    if (creatorId != null) {
                                        DynamicObject creator = BusinessDataServiceHelper.loadSingle(creatorId.getPkValue(), "bos_user");
                                        if (creator != null) {
                                            creatorName = creator.getString("name");
                                        }
                                    }
                                    Object createTime = fBaseDataId.get("createtime");
                                    String url = fBaseDataId.getString("url");
                                    String type = fBaseDataId.getString("type");
                                    String size = fBaseDataId.getString("size");
                                    // The file name comes from the template entry. The uid, time,
                                    // url, type and size come from the file's base data record.
                                    ContractAttData attData = new ContractAttData(uid, creatorName, createTime, url, filename, type, size);
                                    attDataList.add(attData);
                                }
                            }
                        }
                    }
                }
                if (!attDataList.isEmpty()) {
                    ContractAtt contractAtt = new ContractAtt();
                    contractAtt.setData(attDataList);
                    logger.info("contractAtt:" + JSON.toJSONString(contractAtt));
                    this.getView().getPageCache().putBigObject("contractAtt", JSON.toJSONString(contractAtt));
                } else {
                    this.getView().getPageCache().removeBigObject("contractAtt");
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        // officeedit opens the preview only when the operation's validation succeeded.
        // deleteentry_pay recomputes the plan after rows are removed, complementing afterAddRow
        // for additions.
        String operateKey = evt.getOperateKey();
        OperationResult result = evt.getOperationResult();
        switch (operateKey) {
            // 查看
            case "officeedit":
                // 控制WebOffice控件显示
                if (result.getValidateResult().isSuccess()) {
                    preview();
                }
                break;
            case "deleteentry_pay":
                changePayEntry();
                break;
        }
    }


    /**
     * Runs only for the signattachment panel on a bill whose key is not zero; the key is cast to
     * Long. Each temporary upload is moved to the file service under app "conm", this form and
     * this key. The stored files are then registered on the bill, after their uids are dropped
     * from the page's temporary attachment cache.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object source = evt.getSource();
        DynamicObject bill = this.getModel().getDataEntity();
        Object pkValue = bill.getPkValue();
        String formId = bill.getDataEntityType().getName();
        Object[] urls = evt.getUrls();

        if (source instanceof AttachmentPanel) {
            AttachmentPanel panel = (AttachmentPanel) source;
            String key = panel.getKey();
            if ("signattachment".equalsIgnoreCase(key)) {
                if (((Long) pkValue).compareTo(0L) != 0) {
                    if (urls.length > 0) {
                        List<Map<String, Object>> attachments = new ArrayList<>(urls.length);
                        // 用于释放缓存的UID集合
                        Set<String> uidSet = new HashSet<>(16);
                        for (Object urlObj : urls) {
                            Map<String, Object> map = (Map<String, Object>) urlObj;
                            String tempUrl = (String) map.get("url");
                            String fileName = (String) map.get("name");
                            // The returned permanent url replaces the temporary one in the file
                            // info passed to upload.
                            String url = AttachmentServiceHelper.saveTempToFileService(tempUrl, "conm", formId, pkValue, fileName, false, false);
                            Map<String, Object> fileInfo = new HashMap<>();
                            fileInfo.put("name", fileName);
                            fileInfo.put("url", url);
                            fileInfo.put("uid", map.get("uid"));
                            fileInfo.put("size", map.get("size"));
                            attachments.add(fileInfo);
                            uidSet.add((String) map.get("uid"));
                        }
                        removeAttachmentCache(uidSet);
                        AttachmentServiceHelper.upload(formId, pkValue, "signattachment", attachments);
                    }
                }
            }
        }
    }

    /**
     * 释放附件控件缓存
     * */
    @SuppressWarnings("unchecked")
    private void removeAttachmentCache(Set<String> uids) {
        // The cache entry keyed by "TampAttCache" plus the page id is a JSON map from panel key to
        // a list of attachment maps. The method does nothing when no uids are given, when the
        // entry is empty or when it does not parse to a map.
        IPageCache cache = this.getView().getPageCache();
        String cacheJsonString = cache.get("TampAttCache" + this.getView().getPageId());
        if (uids == null || uids.size() <= 0 || StringUtils.isEmpty(cacheJsonString)) {
            return;
        }

        Map<String, Object> attachmentInfo = (Map<String, Object>) SerializationUtils.fromJsonString(cacheJsonString, Map.class);
        if (attachmentInfo == null) {
            return;
        }
        List<HashMap<String, Object>> signattachment = (List<HashMap<String, Object>>) attachmentInfo.get("signattachment");
        // Matches are collected first and removed in a second loop, because removing from the list
        // inside the for-each would throw ConcurrentModificationException.
        List<HashMap<String, Object>> removeCache = new ArrayList<>(16);
        if (signattachment != null) {
            for (HashMap<String, Object> attMap : signattachment) {
                if (attMap != null) {
                    String uid = (String) attMap.get("uid");
                    if (StringUtils.isNotEmpty(uid)) {
                        if (uids.contains(uid)) {
                            removeCache.add(attMap);
                        }
                    }
                }
            }
            for (HashMap<String, Object> rmCache : removeCache) {
                signattachment.remove(rmCache);
            }

            // The cache is written back only when a signattachment list existed, even if no uid
            // matched.
            cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
            cache.put("TampAttCache" + this.getView().getPageId(), cacheJsonString);
        }
    }


    /**
     * Removing a file from signattachment immediately deletes the bos_attachment records whose
     * fnumber is one of the removed uids, without waiting for a save.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        AttachmentPanel source = (AttachmentPanel) evt.getSource();
        if ("signattachment".equals(source.getKey())) {
            Object[] urls = evt.getUrls();

            List<String> uids = new ArrayList<>(urls.length);
            for (Object url : urls) {
                Map<String, String> map = (Map<String, String>) url;
                String uid = map.get("uid");
                uids.add(uid);
            }
            QFilter uidFilter = new QFilter("fnumber", "in", uids);
            DeleteServiceHelper.delete("bos_attachment", uidFilter.toArray());
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        // A copied bill gets its sign, review and filing statuses recomputed from its type instead
        // of keeping the source bill's progress.
        setHeadStatus();

        DynamicObjectCollection termEntry = (DynamicObjectCollection) getModel().getValue("termentry");
        // 倒序删除，避免删除后行号错位
        for (int i = termEntry.size() - 1; i >= 0; i--) {
            DynamicObject term = termEntry.get(i).getDynamicObject("term");
            if (term == null) {
                getModel().deleteEntryRow("termentry", i);
            }
        }
    }


    /**
     * 确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        // The callback ids match those given to ConfirmCallBackListener in beforeDoOperation. On
        // Yes, the same operation is re-invoked with "afterconfirm" set so the gate lets it
        // through. Any other answer leaves the original call cancelled.
        if (evt.getCallBackId().equals("bizvalid") && evt.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation("bizvalid", operateOption);
        }
        if (evt.getCallBackId().equals("bizinvalid") && evt.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation("bizinvalid", operateOption);
        }
        if (evt.getCallBackId().equals("bizterminate") && evt.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation("bizterminate", operateOption);
        }
    }

    /**
     * Change-bill entities need xtemplate and xtemplateversion; all other entities need template
     * and templateversion. A missing one shows a tip and no preview opens.
     */
    private void preview() {
        // 校验模板版本
        String formId = getModel().getDataEntityType().getName();
        if ("conm_xpurcontract".equals(formId) || "conm_xsalcontract".equals(formId)) {
            DynamicObject template = (DynamicObject) getModel().getValue("xtemplate");
            if (template == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择变更单模板。", "ContractTplPlugin_17", "scmc-conm-formplugin"));
                return;
            }
            DynamicObject templateversion = (DynamicObject) getModel().getValue("xtemplateversion");
            if (templateversion == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择变更单模版版本。", "ContractTplPlugin_18", "scmc-conm-formplugin"));
                return;
            }
        } else {
            DynamicObject template = (DynamicObject) getModel().getValue("template");
            if (template == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择合同模板。", "ContractTplPlugin_13", "scmc-conm-formplugin"));
                return;
            }
            DynamicObject templateversion = (DynamicObject) getModel().getValue("templateversion");
            if (templateversion == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择模版版本。", "ContractTplPlugin_2", "scmc-conm-formplugin"));
                return;
            }
        }

        Map<String, Object> params = new HashMap<>(8);
        // The page id, and the entity id below, are URL-encoded twice in succession with UTF-8, so
        // the receiving side has to decode twice.
        String pageId = CommonUtils.urlEncode(CommonUtils.urlEncode(getView().getPageId(), "utf-8"), "utf-8");
        params.put("contractPageID", pageId);
        // 单据类型
        String entityId = CommonUtils.urlEncode(CommonUtils.urlEncode(getView().getEntityId(), "utf-8"), "utf-8");
        params.put("entityId", entityId);
        // 单据主键
        params.put("billId", getModel().getDataEntity().getPkValue());

        // The current page id is stored in ConmAppCacheHelper under this request's id, and that
        // request id is passed to the conm_contractpreview form opened below.
        String requestId = RequestContext.get().getRequestId();
        ConmAppCacheHelper.put(requestId, getView().getPageId());
        params.put("requestId", requestId);

        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("conm_contractpreview");
        webOfficeBrowserParam.setParams(params);
        WebOfficeShowHelper.showEditForm(this.getView(), webOfficeBrowserParam);
    }


    /**
     * Fills import defaults in order. The bill type's category is used only if enabled. Its
     * default enabled conm_type is then chosen, falling back to the type already on the bill, and
     * statuses follow. The organization becomes party A, the default counterparty is set only when
     * none is present, and base currency and exchange-rate table come from CurrencyHelper.
     */
    private void headDefaultValue() {
        IDataModel bill = getModel();
        DynamicObject billtype = (DynamicObject) bill.getValue("billtype");

        if (billtype != null) {
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(getModel().getDataEntityType(), (Long) billtype.getPkValue());
            DynamicObject category = null;
            if (billTypeParam != null && (category = billTypeParam.getDynamicObject("category")) != null) {
                // The category's enable value must equal the enabled status value; a null value
                // fails this check and the whole type step is skipped.
                if (category.getString("enable") != null && EnableStatusEnum.ENABLE.getValue().equals(category.getString("enable"))) {

                    // 合同种类
                    getModel().setValue("category", category.getPkValue());

                    // 合同类型
                    QFilter contcategoryQF = new QFilter("contcategory", "=", category.getPkValue());
                    QFilter isdefaultQF = new QFilter("isdefault", "=", true);
                    QFilter enableQF = new QFilter("enable", "=", "1");

                    DynamicObject contType = BusinessDataServiceHelper.loadSingle("conm_type", "conmprop,signstatus,reviewstatus,filingstatus", new QFilter[]{contcategoryQF, isdefaultQF, enableQF});
                    if (contType != null) {
                        bill.setValue("type", contType.getPkValue());
                        bill.setValue("conmprop", contType.getString("conmprop"));
                        // 设置表头状态
                        setHeadStatus();
                    } else {
                        // 默认值
                        contType = getModel().getDataEntity().getDynamicObject("type");
                        if (contType != null) {
                            bill.setValue("type", contType.getPkValue());
                            bill.setValue("conmprop", contType.getString("conmprop"));
                            // 设置表头状态
                            setHeadStatus();
                        }
                    }
                }
            }
        }

        // 甲方
        DynamicObject org = (DynamicObject) bill.getValue("org");

        // The map starts empty, so without an organization no currency fields are written. A null
        // result from CurrencyHelper is skipped the same way.
        Map<String, Long> map = new HashMap<>();
        if (org != null) {
            bill.setValue("parta", org.getPkValue());

            // 合同相对方为空时设置默认值
            if (getModel().getValue("contparties") == null) {
                // 合同相对方
                QFilter orgQF = new QFilter("org", "=", org.getPkValue());
                QFilter isdefaultQF = new QFilter("isdefault", "=", true);
                QFilter enableQF = new QFilter("enable", "=", "1");
                DynamicObject contparties = BusinessDataServiceHelper.loadSingleFromCache("conm_contparties", new QFilter[]{orgQF, isdefaultQF, enableQF});
                // 赋值
                if (contparties != null) {
                    bill.setValue("contparties", contparties.getPkValue());
                }
            }
            // 币别、汇率
            map = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
        }

        if (map != null && map.size() > 0) {
            // Both transaction currency and settlement currency get the organization's base
            // currency.
            bill.setValue("currency", map.get("baseCurrencyID"));
            bill.setValue("settlecurrency", map.get("baseCurrencyID"));
            bill.setValue("exratetable", map.get("exchangeRateTableID"));
        }
    }


    /**
     * Each type flag maps a status to its initial active value or to inactive. For example,
     * activesign true, activereview false and activearchive true give unsigned, inactive and
     * unfiled. Without a type, all three are inactive. Electronic signature is switched off when
     * signing is not active. Toolbar visibility is refreshed last because it reads these statuses.
     */
    private void setHeadStatus() {
        DynamicObject bill = this.getModel().getDataEntity();
        DynamicObject type = bill.getDynamicObject("type");
        if (type != null) {
            this.getModel().setValue("signstatus", type.getBoolean("activesign") ? BizSignStatusEnum.UNSIGN.getValue() : BizSignStatusEnum.INACTIVE.getValue());
            this.getModel().setValue("reviewstatus", type.getBoolean("activereview") ? BizReviewStatusEnum.UNREVIEW.getValue() : BizReviewStatusEnum.INACTIVE.getValue());
            this.getModel().setValue("filingstatus", type.getBoolean("activearchive") ? FilingStatusEnum.UNFILED.getValue() : FilingStatusEnum.INACTIVE.getValue());
        } else {
            this.getModel().setValue("signstatus", BizSignStatusEnum.INACTIVE.getValue());
            this.getModel().setValue("reviewstatus", BizReviewStatusEnum.INACTIVE.getValue());
            this.getModel().setValue("filingstatus", FilingStatusEnum.INACTIVE.getValue());
        }
        if (type != null) {
            if (!type.getBoolean("activesign")) {
                // 未启用签署时取消电子签章
                getModel().setValue("iselecsignature", false);
            }
        }

        // 页面按钮显示设置
        barBtnProcess();
    }

    /**
     * Every payment-plan recalculation goes through here, from row additions, amount or rate
     * edits, and payment-row deletion, and is delegated to AmountHelper with the whole view.
     */
    private void changePayEntry() {
        AmountHelper.getAmountPlan(this.getView());
    }


    /**
     * Copies the chosen term's content and group key into the same term row. A cleared term clears
     * both fields, and a term without a group clears only the group.
     */
    private void setTermConText(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        if (newValue == null) {
            model.setValue("termcontent", null, rowIndex);
            model.setValue("termgroup", null, rowIndex);
        } else {
            model.setValue("termcontent", ((DynamicObject) newValue).getString("termcontent"), rowIndex);
            DynamicObject group = ((DynamicObject) newValue).getDynamicObject("group");
            model.setValue("termgroup", group == null ? null : group.getPkValue(), rowIndex);
        }
    }

    /**
     * Filing buttons: with no type, both are hidden. With filing active, enablearchive shows the
     * apply button and hides the direct one, and its absence does the reverse. With filing
     * inactive, both are hidden. A null filing status is not equal to inactive, so it counts as
     * active. The review button shows whenever the review status is not inactive, including when
     * it is null.
     */
    private void barBtnProcess() {
        // 评审状态
        String reviewStatus = (String) this.getModel().getValue("reviewstatus");
        // 归档状态
        String filingStatus = (String) this.getModel().getValue("filingstatus");
        // 合同类型
        DynamicObject type = (DynamicObject) this.getModel().getValue("type");
        if (type != null) {
            boolean enablearchive = type.getBoolean("enablearchive");
            // 启用归档流程，归档申请显示 申请归档，归档不显示
            if (!FilingStatusEnum.INACTIVE.getValue().equalsIgnoreCase(filingStatus) && enablearchive) {
                this.getView().setVisible(true, "bar_filingapply");
                this.getView().setVisible(false, "bar_filing");
            }

            // 非启归档流程，归档申请不显示，归档显示
            else if (!FilingStatusEnum.INACTIVE.getValue().equalsIgnoreCase(filingStatus) && !enablearchive) {
                this.getView().setVisible(false, "bar_filingapply");
                this.getView().setVisible(true, "bar_filing");
            } else {
                this.getView().setVisible(false, "bar_filingapply");
                this.getView().setVisible(false, "bar_filing");
            }
        } else {
            this.getView().setVisible(false, "bar_filingapply");
            this.getView().setVisible(false, "bar_filing");
        }
        if (!BizReviewStatusEnum.INACTIVE.getValue().equalsIgnoreCase(reviewStatus)) {
            this.getView().setVisible(true, "bar_review");
        } else {
            this.getView().setVisible(false, "bar_review");
        }
    }
}
