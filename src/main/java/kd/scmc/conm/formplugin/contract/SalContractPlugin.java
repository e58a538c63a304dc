/*
 * Drives the sales contract form: it narrows the lists offered by lookup fields, fills dependent
 * fields when the customer, receiving customer, material, partner or address changes, and checks
 * toolbar buttons and operations before they run. Lookup filtering happens in beforeF7Select,
 * which refuses every lookup except org until a sales organization is chosen. Field cascades
 * happen in propertyChanged, which hands off to changeMaterial, customerChanged and
 * changeContParties and writes most values through setValueIfExists. The configuration button is
 * checked in beforeItemClick and opens a modal dialog from itemClick, and closedCallBack writes
 * the dialog's result into the focused entry row. After the match and pre-invoicing operations,
 * afterDoOperation opens follow-up pages or generates downstream bills, and the page cache
 * supplies the creation mode and memoizes legal-entity lookups.
 */
package kd.scmc.conm.formplugin.contract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.BotpHelper;
import kd.scmc.conm.business.helper.CustomerHelper;
import kd.scmc.conm.business.pojo.ReturnResultInfo;
import kd.scmc.conm.enums.EnableStatusEnum;
import kd.scmc.conm.enums.MaterialConfigPropertiesEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 销售合同功能单据插件
 */
public class SalContractPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * Written to only by the pre-invoicing branch of afterDoOperation, when the receivable service
     * call throws or the push to financial receivables fails.
     */
    private static final Log log = LogFactory.getLog(SalContractPlugin.class);

    /**
     * 选配 标识符
     */
    public static final String SELCONFIG = "selconfig";

    /**
     * 预制发票 标识符
     */
    public static final String PREINVOICING = "preinvoicing";

    /**
     * Attaches this plugin as the before-lookup listener to every lookup field the current layout
     * contains, so beforeF7Select can filter or cancel them; each control is null-checked because
     * a layout may omit it, and a missing control is simply skipped.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit entrySettleOrg = this.getView().getControl("entrysettleorg");
        if (entrySettleOrg != null) {
            entrySettleOrg.addBeforeF7SelectListener(this);
        }
        BasedataEdit recentrysettleorg = this.getView().getControl("recentrysettleorg");
        if (recentrysettleorg != null) {
            recentrysettleorg.addBeforeF7SelectListener(this);
        }
        BasedataEdit reclinkmanEdit = this.getView().getControl("reclinkman");
        if (reclinkmanEdit != null) {
            reclinkmanEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit customerEdit = this.getView().getControl("customer");
        if (customerEdit != null) {
            customerEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit recCustomer = this.getView().getControl("reccustomer");
        BasedataEdit settleCustomer = this.getView().getControl("settlecustomer");
        BasedataEdit payCustomer = this.getView().getControl("payingcustomer");
        if (recCustomer != null) {
            recCustomer.addBeforeF7SelectListener(this);
        }
        if (settleCustomer != null) {
            settleCustomer.addBeforeF7SelectListener(this);
        }
        if (payCustomer != null) {
            payCustomer.addBeforeF7SelectListener(this);
        }
        BasedataEdit linkMan = getControl("linkman");
        if (linkMan != null) {
            linkMan.addBeforeF7SelectListener(this);
        }
        BasedataEdit contpartiesEdit = this.getView().getControl("contparties");
        if (contpartiesEdit != null) {
            contpartiesEdit.addBeforeF7SelectListener(this);
        }
        // The address text field gets a click listener rather than a lookup listener; click()
        // turns that click into opening the receiveaddressf7 lookup.
        Control receiveaddress = this.getControl("receiveaddress");
        if (receiveaddress != null) {
            this.addClickListeners(new String[] { "receiveaddress" });
        }
        BasedataEdit receiveaddressf7 = getControl("receiveaddressf7");
        if (receiveaddressf7 != null) {
            receiveaddressf7.addBeforeF7SelectListener(this);
        }
        BasedataEdit material = this.getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
        // Registered without a null check, unlike the other controls; item clicks on this toolbar
        // reach beforeItemClick and itemClick.
        this.addItemClickListeners(new String[] { "tbmain" });
        BasedataEdit suitOrg = this.getView().getControl("suitorg");
        if (suitOrg != null) {
            suitOrg.addBeforeF7SelectListener(this);
        }
        BasedataEdit configuredcode = this.getControl("configuredcode");
        if (configuredcode != null) {
            configuredcode.addBeforeF7SelectListener(this);
        }
        // Entry toolbar clicks go through the same beforeItemClick and itemClick handlers, where
        // the configuration key is validated and then acted on.
        Toolbar tbmainentry = this.getView().getControl("tbmainentry");
        if (tbmainentry != null) {
            tbmainentry.addItemClickListener(this);
        }
    }

    /**
     * Fills defaults only for bills created by a non-API import: the creation mode is read from
     * the page cache under "billcretype", and interactive new bills or API imports return early
     * without any defaulting.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String billcretype = this.getPageCache().get("billcretype");
        if (!BillImportHelper.isImport(billcretype)) {
            return;
        }

        // API-driven imports are left untouched, so only other import modes receive the
        // settlement-type and partner defaults below.
        if (BillImportHelper.isAPI(billcretype)) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without a sales organization on the imported bill nothing is defaulted.
        if (org == null) {
            return;
        }

        // Sets settletype from the ordering customer's settlement type, or the default enabled
        // one, but only when the imported bill left settletype empty; then copies the contract
        // partner's name, contact and phone into the second-party fields.
        cusAndSupSettletype(this.getModel(), "customer");
        changeContParties();
    }

    /**
     * Validates a toolbar click before it runs; setting cancel here stops the matching itemClick
     * from doing anything, so itemClick can assume the checks passed.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        IDataModel model = this.getModel();
        switch (itemKey) {
            // The draw button is refused until a sales organization is set.
            case "bar_draw":
                DynamicObject org = (DynamicObject) model.getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择销售组织。", "SalContractPlugin_3", "scmc-conm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                break;
            case SELCONFIG: {
                // If the click was already cancelled elsewhere, the checks are skipped and the
                // cancelled state is kept.
                if (e.isCancel()) {
                    break;
                }
                AbstractGrid billentry = getControl("billentry");
                // A focus row of -1 means no entry row is focused, so there is no material to
                // configure.
                int focusEntryRow = billentry.getEntryState().getFocusRow();
                if (focusEntryRow == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条物料分录，再进行选配。", "SalContractPlugin_6",
                            "scmc-conm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // Even with a focused row, selecting two or more rows is rejected because the
                // configuration result is written back to a single row.
                int[] selectrows = ((EntryGrid) billentry).getSelectRows();
                if (selectrows != null && selectrows.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条物料分录，再进行选配。", "SalContractPlugin_6",
                            "scmc-conm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // The material is read from the focused row, the same row that
                // showProductConfigForm and closedCallBack later use.
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", focusEntryRow);
                if (material == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先维护物料，再进行选配。", "SalContractPlugin_7", "scmc-conm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // Only materials whose master record carries the configuration-part value of
                // MaterialConfigPropertiesEnum may be configured; any other configproperties value
                // cancels the click.
                if (!MaterialConfigPropertiesEnum.CONFIG.getValue()
                        .equals(material.getDynamicObject("masterid").getString("configproperties"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择配置属性为“配置件”的物料，再进行选配。",
                            "SalContractPlugin_8", "scmc-conm-formplugin"));
                    e.setCancel(true);
                    return;
                }
            }
            // A configuration click that passed every check falls through to here and is left
            // uncancelled, so itemClick proceeds.
            default:
                break;
        }
    }

    /**
     * Acts only on the configuration key; all of its preconditions were checked in
     * beforeItemClick, so this just opens the dialog.
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case SELCONFIG:// 选配
                showProductConfigForm();
                break;
            default:
                break;
        }
    }

    /**
     * Applies per-field list filters before a lookup opens. Apart from a lookup on org itself,
     * every lookup is cancelled with a tip while no sales organization is set, so the field cases
     * below can rely on org being present.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String name = e.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (!"org".equals(name)) {
            if (org == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择销售组织。", "SalContractPlugin_10", "scmc-conm-formplugin"));
                e.setCancel(true);
                return;
            }
        }
        switch (name) {
            // Limits the receipt-plan settlement organization to the legal entities of the sales
            // organization and of the first entry row's inventory organization, searching upward
            // through the org tree; if both resolve to the same company the set holds one id.
            case "recentrysettleorg":
                Set<Object> settleOrgIds = new HashSet<>();
                DynamicObject salesOrg = (DynamicObject) this.getModel().getValue("org"); // 销售组织
                settleOrgIds.add(getCompanyByOrg(salesOrg, false, true));
                // Only row 0 of the entry is consulted, whatever row the user is editing.
                DynamicObject entryInvOrg = (DynamicObject) this.getModel().getValue("entryinvorg", 0); // 库存组织
                settleOrgIds.add(getCompanyByOrg(entryInvOrg, false, true));

                if (settleOrgIds.size() == 0) {
                    return;
                }
                // setFilter replaces the list's filter, so any earlier filter on this lookup is
                // discarded.
                QFilter settleOrgFilter = new QFilter("id", "in", settleOrgIds);
                showParameter.getListFilterParameter().setFilter(settleOrgFilter);
                break;
            // No list filter is added here; the case only repeats the sales-organization check.
            case "suitorg":
                DynamicObject salOrg = (DynamicObject) this.getModel().getValue("org");
                // 销售组织控制
                if (salOrg == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择销售组织。", "SalContractPlugin_3", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            // Contact lookup requires a receiving customer first, then offers only that customer's
            // own contact rows.
            case "reclinkman":
                if (this.getModel().getValue("reccustomer") == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择收货客户。", "SalContractPlugin_0", "scmc-conm-formplugin"));
                    e.setCancel(true);
                } else {
                    final DynamicObject recCustomer = (DynamicObject) this.getModel().getValue("reccustomer");
                    if (recCustomer != null) {
                        DynamicObjectCollection linkmans = recCustomer.getDynamicObjectCollection("entry_linkman");
                        // Keeps contact rows whose invalid flag is false; if every contact is
                        // marked invalid the id list is empty and the lookup shows nothing.
                        List<Long> validLinkmanIds = linkmans.stream().filter(linkman -> !linkman.getBoolean("invalid"))
                                .map(linkman -> (Long) linkman.getPkValue()).collect(Collectors.toList());
                        // Both conditions are ANDed, so a contact must belong to the receiving
                        // customer and be one of its valid entries.
                        QFilter qFilter = new QFilter("customerid", "=", recCustomer.getPkValue());
                        QFilter ids = new QFilter("id", "in", validLinkmanIds);
                        showParameter.getListFilterParameter().setFilter(qFilter.and(ids));
                    } else {
                        showParameter.getListFilterParameter()
                                .setQFilters(Collections.singletonList(new QFilter("customerid", "=", 0)));
                    }
                }
                break;
            // Ordering-customer lookup appends its condition to the existing QFilters instead of
            // replacing them, so filters set by the framework or other plugins still apply.
            case "customer":
                // 订货客户过滤
                QFilter blockedorder = new QFilter("blockedorder", "=", "0");
                QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
                // Customers must have blockedorder equal to "0" and a bizfunction text containing
                // "1", combined with AND.
                showParameter.getListFilterParameter().getQFilters().add(blockedorder.and(bizfunction));
                break;
            // Receiving customers can be chosen only after an ordering customer is set.
            case "reccustomer":
                // 收货客户
                if (this.getModel().getValue("customer") != null) {
                    QFilter recBizFunction = new QFilter("bizfunction", "like", "%4%");
                    QFilter status = new QFilter("status", "=", "C");
                    QFilter enable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                    QFilter customerstatus = new QFilter("customerstatus.number", "=", "ZSKH");
                    // All four conditions must hold at once, and the combined filter is appended
                    // to the existing ones.
                    QFilter filters = status.and(enable).and(recBizFunction).and(customerstatus);
                    showParameter.getListFilterParameter().getQFilters().add(filters);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择订货客户。", "SalContractPlugin_1", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            // Same pattern as the receiving customer: requires an ordering customer, then appends
            // a bizfunction text match on "2".
            case "settlecustomer":
                // 结算客户
                if (this.getModel().getValue("customer") != null) {
                    QFilter filter = new QFilter("bizfunction", "like", "%2%");
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择订货客户。", "SalContractPlugin_1", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            // Requires an ordering customer, then appends a bizfunction text match on "3".
            case "payingcustomer":
                // 收款客户
                if (this.getModel().getValue("customer") != null) {
                    QFilter filter = new QFilter("bizfunction", "like", "%3%");
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择订货客户。", "SalContractPlugin_1", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            // setQFilters with a single-element list replaces every existing filter, leaving only
            // the partner-role condition.
            case "partb":
                // 乙方过滤合作伙伴角色
                showParameter.getListFilterParameter()
                        .setQFilters(Collections.singletonList(new QFilter("partnerrole", "=", "2")));
                break;
            // Address lookup requires a receiving customer, then replaces all filters with two:
            // addresses of that customer and not marked invalid.
            case "receiveaddressf7":
                DynamicObject customer = (DynamicObject) this.getModel().getValue("reccustomer");
                if (customer == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择收货客户。", "SalContractPlugin_0", "scmc-conm-formplugin"));
                    e.setCancel(true);
                    break;
                }
                // The customer key is passed as its string form to the "in" condition.
                QFilter customerFilter = new QFilter("customerid", "in", customer.getPkValue().toString());
                QFilter invalidFilter = new QFilter("invalid", "=", "0");
                showParameter.getListFilterParameter()
                        .setQFilters(Arrays.asList(new QFilter[] { customerFilter, invalidFilter }));
                break;
            // Material lookup requires a contract type; the extra filter depends on the business
            // type of that contract type.
            case "material":
                // 物料根据合同类型进行过滤。
                if (this.getModel().getValue("type") != null) {
                    // 合同类型的业务类型编码为212时，按物料服务属性过滤
                    Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("type").getDynamicObject("biztype")).ifPresent(biztype -> {
                        // Only when the business type number is "212" is the list limited to
                        // materials whose master service attribute matches the fixed id; a type
                        // without a business type, or with any other number, leaves the list
                        // unfiltered.
                        if ("212".equals(biztype.getString("number"))) {
                            showParameter.getListFilterParameter().getQFilters().add(
                                    new QFilter("masterid.serviceattribute.fbasedataid_id", "=", 1194029708862343168L));
                        }
                    });
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择合同类型。", "SalContractPlugin_2", "scmc-conm-formplugin"));
                    e.setCancel(true);
                }
                break;
            // Configuration codes are filtered by the material of the current entry row; with no
            // material or no master record the break leaves the list unfiltered.
            case "configuredcode":
                // 配置编码
                int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
                if (material == null || material.getDynamicObject("masterid") == null) {
                    break;
                }
                // The filter uses the master material id, not the sales-info record stored on the
                // row.
                QFilter qFilter = new QFilter("material", "=", material.getDynamicObject("masterid").getPkValue());
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            default:
                break;
        }

    }

    /**
     * Reacts to a change only when CommonUtils reports it as a real change, and looks only at the
     * first entry of the change set for the new value and row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // The row index is passed on for entry-level fields such as material.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "material":
                changeMaterial((DynamicObject) newValue, rowIndex);
                break;
            case "customer":
                customerChanged((DynamicObject) newValue);
                break;
            // Clearing the receiving customer passes a null handle, which clears both contact and
            // address; otherwise each value is taken from CustomerHelper for the new customer.
            case "reccustomer":
                setValueIfExists("reclinkman",
                        newValue == null ? null : () -> CustomerHelper.getLinkman((DynamicObject) newValue));
                setValueIfExists("receiveaddress",
                        newValue == null ? null : () -> CustomerHelper.getAddress((DynamicObject) newValue));
                break;
            case "contparties":
                changeContParties();
                break;
            // Typing a free-text address clears the address lookup; beginInit and endInit keep
            // that write from raising another change event that would bounce back here.
            case "receiveaddress":
                this.getModel().beginInit();
                this.getModel().setValue("receiveaddressf7", null);
                this.getModel().endInit();
                break;
            case "receiveaddressf7":
                DynamicObject newAddress = (DynamicObject) newValue;
                // Clearing the lookup keeps whatever address text is already in the field.
                if (newAddress == null) {
                    break;
                }
                this.getModel().beginInit();
                // Copies the selected address record's detail text into the text field, again
                // inside an init block so the text change does not clear the lookup it came from.
                this.getModel().setValue("receiveaddress", newAddress.getString("detailaddress"));
                // The text field is refreshed explicitly because the value was written inside the
                // init block.
                this.getView().updateView("receiveaddress");
                this.getModel().endInit();
                break;
            default:
                break;
        }
    }

    /**
     * A click on the address text field first requires a sales organization, then opens the
     * receiveaddressf7 lookup; the chosen record flows back through propertyChanged into the text
     * field.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if (key.equals("receiveaddress")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择销售组织。", "SalContractPlugin_10", "scmc-conm-formplugin"));
                return;
            }
        }
        // Reached for the address key only when a sales organization is present, since the check
        // above returns otherwise.
        if (c.getKey().equalsIgnoreCase("receiveaddress")) {
            BasedataEdit receiveaddressf7 = getControl("receiveaddressf7");
            receiveaddressf7.click();
        }
    }

    /**
     * Blocks two operations before they run: renewing a contract that already has a renewal, and
     * matching advance receipts without a settlement organization on the receipt plan.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();

        switch (key) {
            // Looks for any bill of the same form whose framenum equals this bill number and whose
            // isrenew flag is true; if one exists, the first found is named in the tip and the
            // renewal is cancelled.
            case "renew":
                DynamicObject bill = getModel().getDataEntity();
                String formId = bill.getDataEntityType().getName();
                String billno = bill.getString("billno");

                // With a single bill number, the "in" condition behaves as an equality test.
                QFilter filter = new QFilter("framenum", "in", billno).and(new QFilter("isrenew", "=", true));
                DynamicObject[] renewBills = BusinessDataServiceHelper.load(formId,
                        "id,framenum,billno,biztimebegin,biztimeend", filter.toArray());

                if (renewBills != null && renewBills.length > 0) {
                    DynamicObject renewBill = renewBills[0];
                    String renewBillNo = renewBill.getString("billno");

                    String tip = String
                            .format(ResManager.loadKDString("下游已有续签合同“%1$s”，无法再次续签。", "SalContractPlugin_5",
                                    "scmc-conm-formplugin"),
                                    renewBillNo);
                    this.getView().showTipNotification(tip);
                    args.setCancel(true);
                }
                break;
            // Only the first receipt-plan row is checked; an empty entry or a row without a
            // settlement organization cancels the match.
            case "matchamount":
                DynamicObject payEntry = getModel().getEntryRowEntity("payentry", 0);
                if (payEntry == null || payEntry.getDynamicObject("recentrysettleorg") == null) {
                    String tip = ResManager.loadKDString("请先维护收款计划分录行的结算组织，再匹配预收款。", "SalContractPlugin_4",
                            "scmc-conm-formplugin");
                    this.getView().showTipNotification(tip);
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens follow-up pages after an operation. The match-amount and match-record branches open
     * their pages without checking the operation result; the pre-invoicing branch acts only when
     * the operation succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        AbstractOperate operate = (AbstractOperate) e.getSource();
        OperationResult opRes = e.getOperationResult();
        switch (operateKey) {
            case "matchamount":
            	// The match page receives names rather than ids for customer, currency and
            	// settlement organization; each is added only when its source field is filled.
            	FormShowParameter param = new FormShowParameter();
                param.setFormId("conm_recmatch");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setCustomParam("wftypenumber", "HXLB_HTYSKPP_Recplanentry");	//匹配类型
                param.setCustomParam("billno", this.getModel().getValue("billno")); //合同编号
                DynamicObject customer = (DynamicObject)this.getModel().getValue("payingcustomer"); //收款客户
                if(customer != null){
                	param.setCustomParam("customer", customer.getString("name"));
                }
                DynamicObject settlecurrency = (DynamicObject)this.getModel().getValue("settlecurrency");	//结算币别
                if(settlecurrency != null){
                	param.setCustomParam("settlecurrency", settlecurrency.getString("name"));
                }
                // Uses the first receipt-plan row, the same row beforeDoOperation required to
                // carry a settlement organization.
                DynamicObjectCollection recEntrys = this.getModel().getEntryEntity("payentry"); //收款计划分录
                if(recEntrys != null && recEntrys.size() > 0){
                	if(recEntrys.get(0).getDynamicObject("recentrysettleorg") != null){
                		param.setCustomParam("recentrysettleorg", recEntrys.get(0).getDynamicObject("recentrysettleorg").getString("name"));
                	}
                }
                
                //业务日期按 yyyy-MM-dd 传递
                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
                // The business date, when present, is passed as year-month-day text.
                Date bizTime = (Date)this.getModel().getValue("biztime");
                if(bizTime != null){
                	String formatDate = simpleDateFormat.format(bizTime);
                	param.setCustomParam("biztime", formatDate);
                }
                
                this.getView().showForm(param);
                break;
            case "matchrecord":
            	// Opens the match-record list in a new main tab, passing this contract's bill
            	// number as a custom parameter.
            	ListShowParameter recordParam = new ListShowParameter();
            	recordParam.setBillFormId("conm_scmatch");
            	recordParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            	recordParam.setCustomParam("billno", this.getModel().getValue("billno"));
            	this.getView().showForm(recordParam);
            	break;
            case PREINVOICING:
            	// The option variable PreOriginalParam selects the mode: empty does nothing,
            	// "onlytax" calls the receivable service for invoice originals, "allamount" pushes
            	// the contract to financial receivable bills, and any other value does nothing.
            	if(opRes != null && opRes.isSuccess()) {
            		String preParam = operate.getOption().getVariableValue("PreOriginalParam", "");
            		if(StringUtils.isEmpty(preParam))
            			return;
            		else if("onlytax".equals(preParam)) {
            			// Collects the primary keys the operation succeeded for; each is cast to
            			// Long, so the keys are expected to be Long values.
            			List<Long> srcBillIdList = new ArrayList<Long>(16);
            			Object[] successPkIds = opRes.getSuccessPkIds();
            			for( Object pkID : successPkIds ) {
            				srcBillIdList.add((Long)pkID);
            			}
            			
            			try {
	            			// 调用 应收 AutoGenerateOriginalService接口生成开票申请
	            			@SuppressWarnings("unchecked")
							Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService(
	            					"fi", 
	            					"ar", 
	            					"AutoGenerateOriginalService", 
	            					"getOriginalIds", 
	            					new Object[]{srcBillIdList, "conm_salcontract"});
	            			// A null result from the service shows nothing at all.
	            			if(result != null) {
	            				// Success requires the "success" entry to be exactly Boolean.TRUE;
	            				// the returned originalIds set then decides between a list and a
	            				// single bill view.
	            				if(Boolean.TRUE.equals(result.get("success"))) {
	            					@SuppressWarnings("unchecked")
									Set<Long> originalIdSet = (Set<Long>)result.get("originalIds");
	            					showPreInvoicingTargetBillForm("sim_original_bill", originalIdSet);  
	            				}else {
	            					// On failure the service's errMsg entry is shown as a tip.
	            					String errMsg = result.get("errMsg").toString();
	            					
	            					this.getView().showTipNotification(errMsg);
	            				}
	            			}
            			}catch(KDException kdEx) {
            				// Both exception paths show the full stack-trace text to the user; a
            				// KDException is logged at info level, any other exception at error
            				// level.
            				String kdExMsg = ExceptionUtils.getExceptionStackTraceMessage(kdEx);
							log.info("调用 应收 AutoGenerateOriginalService接口生成开票申请异常，返回为：" + kdExMsg);
            				this.getView().showErrorNotification(kdExMsg);
            			}catch (Exception ex) {
            				String exMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);
            				log.error("调用 应收 AutoGenerateOriginalService接口生成开票申请异常，返回为：", exMsg);
            				this.getView().showErrorNotification(exMsg);
            			}
            			
            		}else if("allamount".equals(preParam)) {
            			String ruleId = "880193402522621952";	// 合同转应收单规则id
            			Long billID = (Long)this.getModel().getValue("id");
            			DynamicObjectCollection matEntrys = getModel().getEntryEntity("billentry");
            			// Maps every material entry row id to this contract's id, so the whole
            			// contract is pushed; a contract with three rows yields three map entries,
            			// all pointing to the same bill id.
            			Map<Long, Long> sourceIdMap = new HashMap<>(matEntrys.size()); 
            			for(DynamicObject row : matEntrys) {
            				sourceIdMap.put((Long)row.getPkValue(), billID);
            			}
            			
            			// Generates financial receivable bills from the billentry rows with the
            			// fixed rule and runs the target's save operation.
            			ReturnResultInfo rrInfo = BotpHelper.botpGenerateTargetBill(
            					sourceIdMap, 
            					ruleId, 
            					"conm_salcontract", 
            					"billentry",
    							"ar_finarbill", 
    							"save", 
    							null, 
    							true);
            			// The result is treated as successful only when the flag is set and a
            			// success list is returned.
            			if(rrInfo.isSuccess() && rrInfo.getSuccessList() != null) {
            				List<Object> finarBillList = rrInfo.getSuccessList();
            				Set<Long> finarBillIdSet = new HashSet<Long>(finarBillList.size());
            				// List elements may be Long ids, numeric strings or loaded objects;
            				// blank strings and other types are skipped, so ["101", 102L, ""]
            				// yields the ids 101 and 102.
            				for(Object tb : finarBillList) {
            					if(tb instanceof Long) {
            						finarBillIdSet.add((Long)tb);
            					}else if(tb instanceof String) {
            						if(kd.bos.dataentity.utils.StringUtils.isNotEmpty((String)tb)) {
            							finarBillIdSet.add(Long.valueOf((String)tb));
            						}
            					}else if(tb instanceof DynamicObject) {
            						finarBillIdSet.add((Long)((DynamicObject)tb).getPkValue());
            					}
            				}
            				
            				showPreInvoicingTargetBillForm("ar_finarbill", finarBillIdSet);
            			}else {
            				// The summary message is preferred over the detail message; if both
            				// are blank, the tip is shown with an empty reason.
            				String errMsg = "";
            				if(kd.bos.dataentity.utils.StringUtils.isNotBlank(rrInfo.getMessage())) {
            					log.info("销售合同下推财务应收单失败，失败原因：" + rrInfo.getMessage());
            					errMsg = rrInfo.getMessage();
            				}else if(kd.bos.dataentity.utils.StringUtils.isNotBlank(rrInfo.getDetailMessage())) {
            					log.info("销售合同下推财务应收单失败，失败原因：" + rrInfo.getDetailMessage());
            					errMsg = rrInfo.getDetailMessage();
            				}
            				this.getView().showTipNotification(
            						String.format(
            								ResManager.loadKDString("销售合同下推财务应收单失败，失败原因：%1$s。", 
            										"SalContractPlugin_9", 
            										"scmc-conm-formplugin"), 
            								errMsg));
            			}
            		}
            	}
            	break;
            default:
                break;
        }

    }

    /**
     * Shows generated target bills: more than one id opens a list filtered to those ids and
     * flagged with preoriginal, exactly one id opens that bill directly, and a null or empty set
     * shows nothing.
     */
    private void showPreInvoicingTargetBillForm(String targetEntityKey, Set<Long> targetBillIdSet) {
    	if(targetBillIdSet != null && targetBillIdSet.size() > 1) {
    		// 要展示列表
    		ListShowParameter targetBillListParam = new ListShowParameter();
			targetBillListParam.setBillFormId(targetEntityKey);
			targetBillListParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			targetBillListParam.getCustomParams().put("preoriginal", Boolean.TRUE);
			targetBillListParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", targetBillIdSet));
			this.getView().showForm(targetBillListParam);
    	}else if(targetBillIdSet != null && targetBillIdSet.size() == 1){
    		// 直接展示单据
    		Long targetBillId = 0L;
    		// The set holds one element here, so the loop just extracts it.
    		for(Long tid : targetBillIdSet) {
    			targetBillId = tid;
    		}
    		
    		BillShowParameter targetBillEditParam = new BillShowParameter();
    		targetBillEditParam.setFormId(targetEntityKey);
    		targetBillEditParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    		targetBillEditParam.setPkId(targetBillId);
    		this.getView().showForm(targetBillEditParam);
    	}
    }
    
    /**
     * Cascades a material change on one entry row. The configuration code is always cleared
     * because it belongs to the previous material; a cleared material also clears unit, delivery
     * address and product line and stops there.
     */
    private void changeMaterial(DynamicObject material, int rowIndex) {
        IDataModel model = this.getModel();
        // 清空选配编码
        model.setValue("configuredcode", null, rowIndex);
        if (material == null) {
            model.setValue("unit", null, rowIndex);
            model.setValue("deliveraddress", null, rowIndex);
            model.setValue("productline", null, rowIndex);
            return;
        }
        // When the material has no master record, the product line is left as it was rather than
        // cleared.
        if (material.getDynamicObject("masterid") != null) {
            // 更新产品线
            DynamicObject productLine = material.getDynamicObject("masterid").getDynamicObject("productline");
            if (productLine != null) {
                model.setValue("productline", productLine.getPkValue(), rowIndex);
            } else {
                // 清空产品线
                model.setValue("productline", null, rowIndex);
            }
        }
        // 销售单位
        DynamicObject salesunit = material.getDynamicObject("salesunit");
        // Unit follows the material's sales unit, or is cleared when none is set.
        model.setValue("unit", salesunit == null ? null : salesunit.getPkValue(), rowIndex);
        // The delivery address is cleared on every material change, whether or not the new
        // material is null.
        model.setValue("deliveraddress", null, rowIndex);
        // 更新税率
        if (material.getDynamicObject("masterid.taxrate") == null) {
            Optional.ofNullable(getModel().getValue("customer"))
                .flatMap(customer -> Optional.ofNullable(((DynamicObject)customer).getDynamicObject("taxrate")))
                .ifPresent(customerTaxRate -> getModel().setValue("taxrateid", customerTaxRate.getPkValue(), rowIndex));
        }
    }

    /**
     * 合作伙伴联动设值
     */
    private void changeContParties() {
        // Copies name, contacts and phone of the selected contract partner into the three
        // second-party fields, or clears all three when the partner is cleared.
        IDataModel model = this.getModel();
        DynamicObject contParties = (DynamicObject) model.getValue("contparties");
        if (contParties != null) {
            model.setValue("party2nd", contParties.getLocaleString("name"));// 第二方公司
            model.setValue("contactperson2nd", contParties.get("contacts"));// 第二方联系人
            model.setValue("phone2nd", contParties.get("phone"));// 第二方联系电话
        } else {
            model.setValue("party2nd", null);// 第二方公司
            model.setValue("contactperson2nd", null);// 第二方联系人
            model.setValue("phone2nd", null);// 第二方联系电话
        }
    }

    /**
     * Cascades an ordering-customer change; clearing the customer returns at once, so all
     * dependent fields keep their previous values.
     */
    private void customerChanged(DynamicObject customer) {
        if (customer == null) {
            return;
        }
        IDataModel model = this.getModel();
        // 收货客户
        Long customerValue = getCustomerValue(customer, "delivercustomerid");
        setValueIfExists("reccustomer", () -> customerValue);
        // 收货联系人、收货地址
        if (customerValue != null) {
            // The receiving customer record is loaded from cache only to derive its contact and
            // address; with no receiving customer these two fields are left untouched.
            DynamicObject recCustomer = BusinessDataServiceHelper.loadSingleFromCache(customerValue, "bd_customer");
            setValueIfExists("reclinkman", () -> CustomerHelper.getLinkman(recCustomer));
            setValueIfExists("receiveaddress", () -> CustomerHelper.getAddress(recCustomer));
        }
        // 付款客户,结算客户
        setValueIfExists("payingcustomer", () -> getCustomerValue(customer, "paymentcustomerid"));
        setValueIfExists("settlecustomer", () -> getCustomerValue(customer, "invoicecustomerid"));

        // First-party fields are written directly, so they always track the new customer.
        model.setValue("party1st", customer.getLocaleString("name"));// 第一方公司
        model.setValue("contactperson1st", customer.getString("linkman"));// 第一方联系人
        model.setValue("phone1st", customer.get("bizpartner_phone"));// 第一方联系电话
        // 单据结算方式
        DynamicObject settlementType = customer.getDynamicObject("settlementtypeid");
        if (settlementType != null) {
            Long settlementTypeId = (Long) settlementType.getPkValue();
            // 判断结算方式是否启用
            QFilter isenable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
            QFilter id = new QFilter("id", "=", settlementTypeId);
            // The query returns a record only when the id matches and the type is enabled, so a
            // null result means the customer's type is disabled.
            DynamicObject enabledSettlementType = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,",
                    new QFilter[] { id.and(isenable) });
            if (enabledSettlementType == null) {
                getSettleTypeDefault(model);
            } else {
                // 单据结算方式
                model.setValue("settletype", settlementType.getPkValue());
            }
        } else {
            getSettleTypeDefault(model);
        }

        // 单据结算币别
        if (customer.getDynamicObject("settlementcyid") != null) {
            setValueIfExists("settlecurrency",
                    () -> BusinessDataServiceHelper.loadSingleFromCache(customer.getDynamicObject("settlementcyid").getPkValue(), "bd_currency",
                            "id, number, name, amtprecision,priceprecision,sign,isshowsign"));
        } else {
            setValueIfExists("settlecurrency", () -> model.getValue("currency"));
        }
    }

    /**
     * 设置默认且启用的结算方式
     */
    private void getSettleTypeDefault(IDataModel bill) {
        // Looks up a settlement type that is both default and enabled; when none exists,
        // settletype is cleared.
        QFilter isdefault = new QFilter("isdefault", "=", true);
        QFilter isenable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter filter = isdefault.and(isenable);
        DynamicObject defaultSettlementType =
                BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,", new QFilter[] { filter });
        if (defaultSettlementType != null) {
            bill.setValue("settletype", defaultSettlementType.getPkValue());
        } else {
            bill.setValue("settletype", null);
        }
    }

    /**
     * Writes a value supplied lazily: a null handle clears the property, a null or non-object
     * value is written as is, and a DynamicObject is written as its primary key. getValue is
     * called again in each branch, so the supplier may run more than once.
     */
    private void setValueIfExists(String property, ValueHandle handle) {
        if (handle == null) {
            getModel().setValue(property, null);
        } else if (handle.getValue() == null || !(handle.getValue() instanceof DynamicObject)) {
            getModel().setValue(property, handle.getValue());
        } else {
            getModel().setValue(property, ((DynamicObject) handle.getValue()).getPkValue());
        }
    }

    /**
     * Fills settletype only while it is empty: the settlement type of the field named by roleType
     * wins, otherwise the default enabled type, otherwise null. The default is looked up before
     * the empty check, so the query runs even when nothing is set.
     */
    private void cusAndSupSettletype(IDataModel bill, String roleType) {
        // 单据结算方式
        QFilter isdefault = new QFilter("isdefault", "=", true);
        QFilter isenable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter filter = isdefault.and(isenable);
        DynamicObject defaultSettlementType =
                BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[] { filter });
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
     * 由业务单元获取法人组织,找不到获取上层法人组织
     */
    private Long getCompanyByOrg(DynamicObject org, Boolean isBizUnit, Boolean isSearchUpward) {
        // Resolves an organization's legal entity and memoizes it in the page cache under the org
        // key plus both flags, so org 100 with false and true is cached as "100falsetrue". A null
        // org or a null service result returns null, and a null result is not cached.
        if (org != null && org.getPkValue() != null) {
            String key = org.getPkValue() + "" + isBizUnit + isSearchUpward;
            String companyOrgStr = this.getPageCache().get(key);
            if (StringUtils.isEmpty(companyOrgStr)) {
                Map<String, Object> map =
                        OrgUnitServiceHelper.getCompanyByOrg((Long) org.getPkValue(), isBizUnit, isSearchUpward);// 获取法人组织
                if (map == null) {
                    return null;
                }
                // The company id is read from the "id" entry of the service's map.
                Long companyOrgId = (Long) map.get("id");
                this.getPageCache().put(key, companyOrgId.toString());
                return companyOrgId;
            } else {
                return Long.valueOf(companyOrgStr);
            }

        }
        return null;
    }

    /**
     * 获取客户的关联客户ID
     */
    private Long getCustomerValue(DynamicObject customer, String otherCustomer) {
        // Returns the key of the related customer that CustomerHelper finds under the given
        // relation field, or null when there is none.
        DynamicObject othCustomer = CustomerHelper.getCustomerOriginal(customer, otherCustomer);
        return othCustomer == null ? null : (Long) othCustomer.getPkValue();
    }

    /**
     * 弹出产品选配窗
     */
    private void showProductConfigForm() {
        // Opens the product configuration dialog for the focused entry row; with no focused row
        // nothing opens.
        AbstractGrid billentry = getControl("billentry");
        int focusEntryRow = billentry.getEntryState().getFocusRow();
        if (focusEntryRow == -1) {
            return;
        }
        IDataModel model = this.getModel();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pdm_productconfig");
        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("780");
        param.getOpenStyle().setInlineStyleCss(style);
        Map<String, Object> customParams = new HashMap<>();
        DynamicObject materialsalinfo = (DynamicObject) model.getValue("material", focusEntryRow);
        DynamicObject material = materialsalinfo != null ? materialsalinfo.getDynamicObject("masterid") : null;
        // Missing material or inventory organization are passed as empty strings rather than null.
        String materialid = material == null ? "" : String.valueOf(material.getPkValue());
        DynamicObject invOrg = (DynamicObject) model.getValue("entryinvorg", focusEntryRow);
        String orgid = invOrg == null ? "" : String.valueOf(invOrg.getPkValue());
        Object datetime = model.getValue("biztime");

        Object deliverydatetime = model.getValue("deliverydate", focusEntryRow);
        // 获取配置编码
        DynamicObject configuredcode = (DynamicObject) model.getValue("configuredcode", focusEntryRow);
        // A row without a configuration code passes 0.
        long configcodeid = configuredcode == null ? 0 : (Long) configuredcode.getPkValue();
        customParams.put("org", orgid);
        customParams.put("material", materialid);
        customParams.put("datetime", datetime);
        customParams.put("deliverdatetime", deliverydatetime);
        customParams.put("configcode", configcodeid);
        customParams.put("issale", "2");
        param.setCustomParams(customParams);
        // The close callback carries SELCONFIG as its action id, which closedCallBack uses to
        // recognise this dialog's result.
        param.setCloseCallBack(new CloseCallBack(this, SELCONFIG));
        this.getView().showForm(param);
    }

    /**
     * Receives dialog results; a null result, such as a dialog closed without choosing, changes
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (e.getReturnData() == null) {
            return;
        }
        if (SELCONFIG.equals(actionId)) {
            @SuppressWarnings("unchecked")
			HashMap<String, Long> returnData = (HashMap<String, Long>) e.getReturnData();
            // The configuration code comes back under "configCodeBack" and is written to the row
            // that has focus when the dialog closes.
            Long configCode = returnData.get("configCodeBack");
            AbstractGrid billentry = getControl("billentry");
            int focusEntryRow = billentry.getEntryState().getFocusRow();
            this.getModel().setValue("configuredcode", configCode, focusEntryRow);
        }
    }

    /**
     * Supplies a value on demand so setValueIfExists can defer a lookup; a null handle, rather
     * than a handle returning null, is how callers ask for the field to be cleared.
     */
    public interface ValueHandle {
        Object getValue();
    }

}
