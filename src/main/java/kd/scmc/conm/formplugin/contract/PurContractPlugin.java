/*
 * Drives the purchase contract form: it narrows each base-data picker by the purchasing org, the
 * ordering supplier and the contract type, fills dependent fields when a field changes, and guards
 * certain toolbar items and operations. beforeF7Select filters or blocks the pickers that
 * registerListener hooks up, while propertyChanged and afterAddRow pass each change on to private
 * helpers that write back into the same data model. Those helpers fill the delivery, invoice and
 * payment suppliers, party details, settlement type, currency, contact and address. The
 * payaccordsetting operation runs in two passes: beforeDoOperation cancels it and asks for
 * confirmation, confirmCallBack invokes it again with the option variable set to "true", and
 * afterDoOperation refreshes the form. The page-cache keys "billcretype" and "isdraw" are read
 * here but set elsewhere.
 */
package kd.scmc.conm.formplugin.contract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.InvoiceBiztypeHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.SupplierHelper;
import kd.scmc.conm.utils.CommonUtils;

/**
 * @Description:采购合同表单插件
 * @ClassName PurContractPlugin
 */
public class PurContractPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
        RowClickEventListener, UploadListener {

    private static final Log logger = LogFactory.getLog(PurContractPlugin.class);

    /**
     * Registers this plugin as the before-F7 listener on every lookup field that beforeF7Select
     * handles here, and as the click listener for the text control provideraddress. Each lookup
     * control is fetched by key and skipped when it is absent, so a form layout without one of
     * these fields still opens. The org field is not registered, which is why the org check at the
     * top of beforeF7Select never blocks the org picker itself.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit entrySettleOrg = this.getView().getControl("entrysettleorg");
        if (entrySettleOrg != null) {
            entrySettleOrg.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplierEdit = this.getView().getControl("supplier");
        if (supplierEdit != null) {
            supplierEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit providerSupplierEdit = this.getView().getControl("providersupplier");
        if (providerSupplierEdit != null) {
            providerSupplierEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit receiveSupplierEdit = this.getView().getControl("receivesupplier");
        if (receiveSupplierEdit != null) {
            receiveSupplierEdit.addBeforeF7SelectListener(this);
        }
        // 开票供应商
        BasedataEdit invoiceSupplierEdit = this.getView().getControl("invoicesupplier");
        if (invoiceSupplierEdit != null) {
            invoiceSupplierEdit.addBeforeF7SelectListener(this);
        }
        // 供货供应商联系人
        BasedataEdit supplierLinkmanEdit = this.getView().getControl("providerlinkman");
        if (supplierLinkmanEdit != null) {
            supplierLinkmanEdit.addBeforeF7SelectListener(this);
        }
        // 合同主体
        BasedataEdit contpartiesEdit = this.getView().getControl("contparties");
        if (contpartiesEdit != null) {
            contpartiesEdit.addBeforeF7SelectListener(this);
        }
        // 供货地址
        Control provideraddress = this.getView().getControl("provideraddress");
        // provideraddress is a plain control rather than a picker, so it gets a click listener;
        // click() then opens the provideraddressf7 picker in its place.
        if (provideraddress != null) {
            this.addClickListeners("provideraddress");
        }
        BasedataEdit provideraddressf7 = this.getView().getControl("provideraddressf7");
        if (provideraddressf7 != null) {
            provideraddressf7.addBeforeF7SelectListener(this);
        }
        //物料筛选
        BasedataEdit material = this.getView().getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
        this.addItemClickListeners("tbmain");
        // Routes upload events from the signattachment panel to this plugin as the UploadListener.
        AttachmentPanel signattachment = this.getView().getControl("signattachment");
        signattachment.addUploadListener(this);
        this.addItemClickListeners("tbmain");

        //适用组织 suitorg
        BasedataEdit suitOrg = this.getView().getControl("suitorg");
        if (suitOrg != null) {
            suitOrg.addBeforeF7SelectListener(this);
        }


        BasedataEdit invoiceBizTypeEdit = this.getView().getControl("invoicebiztype");
        if (invoiceBizTypeEdit != null) {
            invoiceBizTypeEdit.addBeforeF7SelectListener(this);
        }

    }

    /**
     * Runs only for bills created by a non-API import that already have a purchasing org. For
     * those bills it defaults the settlement type from the ordering supplier and copies the
     * contract party details into the party A fields.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //只处理导入
        String billcretype = this.getPageCache().get("billcretype");
        // billcretype is read from the page cache, and BillImportHelper decides from its value
        // whether the bill came from an import and whether that import went through the API.
        if (!BillImportHelper.isImport(billcretype)) {
            return;
        }
        //只处理非api导入
        if (BillImportHelper.isAPI(billcretype)) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return;
        }

        // cusAndSupSettletype changes nothing when settletype already holds a value, so a
        // settlement type supplied in the import file is kept.
        this.cusAndSupSettletype(this.getModel(), "supplier");
        this.changeContParties();
    }

    /**
     * F7 字段前置监听
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The cast assumes that every picker routed here opens as a list, because the filters
        // below go into its list filter parameter.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Every picker except org needs a purchasing org first. Without one it shows a tip and is
        // cancelled before any field-specific filter is built.
        if (!"org".equals(e.getProperty().getName()) && org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurContractPlugin_8", "scmc-conm-formplugin"));
            e.setCancel(true);
            return;
        }
        switch (e.getProperty().getName()) {
            // Ordering supplier: the supplier must not be on purchase hold and its bizfunction
            // must contain "1". When the contract type's business type number is "130", the
            // supplier must also have VMI enabled.
            case "supplier":
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("purchasehold","=","0").and(new QFilter("bizfunction","like","%1%")));
                // The Optional chain lets a missing contract type, business type or business type
                // number skip the extra filter instead of failing.
                Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("type"))
                        .ifPresent(type -> Optional.ofNullable(type.getDynamicObject("biztype"))
                        .ifPresent(biztype -> {
                            Optional.ofNullable(biztype.getString("number")).ifPresent(bizTypeNumber -> {
                                if ("130".equals(bizTypeNumber)) {
                                    // VMI协同 业务类型只能选择VMI供应商
                                    qFilters.add(new QFilter("enablevmi", "=", Boolean.TRUE));
                                }
                            });
                        }));
                // These filters are appended to the list's existing filters; the "partb" and
                // "provideraddressf7" branches replace them instead.
                showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
                break;

            // The delivery, invoice and payment supplier pickers all refuse to open until an
            // ordering supplier is chosen. The filters they build do not use that supplier's
            // value.
            case "providersupplier":
                Object supplier = this.getModel().getValue("supplier");
                // 供货供应商过滤：业务功能、状态、启用及供应商状态
                if (supplier != null) {
                    // The delivery supplier must pass all four conditions combined with AND:
                    // status "C", enabled, bizfunction containing "4", and a supplier status
                    // numbered "ZCGYS".
                    QFilter providerBizFunction = new QFilter("bizfunction", "like", "%4%");
                    QFilter status = new QFilter("status", "=", "C");
                    QFilter enable = new QFilter("enable", "=", "1");
                    QFilter supplierstatus = new QFilter("supplier_status.number", "=", "ZCGYS");
                    QFilter filters = status.and(enable).and(providerBizFunction).and(supplierstatus);
                    showParameter.getListFilterParameter().getQFilters().add(filters);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择订货供应商。", "PurContractPlugin_0", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            // The invoice supplier must have a bizfunction containing "2".
            case "invoicesupplier":
                if (this.getModel().getValue("supplier") != null) {
                    // 开票供应商过滤
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%2%");
                    showParameter.getListFilterParameter().getQFilters().add(bizfunction);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择订货供应商。", "PurContractPlugin_0", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            // The payment supplier must have a bizfunction containing "3".
            case "receivesupplier":
                if (this.getModel().getValue("supplier") != null) {
                    // 收款供应商过滤
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%3%");
                    showParameter.getListFilterParameter().getQFilters().add(bizfunction);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择订货供应商。", "PurContractPlugin_0", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            // The delivery supplier contact is limited to the contact rows of the chosen delivery
            // supplier that are not marked invalid.
            case "providerlinkman": //供货供应商联系人
                DynamicObject providerSupplier = (DynamicObject) this.getModel().getValue("providersupplier");
                if (providerSupplier != null) {
                    // 过滤无效联系人
                    DynamicObjectCollection linkmans = providerSupplier.getDynamicObjectCollection("entry_linkman");
                    // Collects the primary keys of the valid rows in the delivery supplier's
                    // entry_linkman collection. For example, rows A (invalid) and B (valid) give
                    // the list [B].
                    List<Long> validLinkmanIds = linkmans.stream().filter(linkman -> !linkman.getBoolean("invalid")).map(linkman -> (Long) linkman.getPkValue()).collect(Collectors.toList());
                    QFilter qFilter = new QFilter("supplierid", "=", providerSupplier.getPkValue());
                    QFilter ids = new QFilter("id", "in", validLinkmanIds);
                    // setFilter replaces any earlier list filter with this combined
                    // supplier-and-id condition.
                    showParameter.getListFilterParameter().setFilter(qFilter.and(ids));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择供货供应商。", "PurContractPlugin_1", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;

            // Party B: any existing list filters are replaced by a single filter requiring
            // partnerrole "1".
            case "partb":
                // 乙方按业务角色过滤
                QFilter qFilter = new QFilter("partnerrole", "=",
                        "1");

                // setQFilters swaps in a one-element list, which drops any filter added before
                // this point.
                showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
                break;
            // The structured address picker needs a delivery supplier. It then lists only that
            // supplier's addresses whose invalid flag is "0", replacing any earlier filters.
            case "provideraddressf7":
                DynamicObject provider = (DynamicObject) this.getModel().getValue("providersupplier");
                if (provider == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择供货供应商。", "PurContractPlugin_1", "scmc-conm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // The supplier's primary key is passed as a string to an "in" condition on
                // supplierid.
                QFilter supplierFilter = new QFilter("supplierid", "in", provider.getPkValue().toString());
                QFilter invalidFilter = new QFilter("invalid", "=", "0");
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(supplierFilter, invalidFilter));
                break;
            // The material picker needs a contract type. The business type number and the contract
            // type number can each add a filter, and the two filters stack.
            case "material":
                if (this.getModel().getValue("type") != null) {
                    // Business type "113" and business type "111" each restrict materials to one
                    // fixed service-attribute id, and "130" requires VMI-enabled materials. Any
                    // other number adds no filter from this switch.
                    Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("type").getDynamicObject("biztype"))
                            .ifPresent(biztype -> {
                                switch (biztype.getString("number")) {
                                    case "113":
                                        // 按业务模式过滤物料
                                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("masterid.serviceattribute.fbasedataid_id", "=", 1194029878949760000L));
                                        break;
                                    case "111":
                                        // 按业务模式过滤物料
                                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("masterid.serviceattribute.fbasedataid_id", "=", 1194030110357899264L));
                                        break;
                                    case "130":
                                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("masterid.enablevmi", "=", Boolean.TRUE));
                                        break;
                                }
                            });
                    // A contract type numbered "NCPCG" also requires the material's farmproducts
                    // flag to be true. This filter is added on top of any business type filter
                    // above.
                    Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("type"))
                            .ifPresent(type -> {
                                switch (type.getString("number")) {
                                    case "NCPCG":
                                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("masterid.farmproducts", "=", Boolean.TRUE));
                                        break;
                                }
                            });
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择合同类型。", "PurContractPlugin_2", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            // Adds no filter. Once org is present the suitorg picker opens unfiltered, and without
            // org it gets a tip and is cancelled.
            case "suitorg":
                // 校验采购组织是否录入
                DynamicObject purOrg = (DynamicObject) this.getModel().getValue("org");
                if (purOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurContractPlugin_3", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;

            // 根据应用所属云过滤发票业务类型
            case "invoicebiztype":
                // Invoice business types are filtered by the cloud id of the app this form was
                // opened from. If the app id or its app info is missing, the picker opens
                // unfiltered.
                if (this.getView().getFormShowParameter().getAppId() != null) {
                    AppInfo appInfo = AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId());
                    if (appInfo != null) {
                        String bizCloudId = appInfo.getCloudId();
                        // Matches the cloud id against the mulbiz multi-select base-data ids of
                        // each invoice business type.
                        QFilter qFilterCloudId = new QFilter("mulbiz.fbasedataid.id", "=", bizCloudId);
                        showParameter.getListFilterParameter().getQFilters().add(qFilterCloudId);
                    }
                }
                break;
        }
    }

    /**
     * Only the bar_draw toolbar item is guarded here. Clicking it without a purchasing org shows a
     * tip and cancels the click; every other item passes through unchanged.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        switch (itemKey) {
            case "bar_draw":
                // 校验采购组织是否录入
                DynamicObject org = (DynamicObject) model.getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurContractPlugin_3", "scmc-conm-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * Only the first entry of the change set is read, so the value and row index come from that
     * entry. For header fields, rowIndex is not used.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The method returns at once unless CommonUtils.isRealChanged accepts the first change.
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "material":
                changeMaterial((DynamicObject) newValue, rowIndex);
                break;
            // After the supplier cascade, an empty invoice business type is derived from the new
            // supplier's invoice category together with the form's app id. An invoice business
            // type that is already set is left alone.
            case "supplier":
                changeSupplier(newValue);
                DynamicObject invoicebiztype = (DynamicObject) this.getModel().getValue("invoicebiztype");
                // A cleared supplier never derives an invoice business type.
                if (invoicebiztype == null && newValue != null) {
                    DynamicObject supplier = (DynamicObject) newValue;
                    DynamicObject invoicecategory = supplier.getDynamicObject("invoicecategory");
                    // A supplier with no invoice category passes 0 as the category id to
                    // InvoiceBiztypeHelper.
                    Long invoicecategoryId = 0L;
                    if (invoicecategory != null) {
                        invoicecategoryId = (Long) invoicecategory.getPkValue();
                    }
                    // Without an app id the helper is not called, so invoicebiztype stays empty.
                    if (this.getView().getFormShowParameter().getAppId() != null) {
                        invoicebiztype = InvoiceBiztypeHelper.getInvoiceBizType(invoicecategoryId, this.getView().getFormShowParameter().getAppId());
                    }

                    if (invoicebiztype != null) {
                        this.getModel().setValue("invoicebiztype", invoicebiztype.getPkValue());
                    }
                }

                break;
            case "providersupplier":
                changeProviderSupplier(newValue);
                break;
            case "contparties":
                // 更新甲方相关信息
                changeContParties();
                break;
            // Typing a free-text address unlinks the structured address. beginInit/endInit put the
            // model in init mode so that this write does not start another round of change
            // handling between the two address fields.
            case "provideraddress":
                getModel().beginInit();
                getModel().setValue("provideraddressf7", null);
                getModel().endInit();
                break;
            // Choosing a structured address copies its detailaddress into the text field in init
            // mode. updateView is called explicitly so that the text control shows the copied
            // value. Clearing the picker leaves the text as it is.
            case "provideraddressf7":
                DynamicObject newAddress = (DynamicObject) newValue;
                if (newAddress != null) {
                    getModel().beginInit();
                    getModel().setValue("provideraddress", newAddress.getString("detailaddress"));
                    getView().updateView("provideraddress");
                    getModel().endInit();
                }
                break;

            // isprepay is a payment-entry row field. When it is turned on, the contract type's
            // pretimepoint is copied into the same row, but only if the type exists and its
            // pretimepoint is not empty. When it is turned off, the row's pretimepoint is set to
            // an empty string. afterAddRow applies the same rule to new rows.
            case "isprepay":
                if (newValue != null) {
                    Boolean isprepay = (Boolean) newValue;
                    if (isprepay) {
                        DynamicObject type = (DynamicObject) this.getModel().getValue("type");
                        if (type != null) {
                            String pretimepoint = type.getString("pretimepoint");
                            if (!StringUtils.isEmpty(pretimepoint)) {
                                // 设置预付节点
                                this.getModel().setValue("pretimepoint", pretimepoint, rowIndex);
                            }
                        }
                    } else {
                        this.getModel().setValue("pretimepoint", "", rowIndex);
                    }
                }
                break;
            // A new contract type can change whether the ledger button should be shown.
            case "type":
                // 成本性费用合同，才展现合同台账链接按钮
                setLedgerBtnControl();
                break;
        }
    }

    /**
     * Only new payentry rows are handled. For each added row the isprepay/pretimepoint rule from
     * propertyChanged is applied using the row's initial isprepay value, so a row whose isprepay
     * is null or false gets an empty pretimepoint.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "payentry":
                // 自动带入付款条件的预付节点
                DynamicObject type = (DynamicObject) this.getModel().getValue("type");
                // The contract type is read once before the loop and reused for every added row.
                if (rowDataEntities != null && rowDataEntities.length > 0) {
                    for (RowDataEntity rowDataEntity : rowDataEntities) {
                        int rowIndex = rowDataEntity.getRowIndex();
                        // The row index comes from each RowDataEntity so that the value is read
                        // from and written to the new row rather than the focused row.
                        Boolean isprepay = (Boolean) this.getModel().getValue("isprepay", rowIndex);
                        if (isprepay != null && isprepay) {
                            if (type != null) {
                                String pretimepoint = type.getString("pretimepoint");
                                if (!StringUtils.isEmpty(pretimepoint)) {
                                    // 设置预付节点
                                    this.getModel().setValue("pretimepoint", pretimepoint, rowIndex);
                                }
                            }
                        } else {
                            this.getModel().setValue("pretimepoint", "", rowIndex);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Clicking the provideraddress text control opens the provideraddressf7 picker, but only when
     * a purchasing org is set. The picker then goes through beforeF7Select, which still requires a
     * delivery supplier.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获取事件源，即被点击的控件
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Without an org the method returns here, so the second check below is only reached when
        // an org is present.
        if (key.equals("provideraddress")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurContractPlugin_8", "scmc-conm-formplugin"));
                return;
            }
        }

        // Calling click() on the picker control opens it as if the user had clicked it.
        if (c.getKey().equalsIgnoreCase("provideraddress")) {
            BasedataEdit provideraddressf7 = this.getControl("provideraddressf7");
            provideraddressf7.click();
        }
    }

    /**
     * Two operations are guarded. renew is blocked when a renewal already exists, and
     * payaccordsetting is blocked on unsaved bills and sent through a yes/no confirmation before
     * it runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        String key = operate.getOperateKey();
        // 合同续签_如果已经有续签合同，则提示不能再次续签
        if ("renew".equals(key)) {
            // A renewal of this bill is a bill of the same form type whose framenum equals this
            // bill number and whose isrenew flag is true.
            DynamicObject bill = this.getModel().getDataEntity();
            String formId = bill.getDataEntityType().getName();
            String billno = bill.getString("billno");
            // "in" is used with a single bill number, so it matches framenum against that one
            // value.
            QFilter filter = new QFilter("framenum", "in", billno).and(new QFilter("isrenew", "=", true));
            DynamicObject[] renewBills = BusinessDataServiceHelper.load(formId, "id,framenum,billno,biztimebegin,biztimeend", filter.toArray());
            // If several renewals exist, only the first bill number loaded is named in the tip.
            if (renewBills != null && renewBills.length > 0) {
                DynamicObject renewBill = renewBills[0];
                String renewBillNo = renewBill.getString("billno");
                String tip = String.format(ResManager.loadKDString("下游已有续签合同“%1$s”，无法再次续签。", "PurContractPlugin_7", "scmc-conm-formplugin"), renewBillNo);
                this.getView().showTipNotification(tip);
                args.setCancel(true);
            }
        } else if ("payaccordsetting".equals(key)) {
            // 已保存单据才能操作
            DynamicObject bill = this.getModel().getDataEntity();
            Object pkValue = bill.getPkValue();
            // The operation needs a saved, unchanged bill. A null or 0L primary key, an entity not
            // loaded from the database, or unsaved edits in the model each cancel it with a tip to
            // save or refresh.
            boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
            boolean dataChanged = this.getModel().getDataChanged();
            // 新建或有未保存修改的单据
            if (pkValue == null || pkValue.equals(0L) || !isFromDataBase || dataChanged) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请保存或刷新单据。", "PurContractPlugin_12", "scmc-conm-formplugin"));
                return;
            }
            // 询问是否继续
            if (!"true".equals(option.getVariableValue("payaccordsetting", ""))) {
                // On the first pass the option variable is not "true". The message describes the
                // switch away from the current isallowoverpay value: true means it will become
                // "no" and overpayment will be blocked, false means it will become "yes" and
                // overpayment will be allowed.
                boolean isOverPay = (boolean) getModel().getValue("isallowoverpay");
                String billNo = (String) this.getModel().getValue("billno");

                String msg;
                if (isOverPay) {
                    msg = String.format(ResManager.loadKDString("%1$s单据“按履约支付”将由“是”更改为“否”，严格控制付款金额不允许超过单据价税合计，是否继续？", "PurContractPlugin_10", "scmc-conm-formplugin"), billNo);
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s单据“按履约支付”将由“否”更改为“是”，允许付款金额超过单据价税合计，是否继续？", "PurContractPlugin_11", "scmc-conm-formplugin"), billNo);
                }

                // The callback id "payaccordsetting" is how confirmCallBack recognises this
                // dialog. The current operation is cancelled here and runs again only if the user
                // answers Yes.
                ConfirmCallBackListener listener = new ConfirmCallBackListener("payaccordsetting", this);
                getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);

                args.setCancel(true); // 取消操作，待确认后再执行
                return;
            }
        }
    }


    /**
     * 数据绑定完成后触发
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Ledger button visibility is set only when the bound bill has a purchasing org. Otherwise
        // the button keeps its current visibility.
        super.afterBindData(e);
        // 设置合同台账按钮可见性
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            setLedgerBtnControl();
        }
    }

    /**
     * 工具栏 / 操作列表 操作事件触发
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Every operation that finishes ends by recomputing the ledger button visibility. The
        // ledger operation also opens the downstream ledger, and payaccordsetting refreshes the
        // form so the changed isallowoverpay value is shown.
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "ledger":
                showLedgerForm();
                break;
            case "payaccordsetting":
                // 刷新
                this.getView().invokeOperation("refresh");
                break;
        }
        // 成本性费用合同，才展现合同台账链接按钮
        setLedgerBtnControl();
    }

    /**
     * confirm回调
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Answering Yes re-invokes payaccordsetting with the option variable "payaccordsetting"
        // set to "true", which makes beforeDoOperation skip the confirmation on the second pass.
        // Any other answer leaves the operation cancelled.
        String key = event.getCallBackId();
        switch (key) {
            case "payaccordsetting":
                if (event.getResult().equals(MessageBoxResult.Yes)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("payaccordsetting", "true");
                    this.getView().invokeOperation("payaccordsetting", option);
                }
                break;
        }
    }

    /**
     * 打开下游合同台账单据
     */
    private void showLedgerForm() {
        // ledgerid holds the primary key of the downstream er_contractbill. Both null and 0 mean
        // there is no ledger, and a tip is shown instead of a form.
        IDataModel model = this.getModel();
        Long ledgerId = (Long) model.getValue("ledgerid");
        // A valid id opens that ledger bill in a new main tab.
        if (ledgerId != null && ledgerId != 0) {
            BillShowParameter ledgerParam = new BillShowParameter();
            ledgerParam.setFormId("er_contractbill");
            ledgerParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ledgerParam.setPkId(ledgerId);
            this.getView().showForm(ledgerParam);
        } else {
            String tip = String.format(ResManager.loadKDString("下游无合同台账单据。", "PurContractPlugin_9", "scmc-conm-formplugin"));
            this.getView().showTipNotification(tip);
        }
    }

    /**
     * 成本性费用合同，才展现合同台账链接按钮
     */
    private void setLedgerBtnControl() {
        // The ledger button is visible only when the contract type is set and its costexpense flag
        // is true; in every other case it is hidden.
        DynamicObject type = (DynamicObject) this.getModel().getValue("type");
        if (type != null) {
            boolean costExpense = type.getBoolean("costexpense");
            if (costExpense) {
                this.getView().setVisible(Boolean.TRUE, "ledger");
            } else {
                this.getView().setVisible(Boolean.FALSE, "ledger");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "ledger");
        }
    }

    //region 数据处理方法

    /**
     * 表体-物料行改变的时候联动带出各种默认值
     *
     * @param material
     * @param rowIndex
     */
    private void changeMaterial(DynamicObject material, int rowIndex) {
        // Clearing the material clears the row's unit and delivery address, and the tax rate is
        // left as it is.
        IDataModel model = getModel();
        if (material == null) {
            model.setValue("unit", null, rowIndex);
            model.setValue("deliveraddress", null, rowIndex);
            return;
        }
        //物料带出“采购单位”
        DynamicObject purchaseunit = material.getDynamicObject("purchaseunit");
        // The unit comes from the material's purchase unit, or is set to null when the material
        // has none.
        model.setValue("unit", purchaseunit == null ? null : purchaseunit.getPkValue(), rowIndex);
        //合同行清空供货地址
        model.setValue("deliveraddress", null, rowIndex);
        // 物料没有默认税率，自动将供应商的默认税率带入合同行
        if (material.getDynamicObject("masterid.taxrate") == null) {
            // The supplier's tax rate is used only when the material master has no tax rate. If
            // the supplier is empty or has no tax rate either, taxrateid keeps its current value.
            Optional.ofNullable(this.getModel().getValue("supplier"))
                    .flatMap(supplier -> Optional.ofNullable(((DynamicObject) supplier).getDynamicObject("taxrate")))
                    .ifPresent(supplierTaxRate ->
                            getModel().setValue("taxrateid", supplierTaxRate.getPkValue(), rowIndex)
                    );
        }
    }

    /**
     * 甲方结算方式 采购/销售
     *
     * @param bill
     * @param roleType
     */
    private void cusAndSupSettletype(IDataModel bill, String roleType) {
        //设置默认的结算方式
        QFilter isdefault = new QFilter("isdefault", "=", Boolean.TRUE);
        // Fills settletype only when it is empty. The role's own settlementtypeid is used first,
        // then the default settlement type, and null when neither exists. Unlike changeSupplier,
        // this method does not check whether the role's settlement type is enabled.
        QFilter isenable = new QFilter("enable", "=", "1");
        QFilter filter = isdefault.and(isenable);
        // The default settlement type is an enabled bd_settlementtype with isdefault true, read
        // through the cache.
        DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[]{filter});
        if (bill.getValue("settletype") == null) {
            DynamicObject role = (DynamicObject) bill.getValue(roleType);
            if (role != null) {
                DynamicObject settlementtypeid = role.getDynamicObject("settlementtypeid");
                if (settlementtypeid == null) {
                    bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
                } else {
                    bill.setValue("settletype", settlementtypeid.getPkValue());
                }
            } else {
                bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
            }
        }
    }

    /**
     * 改变供货供应商,带出供货地址和供货供应商联系人
     *
     * @param newValue
     */
    private void changeProviderSupplier(Object newValue) {
        // A cleared delivery supplier also clears its contact and the text address. A non-null
        // value that is not a DynamicObject changes nothing.
        if (newValue == null) {
            IDataModel bill = this.getModel();
            bill.setValue("providerlinkman", null);
            bill.setValue("provideraddress", null);
            // 供货供应商清空，清空联系人和供货地址
        } else if (newValue instanceof DynamicObject) {
            DynamicObject providerSupplier = (DynamicObject) newValue;
            String providerAddress = null;
            DynamicObjectCollection linkmans = null;
            // The address is built by SupplierHelper.getAddress from the delivery supplier.
            if (providerSupplier != null) {
                providerAddress = SupplierHelper.getAddress(providerSupplier);
                linkmans = providerSupplier.getDynamicObjectCollection("entry_linkman");
            }

            // 供货供应商联系人：优先默认联系人，否则取首个有效联系人
            Long supplierLinkmanId = null;
            // A valid default contact wins and stops the loop; otherwise the first valid contact
            // is kept. Example: rows [A invalid, B valid, C default and valid] give B first and
            // then C, so C is chosen. Rows [A default but invalid, B valid] give B. If every row
            // is invalid, the contact is set to null.
            if (linkmans != null) {
                for (DynamicObject linkman : linkmans) {
                    boolean isDefault = linkman.getBoolean("isdefault_linkman");
                    boolean invalid = linkman.getBoolean("invalid");
                    // 默认联系人
                    if (isDefault && !invalid) {
                        supplierLinkmanId = (Long) linkman.getPkValue();
                        break;
                    } else {
                        // 首个联系人：供应商允许没有默认联系人且有多个联系人，带出首个有效联系人
                        if (supplierLinkmanId == null && !invalid) {
                            supplierLinkmanId = (Long) linkman.getPkValue();
                        }
                    }
                }
            }
            // Both fields are written even when they are null, so a previous supplier's contact or
            // address does not carry over.
            IDataModel bill = this.getModel();
            bill.setValue("providerlinkman", supplierLinkmanId);
            bill.setValue("provideraddress", providerAddress);
        }
    }

    /**
     * 改变供应商-联动到供货、开票、收款供应商
     *
     * @param newValue
     */
    private void changeSupplier(Object newValue) {
        // Clearing the ordering supplier clears the three related suppliers and the three party B
        // fields. Settlement type and currency are left unchanged.
        if (newValue == null) {
            IDataModel bill = this.getModel();
            bill.setValue("providersupplier", null);
            bill.setValue("invoicesupplier", null);
            bill.setValue("receivesupplier", null);
            bill.setValue("party2nd", null);
            bill.setValue("contactperson2nd", null);
            bill.setValue("phone2nd", null);
            return;
        } else if (newValue instanceof DynamicObject) {
            DynamicObject supplier = (DynamicObject) newValue;
            DynamicObject settlementCy = null;
            DynamicObject settlementType = null;
            if (supplier != null) {
                settlementCy = supplier.getDynamicObject("settlementcyid");
                settlementType = supplier.getDynamicObject("settlementtypeid");
            }

            IDataModel bill = this.getModel();
            // Each related supplier comes from the matching field of the ordering supplier through
            // getSupplierValue, and becomes null when that field is empty.
            bill.setValue("providersupplier", getSupplierValue(supplier, "deliversupplierid"));
            bill.setValue("invoicesupplier", getSupplierValue(supplier, "invoicesupplierid"));
            bill.setValue("receivesupplier", getSupplierValue(supplier, "receivingsupplierid"));
            bill.setValue("party2nd", supplier.getLocaleString("name"));
            bill.setValue("contactperson2nd", supplier.getLocaleString("linkman").toString());
            bill.setValue("phone2nd", supplier.get("bizpartner_phone"));
            // The supplier's settlement type is used only if a query finds it enabled. When it is
            // disabled, or when the supplier has none, the default settlement type is used, and
            // settletype is cleared if no default exists either.
            if (settlementType != null) {
                // 查看供应商结算方式是否启用
                Long settlementTypeId = (Long) settlementType.getPkValue();
                QFilter isenable = new QFilter("enable", "=", "1");
                QFilter id = new QFilter("id", "=", settlementTypeId);
                DynamicObject enabledSettlementType = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,", new QFilter[]{id.and(isenable)});
                if (enabledSettlementType == null) {
                    getSettleTypeDefault(bill);
                } else {
                    // 如果【供应商结算方式】可用，则以供应商结算方式来带入
                    bill.setValue("settletype", settlementType.getPkValue());
                }
            } else if (settlementType == null) {
                // 默认结算方式
                getSettleTypeDefault(bill);
            }

            // 如果结算币别属性为空时，带出合同币别
            if (!Boolean.parseBoolean(this.getPageCache().get("isdraw"))) {
                // The settlement currency is skipped when the page cache flag "isdraw" reads
                // "true"; a missing flag parses as false. Otherwise the supplier's settlement
                // currency is used, then the contract currency, then null.
                if (settlementCy != null) {
                    bill.setValue("settlecurrency", settlementCy.getPkValue());
                } else {
                    DynamicObject currency = (DynamicObject) bill.getValue("currency");
                    bill.setValue("settlecurrency", currency == null ? null : currency.getPkValue());
                }
            }
        }
    }

    /**
     * 改变合同主体,带出甲方名称、甲方联系人、甲方联系电话到对应字段
     */
    private void changeContParties() {
        // Copies the contract party's name, contacts and phone into the party A fields, or clears
        // all three when the contract party is empty.
        IDataModel model = this.getModel();
        DynamicObject contParties = (DynamicObject) model.getValue("contparties");
        if (contParties != null) {
            model.setValue("party1st", contParties.getLocaleString("name"));
            model.setValue("contactperson1st", contParties.getString("contacts"));
            model.setValue("phone1st", contParties.get("phone"));
        } else {
            model.setValue("party1st", null);
            model.setValue("contactperson1st", null);
            model.setValue("phone1st", null);
        }
    }

    /**
     * 带出供货、开票、收款供应商
     *
     * @param supplier
     * @param otherSupplier
     * @return
     */
    private Long getSupplierValue(DynamicObject supplier, String otherSupplier) {
        // Resolves a related supplier of the given supplier through
        // SupplierHelper.getSupplierOriginal and returns its primary key, or null when the
        // supplier or the related supplier is missing.
        if (supplier == null) {
            return null;
        }
        DynamicObject other = SupplierHelper.getSupplierOriginal(supplier, otherSupplier);
        return other == null ? null : (Long) other.getPkValue();
    }

    /**
     * 带入默认且启用的结算方式，不存在时清空结算方式
     *
     * @param bill
     */
    private void getSettleTypeDefault(IDataModel bill) {
        //设置默认的结算方式
        QFilter isdefault = new QFilter("isdefault", "=", Boolean.TRUE);
        // Unlike cusAndSupSettletype, this method always writes settletype, clearing it when no
        // enabled default exists. It also reads the default with a direct load instead of the
        // cache.
        QFilter isenable = new QFilter("enable", "=", "1");
        QFilter filter = isdefault.and(isenable);
        DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,", new QFilter[]{filter});
        if (defaultSettlementType != null) {
            bill.setValue("settletype", defaultSettlementType.getPkValue());
        } else {
            bill.setValue("settletype", null);
        }
    }
    //endregion


}
